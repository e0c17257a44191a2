/*
 * Serves the architect-only REST endpoints for listing, reading, creating, editing and deleting
 * dictionary entries, and converts between the API DictionaryEntry and the persisted
 * DictionaryEntry. Reads go through the DAOs and the facade and wrap each persisted entry in a new
 * API object. Every write first calls RestUtils.throwIfNotNetAppLicensed, then builds a persisted
 * entry with dictionaryEntryToDb. On PUT, updatedDictionaryEntryForDb then merges that result into
 * the stored entity before the facade saves it. The only shared state is the four injected beans,
 * which every request method relies on.
 */
package com.soltevo.wfa.rs.hidden.dictionary;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.rs.hidden.model.DictionaryEntry;
import com.soltevo.wfa.rs.hidden.model.DictionaryEntryProperty;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.ui.ServerDictionaryEntryFacade;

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
 * Main resource class for dictionary entry resource management.
 */
@Api(value = "DictionaryEntryResource", hidden = true, description = "Operations on dictionary entry management")
@Path("/hidden/dictionary_entries")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@RolesAllowed("architect")
@IgnoreApiStats
public class DictionaryEntryResource {
    // Resolves schemes by name when the list is filtered, and by UUID when a request body is
    // converted.
    @EJB
    private SchemeDao schemeDao;
    // Finds entries by scheme and by name when listing, and finds the entries that reference
    // properties point to.
    @EJB
    private DictionaryDao dictionaryDao;
    @EJB
    protected WfaLicenseService wfaLicenseService;
    // Loads entries by id or UUID, lists all entries, and saves and removes them for every
    // endpoint.
    @EJB
    private ServerDictionaryEntryFacade dictionaryEntryFacade;

    public DictionaryEntryResource() {
        // Called on the new instance so that the injected fields are available before any request
        // method uses them.
        SessionUtil.injectDependencies(this);
    }

    /**
     * <p>Returns a List of all DictionaryEntry Resources.</p>
     *
     * @return a List of all DictionaryEntry resources
     */
    @AddLinks
    @LinkResource(rel = "list", value = DictionaryEntry.class)
    @GET
    public List<DictionaryEntry> getDictionaryEntries(@QueryParam("name") String name, @QueryParam("scheme_name")
            String schemeName) {

        // Stays empty and is returned as is when a name filter matches nothing.
        List<DictionaryEntry> apiDictionaryEntries = new LinkedList<DictionaryEntry>();
        // The two filters exclude each other: both non-empty gives an InvalidInputException, and
        // neither gives every entry.
        if (StringUtils.isNotEmpty(schemeName) && StringUtils.isNotEmpty(name)) {
            throw new InvalidInputException("Either scheme_name or name can be specified.");
        }
        if (StringUtils.isNotEmpty(schemeName)) {
            Scheme scheme = schemeDao.getByName(schemeName);
            // An unknown scheme name is an error, whereas an unknown entry name below just yields
            // an empty list.
            if (scheme == null) {
                throw new InvalidInputException("No scheme by name '" + schemeName + "' exists.");
            }
            // The raw List cast adapts the DAO's result type to the persisted DictionaryEntry
            // element type.
            List<com.soltevo.wfa.finders.model.dictionary.DictionaryEntry> dictionaryEntriesFromDb = (List) dictionaryDao.
                    getByScheme(scheme);
            for (com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryDb : dictionaryEntriesFromDb) {
                apiDictionaryEntries.add(new DictionaryEntry(dictionaryEntryDb));
            }
        } else if (StringUtils.isNotEmpty(name)) {
            // A name lookup returns at most one element.
            com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryDb =
                    (com.soltevo.wfa.finders.model.dictionary.DictionaryEntry) dictionaryDao.
                    getByName(name);
            if (dictionaryEntryDb != null) {
                // The entry found by name is loaded again through the facade by its id, and that
                // loaded object is the one converted.
                dictionaryEntryDb = (com.soltevo.wfa.finders.model.dictionary.DictionaryEntry) dictionaryEntryFacade.
                        getById(dictionaryEntryDb.getId());
                apiDictionaryEntries.add(new DictionaryEntry(dictionaryEntryDb));
            }
        } else {
            // With no filter, every entry known to the facade is converted in the order the facade
            // returns them.
            List<com.soltevo.wfa.finders.model.dictionary.DictionaryEntry> dictionaryEntriesFromDb =
                    dictionaryEntryFacade.getAllEntities();
            for (com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryDb : dictionaryEntriesFromDb) {
                apiDictionaryEntries.add(new DictionaryEntry(dictionaryEntryDb));
            }
        }
        return apiDictionaryEntries;
    }

