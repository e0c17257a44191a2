/*
 * Exposes JAX-RS endpoints under /schemes, taking and returning XML or JSON, to list, create,
 * edit, export, lock, unlock, reset and remove schemes and to run a version pre-check; every
 * operation is marked hidden in the Swagger annotations. Most handlers resolve a scheme by UUID
 * through SchemeDao, reject a missing one with InvalidRequestException, and then pass its numeric
 * id to SchemeFacade. Create and edit share saveScheme, which validates the required fields,
 * converts the representation to a Scheme entity and chooses between a plain save and a save-as.
 * The constructor hands the new instance to SessionUtil.injectDependencies, and the handlers all
 * use the @EJB-annotated fields.
 */
package com.soltevo.wfa.rs.scheme;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.scheme.model.SchemeRepresentation;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.ui.ExecutionFacade;
import com.soltevo.wfa.ui.SchemeFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

@Api(value = "SchemeResource", tags = "Execution:Scheme", description = "Operations on scheme management")
@Path("/schemes")
@Consumes({ "application/xml", "application/json" })
@Produces({ "application/xml", "application/json" })
@IgnoreApiStats
public class SchemeResource {

    @EJB
    private SchemeFacade schemeFacade;

    @EJB
    private SchemeDao schemeDao;

    @EJB
    private ExecutionFacade executionFacade;

    @EJB
    private GlobalConfigDao globalConfigDao;

    @EJB
    private WfaLicenseService wfaLicenseService;

    public SchemeResource() {
        SessionUtil.injectDependencies(this);
    }

    @GET
    @LinkResource(rel = "list", value = SchemeRepresentation.class)
    @AddLinks
    @ApiOperation(value = "Returns list of scheme", notes = "Response contains list of schemes.", response = SchemeRepresentation.class, hidden = true)
    public List<SchemeRepresentation> getSchemes(@QueryParam("name") String name, @QueryParam("enabled") boolean enabled) {
        // A missing enabled query parameter binds to false for this primitive, so the allowed set
        // becomes every scheme name and the membership filter below admits all of them. With
        // enabled=true, only names returned by the global config pass.
        Set<String> schemeNames = enabled ?
                globalConfigDao.getEnabledSchemes() :
                schemeFacade.getAllEntities().stream().map(Scheme::getName).collect(Collectors.toSet());
        // A blank or absent name skips name filtering; otherwise String.equals keeps only exact,
        // case-sensitive matches. Example: with schemes a and b, enabled set {b}, enabled=true and
        // name=a, the result is an empty list.
        return schemeFacade.getAllEntities().stream().filter(s -> StringUtils.isNotBlank(name) ? s.getName().equals(name) : true)
                .filter(s -> schemeNames.contains(s.getName()))
                .map(SchemeRepresentation::new)
                .collect(Collectors.toList());
    }

    @POST
    @LinkResource(value = SchemeRepresentation.class, rel = "create_scheme", constraint = "${domain == null}")
    @AddLinks
    @ApiOperation(value = "Create a new Scheme", hidden = true)
    @IgnoreApiStats
    public Response createScheme(@ApiParam("SchemeRepresentation data.<br><br>this API will add the new scheme.") SchemeRepresentation schemeRepresentation) {

        if(schemeRepresentation == null){
            throw new InvalidRequestException("Scheme data should not be null");
        }

        // A new scheme must not carry a UUID; a null or empty one is accepted.
        if(StringUtils.isNotEmpty(schemeRepresentation.getUuid())){
            throw new InvalidInputException("UUID cannot be specified when creating a new scheme");
        }
        
        // With no stored scheme and no save-as name, saveScheme does a plain save. Its int result
        // is discarded, and the 201 response echoes the submitted representation rather than the
        // stored entity.
        saveScheme(schemeRepresentation, null, null);

        return Response.status(Response.Status.CREATED).entity(schemeRepresentation).build();
    }

