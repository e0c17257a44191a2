/*
 * Exposes REST endpoints for listing, reading, creating, editing and deleting schemes, open only
 * to the architect role. Each method loads or saves database scheme entities and returns the API
 * Scheme model built from them with new Scheme(entity); creation goes the other way through
 * scheme.toDb(). The three write methods first run the license check through RestUtils, and edit
 * and delete look the scheme up by UUID first, throwing NoObjectFoundException when it is absent.
 */
package com.soltevo.wfa.rs.hidden.scheme;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.rs.hidden.model.Scheme;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.ui.SchemeFacade;

import io.swagger.annotations.Api;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * REST resource to handle management operations on imported schemes.
 * 
 */
@Api(value = "SchemeResource", hidden = true, description = "Operations on scheme management")
@Path("/hidden/schemes")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@RolesAllowed({ "architect" })
@IgnoreApiStats
public class SchemeResource {

    // The facade does every load, save and removal here; schemeDao is used only to turn a name
    // into an id in getSchemes.
    @EJB
    private SchemeFacade schemeFacade;
    @EJB
    protected WfaLicenseService wfaLicenseService;
    @EJB
    private SchemeDao schemeDao;
    
    public SchemeResource() {
        // Fills the @EJB fields of this instance through SessionUtil in the constructor, so they
        // are set before any request method runs.
        SessionUtil.injectDependencies(this);
    }

    /**
     * 
     * Returns a list of the imported schemes.
     * 
     * @queryParam name the scheme name to search
     * @return a list of the imported schemes.
     */
    @AddLinks
    @LinkResource(rel = "list", value = Scheme.class)
    @GET
    public List<Scheme> getSchemes(@QueryParam("name") String name) {
        // With a name given, the result holds at most one scheme, and an unknown name gives an
        // empty list rather than an error.
        List<Scheme> apiSchemes = new LinkedList<Scheme>();
        
        // A null name and an empty name both list every scheme, because StringUtils.isEmpty treats
        // them alike.
        if (StringUtils.isEmpty(name)) {
            List<com.soltevo.wfa.finders.model.scheme.Scheme> schemesFromDb = schemeFacade.getAllEntities();
            for (com.soltevo.wfa.finders.model.scheme.Scheme schemeDb : schemesFromDb) {
                apiSchemes.add(new Scheme(schemeDb));
            }
        } else {
            com.soltevo.wfa.finders.model.scheme.Scheme schemeDb = schemeDao.getByName(name);
            if (schemeDb != null) {
                // The DAO result only supplies the id; the entity that is returned is the one the
                // facade loads by that id.
                schemeDb = schemeFacade.getById(schemeDb.getId());
                apiSchemes.add(new Scheme(schemeDb));
            }
        }
        return apiSchemes;
    }

    /**
     * Gets a scheme by UUID.
     * 
     * @param uuid The scheme's UUID
     * @return the scheme.
     */
    @AddLinks
    @LinkResource
    @GET
    @Path("/{scheme_uuid}")
    public Scheme getScheme(@PathParam("scheme_uuid") String uuid) {
        com.soltevo.wfa.finders.model.scheme.Scheme schemeDb = schemeFacade.getByUuid(uuid);
        
        // Unlike the name search in getSchemes, a missing UUID here is an error rather than an
        // empty result.
        if (schemeDb == null) {
            throw new NoObjectFoundException("No scheme by UUID '" + uuid + "' exists.");
        }
        return new Scheme(schemeDb);
    }

    /**
     * Creates a new scheme with the specified attributes.
     * 
     * @param scheme The scheme to be created
     * @return the newly created scheme.
     */
    @AddLinks
    @LinkResource(rel = "add", value = Scheme.class)
    @POST
    public Response createScheme(Scheme scheme) {
        // The license check runs before the body is read, so an unlicensed call fails even when
        // its input is invalid.
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);

        com.soltevo.wfa.finders.model.scheme.Scheme schemeDb = scheme.toDb();
        // A new scheme must not bring its own UUID; a body with a UUID that is not empty is
        // rejected before anything is saved.
        if (StringUtils.isNotEmpty(schemeDb.getUuid())) {
            throw new InvalidInputException("UUID cannot be specified when creating a new scheme");
        }
        schemeFacade.saveEntity(schemeDb);
        // Answers 201 Created, with a body built from the same schemeDb object after saveEntity
        // has run.
        return Response.status(Response.Status.CREATED).entity(new Scheme(schemeDb)).build();
    }

    /**
     * Edits a scheme's properties (pretty name, version, description).
     * 
     * @param schemeUuid UUID of the scheme to edit
     * @param schemeApi The scheme properties to be updated
     * @return the updated scheme.
     */
    @AddLinks
    @LinkResource(rel = "edit", value = Scheme.class)
    @PUT
    @Path("/{scheme_uuid}")
    public Response editScheme(@PathParam("scheme_uuid") String schemeUuid, Scheme schemeApi) {
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);

        com.soltevo.wfa.finders.model.scheme.Scheme schemeFromDb = schemeFacade.getByUuid(schemeUuid);
        if (schemeFromDb == null) {
            throw new NoObjectFoundException("No scheme by UUID '" + schemeUuid + "' exists.");
        }

        // Only the pretty name, version and description are copied onto the stored entity; the
        // other fields of the request body are ignored.
        schemeFromDb.setPrettyName(schemeApi.getPrettyName());
        // The version is rebuilt from its string form into the entity's own Version type.
        schemeFromDb.setVersion(new Version(schemeApi.getVersion().getVersionString()));
        schemeFromDb.setDescription(schemeApi.getDescription());
        schemeFacade.saveEntity(schemeFromDb);
        
        return Response.status(Response.Status.OK).entity(new Scheme(schemeFromDb)).build();
    }

    /**
     * Deletes a scheme.
     * 
     * @param schemeUuid UUID of the scheme to delete
     */
    @AddLinks
    @LinkResource(rel = "remove", value = Scheme.class)
    @DELETE
    @Path("/{scheme_uuid}")
    public void removeScheme(@PathParam("scheme_uuid") String schemeUuid) {
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        
        com.soltevo.wfa.finders.model.scheme.Scheme schemeFromDb = schemeFacade.getByUuid(schemeUuid);
        if (schemeFromDb == null) {
            throw new NoObjectFoundException("No scheme by UUID '" + schemeUuid + "' exists.");
        }

        // removeEntities takes an array of ids, so the single id is wrapped in a one-element
        // array. The method returns nothing.
        schemeFacade.removeEntities(new int[]{schemeFromDb.getId()});
    }
}