    /**
     * <p>Returns a representation of a single DictionaryEntry Resource based on a given uuid.</p>
     *
     * @param uuid of the DictionaryEntry Resource to get
     * @return DictionaryEntry Resource for the given <em>uuid</em>
     */
    @AddLinks
    @LinkResource
    @GET
    @Path("/{dictionary_entry_uuid}")
    public DictionaryEntry getDictionaryEntry(@PathParam("dictionary_entry_uuid") String uuid) {

        com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntry =
                dictionaryEntryFacade.getByUuid(uuid);
        // An unknown UUID is reported as NoObjectFoundException instead of an empty or null body.
        if (dictionaryEntry == null) {
            throw new NoObjectFoundException("No dictionary entry by UUID '" + uuid + "' exists.");
        }
        return new DictionaryEntry(dictionaryEntry);
    }

    /**
     * Processes a POST request and persists a new DictionaryEntry Resource.
     *  @param dictionaryEntry DictionaryEntry Resource to be persisted
     *
     */
    @AddLinks
    @LinkResource(rel = "add", value = DictionaryEntry.class)
    @POST
    public Response createDictionaryEntry(DictionaryEntry dictionaryEntry) {

        // The license check runs before any conversion or lookup, so an unlicensed call touches
        // nothing; the edit and delete endpoints do the same.
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryDb = dictionaryEntryToDb(
                dictionaryEntry);
        // Ensure that a UUID was not specified
        if (StringUtils.isNotEmpty(dictionaryEntryDb.getUuid())) {
            throw new InvalidInputException("UUID cannot be specified when creating a new dictionary entry");
        }
        dictionaryEntryFacade.saveEntity(dictionaryEntryDb);
        // The body is built from the same object passed to saveEntity, and the status is 201
        // CREATED.
        return Response.status(Response.Status.CREATED).entity(new DictionaryEntry(dictionaryEntryDb)).build();
    }

    /**
     * Processes a PUT request updating the DictionaryEntry Resource specified by <em>dictionary_entry_uuid</em>.
     *
     * @param dictionaryEntryUuid the UUID of the DictionaryEntry Resource to be updated
     * @param dictionaryEntryApi the Dictionary Entry Resource containing the updated data
     *  @return Response with status code 200 if the update was successful.
     *
     */
    @AddLinks
    @LinkResource(rel = "edit", value = DictionaryEntry.class)
    @PUT
    @Path("/{dictionary_entry_uuid}")
    public Response editDictionaryEntry(@PathParam("dictionary_entry_uuid") String dictionaryEntryUuid,
            DictionaryEntry dictionaryEntryApi) {

        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryFromDb =
                (com.soltevo.wfa.finders.model.dictionary.DictionaryEntry) dictionaryEntryFacade.
                        getByUuid(dictionaryEntryUuid);
        if (dictionaryEntryFromDb == null) {
            throw new NoObjectFoundException("No dictionary entry by UUID '" + dictionaryEntryUuid + "' exists.");
        }
        // Changes are merged into the stored entity rather than saved from a fresh one, so the
        // stored id, UUID, name and scheme are kept.
        dictionaryEntryFromDb = updatedDictionaryEntryForDb(dictionaryEntryFromDb, dictionaryEntryApi);
        dictionaryEntryFacade.saveEntity(dictionaryEntryFromDb);
        return Response.status(Response.Status.OK).entity(new DictionaryEntry(dictionaryEntryFromDb)).build();
    }

    /**
     * Processes a DELETE request deleting the DictionaryEntry Resource specified by <em>dictionary_entry_uuid</em>.
     *
     * @param dictionaryEntryUuid the UUID of the DictionaryEntry Resource to be deleted
     *
     */
    @AddLinks
    @LinkResource(rel = "remove", value = DictionaryEntry.class)
    @DELETE
    @Path("/{dictionary_entry_uuid}")
    public void removeDictionaryEntry(@PathParam("dictionary_entry_uuid") String dictionaryEntryUuid) {

        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryFromDb =
                (com.soltevo.wfa.finders.model.dictionary.DictionaryEntry) dictionaryEntryFacade.
                        getByUuid(dictionaryEntryUuid);
        if (dictionaryEntryFromDb == null) {
            throw new NoObjectFoundException("No dictionary entry by UUID '" + dictionaryEntryUuid + "' exists.");
        }
        // removeEntities takes an array of database ids, so the UUID is first resolved to a
        // one-element id array. The method returns no body.
        dictionaryEntryFacade.removeEntities(new int[] {dictionaryEntryFromDb.getId()});
    }