    @PUT
    @LinkResource(value = SchemeRepresentation.class, rel = "edit_scheme", pathParameters = "${uuid}")
    @Path("/{uuid}")
    @AddLinks
    @ApiOperation(value = "Edit an existing Scheme", hidden = true)
    @IgnoreApiStats
    public Response editScheme(@PathParam("uuid") String uuid,
                               @ApiParam("SchemeRepresentation data.<br><br>this API will edit an existing scheme.") SchemeRepresentation schemeRepresentation,
                               @ApiParam("Scheme name, to saveAs existing Scheme.") @QueryParam("saveAsName") String saveAsName) {

        if(schemeRepresentation == null){
            throw new InvalidRequestException("Scheme data should not be null");
        }

        // The scheme is found by the path UUID, not by any UUID in the body.
        Scheme scheme = schemeDao.getByUuid(uuid);

        if (scheme == null) {
            // The message uses the name from the body, because the lookup by UUID found nothing to
            // name.
            throw new InvalidRequestException("Scheme " + schemeRepresentation.getName() + " is not found.");
        }

        // Inside saveScheme, the stored scheme's id is copied onto the converted entity, and a
        // non-empty saveAsName switches to save-as.
        saveScheme(schemeRepresentation, scheme, saveAsName);

        // Edits also answer 201 Created with the submitted body as the entity.
        return Response.status(Response.Status.CREATED).entity(schemeRepresentation).build();
    }

    @POST
    @Path("/export")
    @AddLinks
    @ApiOperation(value = "Export schemes.", hidden = true)
    @IgnoreApiStats
    public Response exportScheme(@ApiParam("List of scheme uuid to export scheme.") EntityExportRequest request,
                                 @ApiParam("Name of the file") @QueryParam("fileName") String fileName) {

        if (request == null) {
            throw new InvalidRequestException("Scheme export request object should not be null.");
        }

        if (StringUtils.isEmpty(fileName)) {
            throw new InvalidRequestException("File name should not be null or empty.");
        }

        List<Integer> entityIds = new ArrayList<>();

        // Every UUID is resolved and checked before anything is exported. One unknown UUID, or one
        // certified scheme without the matching license, fails the whole request and nothing is
        // exported.
        for (String uuid : request.getUuidList()) {
            Scheme scheme = schemeDao.getByUuid(uuid);
            if (scheme == null) {
                throw new InvalidRequestException("Scheme for uuid " + uuid + " is not found.");
            }
            // The license check runs only when the certification equals the constant tested here;
            // a null certification skips it.
            if (scheme.getCertification() != null && scheme.getCertification().equals(Certification.NETAPP)
                    && !RestUtils.isNetAppLicensed(wfaLicenseService)) {
                throw new InvalidRequestException("Not a netapp license.");
            }
            entityIds.add(scheme.getId());
        }

        // The facade returns the name of the written file, which becomes part of the redirect
        // target.
        String exportedFileName = schemeFacade.exportEntities(entityIds, fileName);
        // Answers 303 See Other with a Location built from //download/ followed by the returned
        // file name.
        return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
    }

    @PUT
    @LinkResource(value = SchemeRepresentation.class, rel = "lock_scheme", constraint = "${domain == null}")
    @Path("/{scheme_uuid}/lock")
    @AddLinks
    @ApiOperation(value = "Lock Scheme by uuid", hidden = true)
    @IgnoreApiStats
    public Response lockScheme(@ApiParam("UUID of the scheme") @PathParam("scheme_uuid") String schemeUuid) {
        // The UUID lookup rejects an unknown scheme before the facade is called, and the facade
        // works on the numeric id.
        Scheme scheme = schemeDao.getByUuid(schemeUuid);
        if(scheme == null){
            throw new InvalidRequestException("Scheme does not exist.");
        }
        schemeFacade.lockEntity(scheme.getId());
        return Response.status(Response.Status.OK).build();
    }

