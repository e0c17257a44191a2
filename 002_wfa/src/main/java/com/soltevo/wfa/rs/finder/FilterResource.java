/*
 * Serves the /filters REST endpoints for listing, reading, testing, creating, editing, locking,
 * unlocking, removing, cloning and exporting filters. Reads by UUID go through FilterDao, while
 * changes and most other actions go through ServerFilterFacade. WorkflowConverter is built fresh
 * in each method that needs it and translates between the detail Filter model sent by clients and
 * the persisted filter entity. Stored filters are addressed by UUID in requests, but the facade
 * works on database ids, so most methods first load the entity to get its id. Three test endpoints
 * share the private test method, and create and edit share saveFilter.
 */
package com.soltevo.wfa.rs.finder;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.finder.model.Filter;
import com.soltevo.wfa.rs.finder.model.FilterTestResults;
import com.soltevo.wfa.rs.finder.model.ReturnAttributes;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.ServerFilterFacade;
import com.soltevo.wfa.ui.ServerWorkflowFacade;
import com.soltevo.wfa.ui.domain.TestQueryResults;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * Operations about WFA filter objects.
 */
@Api(tags = "Designer:Filters and Finders", value = "FilterResource", description = "Operations about WFA filter objects")
@Path("/filters")
public class FilterResource extends AbstractFinderResource {

    /**
     * Used for UUID lookups and for dictionary-based listings; a null return from getByUuid means
     * no stored filter has that UUID.
     */
    @EJB
    private FilterDao filterDao;


    /**
     * Filter facade.
     */
    @EJB
    private ServerFilterFacade filterFacade;

    /**
     * Consulted only by exportFilter, to decide whether filters with a restricted certification
     * may be exported.
     */
    @EJB
    private WfaLicenseService wfaLicenseService;

    /**
     * Used only by downloadFilterLogs to get the log file path.
     */
    @EJB
    private ServerWorkflowFacade workflowFacade;

    public FilterResource() {
        SessionUtil.injectDependencies(this);
    }

    /**
     * Returns the list of filters for a given dictionary type.
     *
     * @param byDictionary The dictionary type.
     * @return The list of matching filters for the given dictionary type. If no
     * dictionary entry matches, all filters are returned.
     */
    @AddLinks
    @LinkResource(value = Filter.class, rel = "list")
    @GET
    @ApiOperation(value = "Returns the list of filters for a given dictionary type", response = Filter.class)
    public List<Filter> getFilters(
            @ApiParam(value = "Dictionary type") @QueryParam("dictionary") String byDictionary) {
        // getDictionaryEntry comes from the parent resource; when it returns null, for example
        // when no dictionary query parameter matches, the else branch returns every filter instead
        // of an empty list.
        DictionaryEntry dictionaryEntry = getDictionaryEntry(byDictionary);
        List<com.soltevo.wfa.finders.model.filter.Filter> filtersFromDao;

        if (dictionaryEntry != null) {
            filtersFromDao = filterDao.getFiltersByDictionaryEntryId(dictionaryEntry.getId());
        } else {
            filtersFromDao = filterDao.getAll();
        }

        // Each DAO entity is mapped to the REST Filter model through the inherited convert,
        // keeping the DAO's order.
        List<Filter> filters = new LinkedList<>();
        for (com.soltevo.wfa.finders.model.filter.Filter filter : filtersFromDao) {
            filters.add(convert(filter));
        }

        return filters;
    }

    /**
     * Returns filter by UUID.
     *
     * @param uuid The UUID
     * @return Filter by the UUID
     */
    @AddLinks
    @LinkResource(value = Filter.class, rel = "self", pathParameters = "${id}")
    @GET
    @Path("/{filter_uuid}")
    @ApiOperation(value = "Returns the filter with the given UUID", response = Filter.class)
    public Filter getFilter(@ApiParam(value = "Filter UUID") @PathParam("filter_uuid") String uuid) {
        // The entity loaded for the path UUID is passed straight to the inherited convert, so this
        // method adds no not-found check of its own.
        return convert(filterDao.getByUuid(uuid));
    }