    // Builds a new persisted entry from the API object: it copies matching bean properties, stores
    // the API name as the type, and resolves the scheme by schemeUuid. It rebuilds the version
    // from its string, so getVersion() must not be null. Each property becomes an ObjectAttribute
    // when its referenceTypeUuid is null or "", and otherwise an ObjectReference whose target
    // entry is looked up by that UUID. For example, a property with referenceTypeUuid "" becomes
    // an attribute.
    private com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryToDb(DictionaryEntry
            dictionaryEntry) {
        com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryDb =
                new com.soltevo.wfa.finders.model.dictionary.DictionaryEntry();
        RestUtils.beanCopy(dictionaryEntry, dictionaryEntryDb);
        dictionaryEntryDb.setType(dictionaryEntry.getName());
        Scheme scheme = schemeDao.getByUuid(dictionaryEntry.getSchemeUuid());
        dictionaryEntryDb.setScheme(scheme);
        dictionaryEntryDb.setVersion(new Version(dictionaryEntry.getVersion().getVersionString()));
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntry.getDictionaryEntryPropertiesList()) {
            if (StringUtils.isEmpty(dictionaryEntryProperty.getReferenceTypeUuid())) {
                ObjectAttribute objectAttribute = new ObjectAttribute();
                RestUtils.beanCopy(dictionaryEntryProperty, objectAttribute);
                dictionaryEntryDb.getDictionaryEntryProperties().add(objectAttribute);
            } else {
                ObjectReference objectReference = new ObjectReference();
                RestUtils.beanCopy(dictionaryEntryProperty, objectReference);
                objectReference.setReferenceType((com.soltevo.wfa.finders.model.dictionary.DictionaryEntry) dictionaryDao
                        .getByUuid(dictionaryEntryProperty.getReferenceTypeUuid()));
                dictionaryEntryDb.getDictionaryEntryProperties().add(objectReference);
            }
        }
        return dictionaryEntryDb;
    }

    // Converts the request in full, but copies only description, naturalKeyCaseSensitive and
    // version onto the stored entry. Properties are matched by name: a match is overwritten in
    // place, and an unmatched name is appended. Stored properties missing from the request are
    // left untouched, so this merge never removes a property.
    private com.soltevo.wfa.finders.model.dictionary.DictionaryEntry updatedDictionaryEntryForDb(
            com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryOldDb,
            DictionaryEntry dictionaryEntry) {
        com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryNewDb =
                dictionaryEntryToDb(dictionaryEntry);
        dictionaryEntryOldDb.setDescription(dictionaryEntryNewDb.getDescription());
        dictionaryEntryOldDb.setNaturalKeyCaseSensitive(dictionaryEntryNewDb.isNaturalKeyCaseSensitive());
        dictionaryEntryOldDb.setVersion(dictionaryEntryNewDb.getVersionObject());
        for (com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty newDictionaryEntryProperty :
                dictionaryEntryNewDb.getDictionaryEntryProperties()) {
            if (dictionaryEntryOldDb.getDictionaryEntryProperty(newDictionaryEntryProperty.getName()) != null) {
                com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty dictionaryEntryProperty =
                        dictionaryEntryOldDb.getDictionaryEntryProperty(newDictionaryEntryProperty.
                                getName());
                // The stored id and UUID are saved before beanCopy and restored after it, so the
                // copy from the freshly converted property cannot replace the stored property's
                // identity.
                int propertyId = dictionaryEntryProperty.getId();
                String propertyUuid = dictionaryEntryProperty.getUuid();
                RestUtils.beanCopy(newDictionaryEntryProperty, dictionaryEntryProperty);
                dictionaryEntryProperty.setId(propertyId);
                dictionaryEntryProperty.setUuid(propertyUuid);
            } else {
                dictionaryEntryOldDb.getDictionaryEntryProperties().add(newDictionaryEntryProperty);
            }
        }
        return dictionaryEntryOldDb;
    }
}