    @PUT
    @LinkResource(value = SchemeRepresentation.class, rel = "unlock_scheme", constraint = "${domain == null}")
    @Path("/{scheme_uuid}/unlock")
    @AddLinks
    @ApiOperation(value = "Unlock Scheme by uuid", hidden = true)
    @IgnoreApiStats
    public Response unlockScheme(@ApiParam("UUID of the scheme") @PathParam("scheme_uuid") String schemeUuid) {
        // Same lookup-then-id pattern as lockScheme, ending in the facade's unlock.
        Scheme scheme = schemeDao.getByUuid(schemeUuid);
        if(scheme == null){
            throw new InvalidRequestException("Scheme does not exist");
        }
        schemeFacade.unlockEntity(scheme.getId());
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @AddLinks
    @Path("/reset_scheme/{scheme_name}")
    @ApiOperation(value = "Reset the scheme", hidden = true)
    public Response resetScheme(@ApiParam("Name of the schema of the data source") @PathParam("scheme_name") String schemeName) {
        // No existence check is made here. The path name goes straight to
        // ExecutionFacade.resetScheme, and the reply is 200 unless that call throws.
        executionFacade.resetScheme(schemeName);
        return Response.status(Response.Status.OK).build();
    }

    @DELETE
    @AddLinks
    @Path("/{scheme_uuid}")
    @ApiOperation(value = "Remove the scheme", hidden = true)
    @IgnoreApiStats
    public Response removeScheme(@ApiParam("UUID of the schema") @PathParam("scheme_uuid")String schemeUuid){
        Scheme scheme = schemeDao.getByUuid(schemeUuid);
        if(scheme == null){
            throw new InvalidRequestException("Scheme does not exist");
        }
        // removeEntities takes an array of ids, so the single id is wrapped in a one-element
        // array.
        int[] schemeIds = {scheme.getId()};
        schemeFacade.removeEntities(schemeIds);
        return Response.status(Response.Status.OK).build();
    }
    @POST
    @LinkResource(rel = "list", value = ImmediateParentInfo.class)
    @AddLinks
    @Path("/immediate_parent_info")
    @ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class, hidden = true)
    @IgnoreApiStats
    public List<ImmediateParentInfo> getEntityPreCheckVersion(@ApiParam("SchemeRepresentation data.<br><br>this API will get Immediate parent info.") SchemeRepresentation schemeRepresentation) {
        if (schemeRepresentation == null) {
            throw new InvalidRequestException("Scheme data should not be null");
        }
        // Unlike saveScheme, the pre-check requires only a body and a version, not a name or a
        // display name.
        if (schemeRepresentation.getVersion() == null) {
            throw new InvalidRequestException("Version is required");
        }
        // A throwaway SchemeRepresentation instance converts the submitted one into a Scheme
        // entity.
        Scheme convertedScheme = new SchemeRepresentation().convert(schemeRepresentation);
        List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = schemeFacade.saveEntityPreCheckVersion(convertedScheme);
        // Each domain ImmediateParentInfo from the facade is mapped one-to-one, in order, into the
        // REST type of the same simple name.
        return immediateParentInfos.stream()
                .map(immediateParentInfo -> new ImmediateParentInfo(immediateParentInfo))
                .collect(Collectors.toList());
    }

    private int saveScheme(SchemeRepresentation schemeRepresentation, Scheme scheme, String saveAsName){
        // Validation runs in the order name, display name, version, so only the first missing
        // field is reported. The method returns the facade's int result, which both callers
        // ignore.
        if(StringUtils.isEmpty(schemeRepresentation.getName())){
            throw new InvalidRequestException("Name is required");
        }

        if(StringUtils.isEmpty(schemeRepresentation.getPrettyName())){
            throw new InvalidRequestException("Display name is required");
        }

        if (schemeRepresentation.getVersion() == null) {
            throw new InvalidRequestException("Version is required");
        }

        Scheme convertedScheme = new SchemeRepresentation().convert(schemeRepresentation);
        // Copying the stored scheme's id ties an edit to that scheme. createScheme passes null, so
        // a new scheme keeps whatever id the conversion produced.
        if(scheme != null)
            convertedScheme.setId(scheme.getId());

        int saveResult = 0;
        // A null or empty saveAsName saves the converted entity as it is; a non-empty one calls
        // saveEntityAs with that name.
        if(StringUtils.isEmpty(saveAsName)) {
            saveResult = schemeFacade.saveEntity(convertedScheme);
        } else {
            saveResult = schemeFacade.saveEntityAs(convertedScheme, saveAsName);
        }

        return saveResult;
    }
}