    /**
     * Test the filter.
     *
     * @param filterUuid Filter UUID.
     * @param limit      Number of rows expected in test result.
     * @param uriInfo    A {@code UriInfo} instance
     * @return Test results.
     */
    @GET
    @LinkResource(value = Filter.class, rel = "test_no_reservations", pathParameters = "${id}")
    @Path("/{filter_uuid}/test_no_reservations")
    @ApiOperation(value = "Tests a filter with no reservations", response = FilterTestResults.class,
            notes = "The optional filter parameters can be specified as query parameters to the URI e.g "
                    + "/filters/{filter_uuid}/test_no_reservations?&lt;param_name1&gt;=&lt;param_value1&gt;"
                    + "&&lt;param_name2&gt;=&lt;param_value2&gt;.<br><br>"
                    + "Response contains the FilterTestResults element.<br><br>"
                    + "Note: This documentation tool does not support testing filters with parameters.")
    public FilterTestResults testNoReservations(
            @ApiParam(value = "Filter UUID") @PathParam("filter_uuid") String filterUuid,
            @ApiParam(value = "Number of rows expected in test result") @HeaderParam("limit") int limit,
            @Context UriInfo uriInfo) {

        // Passing a null posted filter makes test load the filter by UUID, and false runs the test
        // without reservations.
        return test(filterUuid, limit, false, uriInfo, null);
    }

    /**
     * Test the filter.
     *
     * @param filterUuid Filter UUID.
     * @param limit      Number of rows expected in test result.
     * @param uriInfo    A {@code UriInfo} instance
     * @return FilterTestResults by the UUID
     */
    @GET
    @LinkResource(value = Filter.class, rel = "test", pathParameters = "${id}")
    @Path("/{filter_uuid}/test")
    @ApiOperation(value = "Tests a filter with reservations", response = FilterTestResults.class,
            notes = "The optional filter parameters can be specified as query parameters to the URI e.g "
                    + "/filters/{filter_uuid}/test?&lt;param_name1&gt;=&lt;param_value1&gt;"
                    + "&&lt;param_name2&gt;=&lt;param_value2&gt;.<br><br>"
                    + "Response contains the FilterTestResults element.<br><br>"
                    + "Note: This documentation tool does not support testing filters with parameters.")
    public FilterTestResults testWithReservations(
            @ApiParam(value = "Filter UUID") @PathParam("filter_uuid") String filterUuid,
            @ApiParam(value = "Number of rows expected in test result") @HeaderParam("limit") int limit,
            @Context UriInfo uriInfo) {

        // Same as testNoReservations except that true makes the tester run with reservations.
        return test(filterUuid, limit, true, uriInfo, null);
    }

    /**
     * Returns the filter details for the given UUID, or for all filters if no UUID is given.
     *
     * @param uuid The filter UUID
     * @return the filters
     */
    @AddLinks
    @LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Filter.class, rel = "list_details")
    @GET
    @Path("/details")
    @ApiOperation(value = "Returns the list of filters.", response = com.soltevo.wfa.rs.workflow.detail.module.Filter.class)
    public List<com.soltevo.wfa.rs.workflow.detail.module.Filter> getFilterDetails(
            @ApiParam(value = "Filter uuid.") @QueryParam("uuid") String uuid) {
        List<com.soltevo.wfa.rs.workflow.detail.module.Filter> filters = new ArrayList<>();
        // The converter needs the dictionary DAO and the scheme facade from the parent resource to
        // resolve dictionary references during conversion.
        WorkflowConverter converter = new WorkflowConverter(this.getDictionaryDao(), this.getSchemeFacade());

        // A null or empty uuid selects all entities from the facade; otherwise the single filter
        // from the DAO is converted. The two branches read from different sources.
        if (StringUtils.isEmpty(uuid)) {
            filters.addAll(filterFacade.getAllEntities().stream()
                    .map(filter -> converter.fromEntity(filter)).collect(Collectors.toList()));
        } else {
            filters.add(converter.fromEntity(filterDao.getByUuid(uuid)));
        }

        return filters;
    }

    /**
     * Returns the list of filters for a given dictionary type uuid.
     *
     * @param dictionaryUuid      - dictionary type uuid.
     * @param autoGeneratedFilter - whether to include auto-generated filters.
     * @return The list of matching filters for the given dictionary type.
     */
    @AddLinks
    @GET
    @Path("/{dictionary_uuid}/details")
    @ApiOperation(value = "Returns the list of filters.", response = com.soltevo.wfa.rs.workflow.detail.module.Filter.class)
    public List<com.soltevo.wfa.rs.workflow.detail.module.Filter> getFiltersByDictionaryUuid(
            @ApiParam(value = "Dictionary's UUID") @PathParam("dictionary_uuid") String dictionaryUuid,
            @QueryParam("autoGeneratedFilter") boolean autoGeneratedFilter) {
        // Unlike getFilters, an unknown dictionary UUID here fails with NoObjectFoundException
        // rather than falling back to all filters.
        DictionaryEntry dictionaryEntry = getDictionaryDao().getByUuid(dictionaryUuid);
        if (dictionaryEntry == null) {
            throw new NoObjectFoundException("Dictionary entry not found for uuid: " + dictionaryUuid);
        }

        WorkflowConverter converter = new WorkflowConverter(this.getDictionaryDao(), this.getSchemeFacade());
        List<com.soltevo.wfa.rs.workflow.detail.module.Filter> filters = null;
        // The flag only chooses the source list: true reads through the facade's dictionary lookup
        // and false through the DAO's. Both lists are converted the same way.
        if (autoGeneratedFilter) {
            filters = filterFacade.getFiltersListByDictionaryEntryId(dictionaryEntry.getId()).stream()
                    .map(filter -> converter.fromEntity(filter)).collect(Collectors.toList());
        } else {
            filters = filterDao.getFiltersByDictionaryEntryId(dictionaryEntry.getId()).stream()
                    .map(filter -> converter.fromEntity(filter)).collect(Collectors.toList());
        }

        return filters;
    }

    /**
     * Test the filter.
     *
     * @param filter      Filter data.
     * @param reservation Whether to use reservations in the test.
     * @param limit       Number of rows expected in test result.
     * @param uriInfo     A {@code UriInfo} instance
     * @return Test results.
     */
    @POST
    @LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Filter.class, rel = "test_filter")
    @Path("/test_filter")
    @ApiOperation(value = "Tests a filter", response = FilterTestResults.class,
            notes = "The optional filter parameters can be specified as query parameters to the URI e.g "
                    + "/filters/{filter_uuid}/test_no_reservations?&lt;param_name1&gt;=&lt;param_value1&gt;"
                    + "&&lt;param_name2&gt;=&lt;param_value2&gt;.<br><br>"
                    + "Response contains the FilterTestResults element.<br><br>"
                    + "Note: This documentation tool does not support testing filters with parameters.")
    public FilterTestResults testFilter(
            @ApiParam(value = "Filter data.<br><br>this API will add the new filter.") com.soltevo.wfa.rs.workflow.detail.module.Filter filter,
            @ApiParam(value = "Reservation Flag") @QueryParam("reservation") boolean reservation,
            @ApiParam(value = "Number of rows expected in test result") @HeaderParam("limit") int limit,
            @Context UriInfo uriInfo) {

        // A null UUID together with the posted filter makes test convert the request body instead
        // of loading a stored filter; the reservation flag comes from the query string.
        return test(null, limit, reservation, uriInfo, filter);
    }

    /**
     * Create a new filter.
     *
     * @param filterData - filter data.
     * @return WFA client response.
     */
    @POST
    @AddLinks
    @LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Filter.class, rel = "create_filter")
    @ApiOperation(value = "Create a new filter", hidden = true)
    @IgnoreApiStats
    public Response createFilter(
            @ApiParam(value = "Filter data.<br><br>this API will add the new filter.") com.soltevo.wfa.rs.workflow.detail.module.Filter filterData) {
        // Creation rejects a missing body and any supplied UUID, because saveFilter treats a
        // non-empty UUID as an edit of a stored filter and would look it up.
        if (filterData == null) {
            throw new InvalidRequestException("Filter data should not be null.");
        }
        if (StringUtils.isNotEmpty(filterData.getUuid())) {
            throw new InvalidInputException("UUID can not be specified when creating a new filter.");
        }

        // The int returned by saveFilter is discarded; the client receives its own request body
        // back with status 201.
        saveFilter(filterData, null);
        return Response.status(Response.Status.CREATED).entity(filterData).build();
    }

    /**
     * Edit an existing filter, or save it under a new name.
     *
     * @param uuid       - filter uuid.
     * @param filterData - filter data.
     * @param saveAsName - name to save the filter as, if any.
     * @return WFA client response.
     */
    @PUT
    @AddLinks
    @Path("/{uuid}")
    @LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Filter.class, rel = "edit_filter", pathParameters = "${uuid}")
    @ApiOperation(value = "Edit an existing filter", hidden = true)
    @IgnoreApiStats
    public Response editFilter(@PathParam("uuid") String uuid,
            @ApiParam(value = "Filter data.<br><br>this API will edit an existing filter.") com.soltevo.wfa.rs.workflow.detail.module.Filter filterData,
            @ApiParam(value = "Filter name, to saveAs existing filter.") @QueryParam("saveAsName") String saveAsName) {
        // Editing needs a UUID in the body, and RestUtils.throwIfUuidNotInPath is then used to
        // check it against the path UUID, so a body for filter A sent to /filters/B is not saved.
        if (filterData == null) {
            throw new InvalidRequestException("Filter data should not be null.");
        }
        if (StringUtils.isEmpty(filterData.getUuid())) {
            throw new InvalidInputException("UUID should be present to edit filter.");
        }
        RestUtils.throwIfUuidNotInPath(filterData.getUuid(), uuid);

        // A non-empty saveAsName makes saveFilter call saveEntityAs instead of saveEntity; either
        // way this method answers 201 with the request body.
        saveFilter(filterData, saveAsName);
        return Response.status(Response.Status.CREATED).entity(filterData).build();
    }

    /**
     * Get the list of immediate parent filters. This is used to verify if the filter
     * can be saved or not.
     *
     * @param filter filter data
     * @return the immediate parent info list
     */
    @AddLinks
    @LinkResource(value = ImmediateParentInfo.class, rel = "list_parent_info")
    @POST
    @Path("/immediate_parent_info")
    @ApiOperation(value = "Returns list of Immediate parent info", hidden = true,
            response = ImmediateParentInfo.class, notes = "Response contains list of Immediate parent info.")
    @IgnoreApiStats
    public List<ImmediateParentInfo> getEntityPreCheckVersion(
            @ApiParam(value = "Filter data.<br><br>") com.soltevo.wfa.rs.workflow.detail.module.Filter filter) {
        if (filter == null) {
            throw new InvalidRequestException("Filter data should not be null");
        }

        // For a filter that has not been saved yet, getByUuid can return null; the converted
        // entity then keeps whatever id the converter gave it.
        com.soltevo.wfa.finders.model.filter.Filter filterDb = filterDao.getByUuid(filter.getUuid());

        WorkflowConverter converter = new WorkflowConverter(this.getDictionaryDao(), this.getSchemeFacade());
        com.soltevo.wfa.finders.model.filter.Filter convertedFilter = converter.toEntity(filter, null);
        if (filterDb != null) {
            // Copying the stored database id onto the converted entity lets the facade's pre-check
            // compare it with the stored filter it would replace.
            convertedFilter.setId(filterDb.getId());
        }

        // The facade returns domain ImmediateParentInfo objects, and each one is wrapped in the
        // REST ImmediateParentInfo of the same name.
        List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = filterFacade
                .saveEntityPreCheckVersion(convertedFilter);
        return immediateParentInfos.stream().map(mapper -> {
            return new ImmediateParentInfo(mapper);
        }).collect(Collectors.toList());
    }

    /**
     * Returns filter by UUID for clone.
     *
     * @param uuid - filter UUID
     * @return the filter
     */
    @AddLinks
    @LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Filter.class, rel = "cloned_data", pathParameters = "${uuid}")
    @GET
    @Path("/{uuid}/clone")
    @ApiOperation(value = "Returns filter by uuid for clone", hidden = true,
            response = com.soltevo.wfa.rs.workflow.detail.module.Filter.class,
            notes = "Response contains filter data.")
    @IgnoreApiStats
    public com.soltevo.wfa.rs.workflow.detail.module.Filter getFilterForClone(
            @ApiParam(value = "UUID of the entity") @PathParam("uuid") String uuid) {
        // Cloning needs the database id, so the stored filter is loaded first; an unknown UUID
        // fails with NoObjectFoundException before the facade is called.
        com.soltevo.wfa.finders.model.filter.Filter filterDb = filterDao.getByUuid(uuid);
        if (filterDb == null) {
            throw new NoObjectFoundException("Filter data not found for UUID " + uuid);
        }
        WorkflowConverter converter = new WorkflowConverter(this.getDictionaryDao(), this.getSchemeFacade());
        com.soltevo.wfa.rs.workflow.detail.module.Filter filter = converter
                .fromEntity(filterFacade.cloneEntity(filterDb.getId()));
        return filter;
    }

    /**
     * Get the list of attributes returned by the filter.
     *
     * @param filter filter data
     * @return the returned attributes
     */
    @AddLinks
    @LinkResource
    @POST
    @Path("/return_attribute")
    @ApiOperation(value = "Returns the list of attributes", response = String.class)
    public ReturnAttributes getReturnedAttributes(
            @ApiParam(value = "Filter data.<br><br>") com.soltevo.wfa.rs.workflow.detail.module.Filter filter) {
        if (filter == null) {
            throw new InvalidRequestException("Filter data should not be null");
        }

        WorkflowConverter converter = new WorkflowConverter(this.getDictionaryDao(), this.getSchemeFacade());
        // The filter is converted before the UUID check so that unsaved filters sent without a
        // UUID can still be inspected.
        com.soltevo.wfa.finders.model.filter.Filter convertedFilter = converter.toEntity(filter, null);

        // The database id is copied only when the UUID is non-empty and matches a stored filter;
        // otherwise the converted entity is used as the converter produced it.
        if (StringUtils.isNotEmpty(filter.getUuid())) {
            com.soltevo.wfa.finders.model.filter.Filter filterDb = filterDao.getByUuid(filter.getUuid());
            if (filterDb != null) {
                convertedFilter.setId(filterDb.getId());
            }
        }
        // The facade works out the attribute names from the converted entity, and they are wrapped
        // in ReturnAttributes.
        List<String> returnAttributes = filterFacade.getReturnedAttributes(convertedFilter);
        return new ReturnAttributes(returnAttributes);
    }

    /**
     * Shared by createFilter and editFilter. Fields are checked in the order name, dictionary
     * entry, version format, query, so the first missing field is the one reported. The filter is
     * converted and the database id is attached for edits, then the facade's result is returned.
     */
    private int saveFilter(com.soltevo.wfa.rs.workflow.detail.module.Filter filter, String saveAsName) {
        if (StringUtils.isEmpty(filter.getName())) {
            throw new InvalidRequestException("Filter Name should not be null.");
        }
        if (filter.getDictionaryEntry() == null) {
            throw new InvalidRequestException("Dictionary entry should not be null.");
        }
        // RestUtils.validateVersion checks the version; the error message gives the expected
        // pattern as nnn.nnn.nnn.
        if (!RestUtils.validateVersion(filter.getVersion())) {
            throw new InvalidRequestException("Invalid version format. Version should be in the format nnn.nnn.nnn");
        }
        if (StringUtils.isEmpty(filter.getQuery())) {
            throw new InvalidRequestException("Query should not be null or empty.");
        }

        WorkflowConverter converter = new WorkflowConverter(this.getDictionaryDao(), this.getSchemeFacade());
        com.soltevo.wfa.finders.model.filter.Filter convertedFilter = converter.toEntity(filter, null);

        // A UUID marks an edit. Its database id must be found, otherwise InvalidRequestException
        // is thrown before anything is saved; createFilter never reaches this branch because it
        // rejects UUIDs.
        if (StringUtils.isNotEmpty(filter.getUuid())) {
            com.soltevo.wfa.finders.model.filter.Filter filterDB = filterDao.getByUuid(filter.getUuid());
            if (filterDB != null) {
                convertedFilter.setId(filterDB.getId());
            } else {
                throw new InvalidRequestException("Filter data not found for UUID: " + filter.getUuid());
            }
        }

        int result = 0;
        // An empty or null saveAsName saves the converted entity itself; a name makes the facade
        // store it under that name.
        if (StringUtils.isEmpty(saveAsName)) {
            result = filterFacade.saveEntity(convertedFilter);
        } else {
            result = filterFacade.saveEntityAs(convertedFilter, saveAsName);
        }

        return result;
    }

    /**
     * Set lock for filter.
     *
     * @param uuid - filter uuid
     * @return WFA client response.
     */
    @PUT
    @AddLinks
    @LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Filter.class, rel = "lock_filter", pathParameters = "${uuid}")
    @Path("/{uuid}/lock")
    @ApiOperation(value = "Lock filter by uuid", hidden = true)
    @IgnoreApiStats
    public Response lockFilter(@ApiParam(value = "UUID of the filter") @PathParam("uuid") String uuid) {
        // Locking uses the database id, so an unknown UUID is reported as NoObjectFoundException
        // before the facade is called.
        com.soltevo.wfa.finders.model.filter.Filter filter = filterDao.getByUuid(uuid);
        if (filter == null) {
            throw new NoObjectFoundException("Filter data not found.");
        }
        filterFacade.lockEntity(filter.getId());
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Unset lock for filter.
     *
     * @param uuid - filter uuid
     * @return WFA client response.
     */
    @PUT
    @AddLinks
    @LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Filter.class, rel = "unlock_filter", pathParameters = "${uuid}")
    @Path("/{uuid}/unlock")
    @ApiOperation(value = "Unlock filter by uuid", hidden = true)
    @IgnoreApiStats
    public Response unlockFilter(@ApiParam(value = "UUID of the filter.") @PathParam("uuid") String uuid) {
        // Mirrors lockFilter, resolving the UUID to a database id before unlocking.
        com.soltevo.wfa.finders.model.filter.Filter filter = filterDao.getByUuid(uuid);
        if (filter == null) {
            throw new NoObjectFoundException("Filter data not found.");
        }
        filterFacade.unlockEntity(filter.getId());
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Remove the filter by UUID.
     *
     * @param uuid - filter uuid
     * @return WFA client response.
     */
    @AddLinks
    @LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Filter.class, rel = "remove_filter", pathParameters = "${uuid}")
    @DELETE
    @Path("/{uuid}")
    @ApiOperation(value = "Remove the filter", hidden = true)
    @IgnoreApiStats
    public Response removeFilter(@ApiParam(value = "UUID of the filter") @PathParam("uuid") String uuid) {
        com.soltevo.wfa.finders.model.filter.Filter filter = filterDao.getByUuid(uuid);
        if (filter == null) {
            throw new NoObjectFoundException("Filter data not found.");
        }
        // removeEntities takes an array of ids, so the single id is wrapped in a one-element
        // array.
        int[] filterIds = { filter.getId() };
        filterFacade.removeEntities(filterIds);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Export filters.
     *
     * @param exportRequest - list of filter uuid to be exported
     * @param fileName      - name of the exported file.
     * @return WFA client response.
     */
    @POST
    @AddLinks
    @Path("/export")
    @ApiOperation(value = "Export filter.", hidden = true)
    @IgnoreApiStats
    public Response exportFilter(@ApiParam(value = "List of filter uuid to export.") EntityExportRequest exportRequest,
            @ApiParam(value = "Name of the file") @QueryParam("fileName") String fileName) {
        // Both the request body and a non-empty file name are required before any UUID is
        // resolved.
        if (exportRequest == null) {
            throw new InvalidRequestException("Filter export request object should not be null.");
        }
        if (StringUtils.isEmpty(fileName)) {
            throw new InvalidRequestException("File name should not be null or empty.");
        }

        List<Integer> entityIds = new ArrayList<>();
        // Each UUID is resolved and checked before exportEntities is called, so one bad entry
        // stops the whole export. For example, if the second of three UUIDs is unknown,
        // NoObjectFoundException is thrown and no file is produced.
        for (String uuid : exportRequest.getUuidList()) {
            com.soltevo.wfa.finders.model.filter.Filter filter = filterDao.getByUuid(uuid);
            if (filter == null) {
                throw new NoObjectFoundException("filter for uuid " + uuid + " is not found.");
            }
            // A filter with this certification may be exported only when
            // RestUtils.isNetAppLicensed confirms the license through wfaLicenseService; otherwise
            // the request fails with InvalidRequestException.
            if (filter.getCertification().equals(Certification.NETAPP) && !RestUtils.isNetAppLicensed(wfaLicenseService)) {
                throw new InvalidRequestException("Not a netapp license.");
            }
            entityIds.add(filter.getId());
        }

        // The facade writes the export under the requested name and returns the name of the file
        // it produced; the response is a 303 See Other redirect to a download URI built from that
        // name.
        String exportedFileName = filterFacade.exportEntities(entityIds, fileName);

        // Redirect to file download
        return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
    }

    /**
     * Download filter logs.
     *
     * @return WFA client response.
     */
    @AddLinks
    @LinkResource(value = String.class, rel = "download_logs")
    @Path("/download_logs")
    @GET
    @ApiOperation(value = "Returns the path to download logs.", response = String.class,
            notes = "Response contains the String.", hidden = true)
    @IgnoreApiStats
    public KeyAndValuePair downloadFilterLogs() {
        // The facade returns the log file path, and it is returned to the client under the key
        // filePath.
        String downloadPath = workflowFacade.downloadFilterLog();
        return new KeyAndValuePair("filePath", downloadPath);
    }

    /**
     * Shared by the three test endpoints. filterUuid is used only when filterFromUI is null;
     * otherwise the posted filter is converted and tested without being saved.
     */
    private FilterTestResults test(String filterUuid, int limit, boolean useReservations, UriInfo uriInfo,
            com.soltevo.wfa.rs.workflow.detail.module.Filter filterFromUI) {

        // A non-positive limit becomes 1000. A missing limit header gives an int value of 0, so a
        // test sent without the header returns at most 1000 rows.
        if (limit <= 0) {
            limit = 1000;
        }

        com.soltevo.wfa.finders.model.filter.Filter filterFromDao = null;
        FilterTestResults results = new FilterTestResults();
        // getParameterValueMap receives both the results' parameter list and the URI query
        // parameters, so the optional filter parameters given in the query string make up the map
        // passed to the tester.
        List<KeyAndValuePair> parameterList = results.getParameterValues();
        Map<String, String> parameterValueMap = getParameterValueMap(parameterList, uriInfo.getQueryParameters());

        // A stored filter whose UUID is unknown fails with InvalidUUIDException; a posted filter
        // skips the DAO lookup entirely.
        if (filterFromUI == null) {
            filterFromDao = filterDao.getByUuid(filterUuid);
            if (filterFromDao == null) {
                throw new InvalidUUIDException("No filter was found");
            }
        } else {
            WorkflowConverter converter = new WorkflowConverter(this.getDictionaryDao(), this.getSchemeFacade());
            filterFromDao = converter.toEntity(filterFromUI, null);
        }

        // The filter name is set before the test runs, so it is in the response even when the test
        // fails.
        results.setFilterName(filterFromDao.getName());
        try {
            // The tester facade comes from the parent resource and receives the entity, the
            // parameter map, the reservation flag and the row limit.
            TestQueryResults testResults = getTesterFacade().testFilter(filterFromDao, parameterValueMap, useReservations,
                    limit);
            results.getColumns().addAll(testResults.getColumns());
            // The rows are passed through getSelectedRows with false before being added to the
            // results.
            results.getRows().addAll(getSelectedRows(testResults, false));
            // The dictionary name is set only after a successful test, so a failed test leaves it
            // unset.
            results.setDictionaryName(filterFromDao.getDictionaryEntry().getSchemeDotTypeName());

        } catch (Exception ex) {
            // Any failure is caught and returned in the body instead of as an error status. The
            // cause's message is preferred, so an exception wrapping a failure with the message
            // "bad query" reports "bad query"; without a cause, the exception's own message is
            // used.
            String message = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            results.setReasonForNoResult(message);
        }

        return results;
    }
}
