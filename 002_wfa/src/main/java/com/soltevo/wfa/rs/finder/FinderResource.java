/*
 * Serves the REST endpoints under /finders for listing, reading, creating, editing, cloning,
 * locking, removing, exporting and testing finders. Request bodies arrive as REST model finders,
 * and a WorkflowConverter built from the base class's dictionary DAO and scheme facade turns them
 * into persisted finder entities and back. Lookups by UUID go through FinderDao, while saves,
 * pre-checks, clones, locks, removals and exports go through ServerFinderFacade. createFinder and
 * editFinder share the validation in saveFinder. The three finder test endpoints share the private
 * test method, which reports a failed run inside its result instead of throwing.
 */
package com.soltevo.wfa.rs.finder;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.finder.model.Finder;
import com.soltevo.wfa.rs.finder.model.FinderTestResults;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.rs.workflow.detail.module.ResourceSelector;
import com.soltevo.wfa.rs.workflow.request.ResourceSelectorTestRequest;
import com.soltevo.wfa.rs.workflow.request.ResourceSelectorTestResult;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.ServerFinderFacade;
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

@Api(value = "FinderResource", tags = "Designer:Filters and Finders", description = "Operations about WFA finder objects")
@Path("/finders")
public class FinderResource extends AbstractFinderResource {

	/**
	 * Read side for finders: single lookups by UUID, all finders, or all finders of one dictionary
	 * entry id.
	 */
	@EJB
	private FinderDao finderDao;

	/**
	 * Write side for finders. It saves, runs the version pre-check, clones, locks, unlocks,
	 * removes and exports, and it also supplies the full entity list for the details endpoint.
	 */
	@EJB
	private ServerFinderFacade finderFacade;
	
	/**
	 * Consulted only by exportFinder, for finders whose certification requires a licence check
	 * before export.
	 */
	@EJB
	private WfaLicenseService wfaLicenseService;

	/**
	 * Used only to obtain the finder log download path.
	 */
	@EJB
	private ServerWorkflowFacade workflowFacade;
	
	public FinderResource() {
		// Hands this instance to SessionUtil.injectDependencies when it is constructed, before any
		// endpoint method can run against the @EJB fields above.
		SessionUtil.injectDependencies(this);
	}

	@AddLinks
	@LinkResource(rel = "list", value = Finder.class)
	@GET
	@ApiOperation(value = "Returns the list of finders for a given dictionary type", response = Finder.class)
	public List<Finder> getFinders(
			@ApiParam(value = "Dictionary type") @QueryParam("dictionary") String byDictionary) {
		DictionaryEntry dictionaryEntry = getDictionaryEntry(byDictionary);
		List<com.soltevo.wfa.finders.model.finder.Finder> findersFromDao;
		// When getDictionaryEntry yields null, the dictionary filter is dropped and every finder
		// is listed, rather than an empty list being returned.
		if (dictionaryEntry != null) {
			findersFromDao = finderDao.getFindersByDictionaryEntryId(dictionaryEntry.getId());
		} else {
			findersFromDao = finderDao.getAll();
		}

		List<Finder> filters = new LinkedList<>();

		// Each DAO entity is converted with the base class's convert, and the DAO's order is kept
		// in the returned list.
		for (com.soltevo.wfa.finders.model.finder.Finder finder : findersFromDao) {
			filters.add(convert(finder));
		}

		return filters;
	}

	@AddLinks
	@LinkResource(value = Finder.class, rel = "self", pathParameters = { "${id}" })
	@GET
	@Path("/{finder_uuid}")
	@ApiOperation(value = "Returns the finder with the given UUID", response = Finder.class)
	public Finder gerFinder(@ApiParam(value = "Finder UUID") @PathParam("finder_uuid") String uuid) {
		return convert(finderDao.getByUuid(uuid));
	}

	@GET
	@LinkResource(value = Finder.class, rel = "test_no_reservations", pathParameters = "${id}")
	@Path("/{finder_uuid}/test_no_reservations")
	@ApiOperation(value = "Tests a finder with no reservations",
		notes = "The optional finder parameters can be specified as query parameters to the URI e.g /finders/{finder_uuid}/test_no_reservations?&lt;param_name1&gt;=&lt;param_value1&gt;&&lt;param_name2&gt;=&lt;param_value2&gt;." +
			"<br><br>Response contains the FinderTestResults element.<br><br>" +
			"Note: This documentation tool does not support testing finders with parameters.",
		response = FinderTestResults.class)
	public FinderTestResults testNoReservations(@ApiParam(value = "Finder's UUID") @PathParam("finder_uuid") String finderUuid,
			@ApiParam(value = "Number of rows expected in test result") @HeaderParam("limit") int limit,
			@Context UriInfo uriInfo) {
		// A null UI finder makes test load the stored finder by UUID. If the limit header is
		// absent, JAX-RS passes 0 for the primitive int, and test then applies its default.
		return test(finderUuid, limit, false, uriInfo, null);
	}

	@GET
    @LinkResource(value = Finder.class, rel = "test", pathParameters = "${id}")
    @Path("/{finder_uuid}/test")
    @ApiOperation(value = "Tests a finder with reservations",
    	notes = "The optional finder parameters can be specified as query parameters to the URI e.g /finders/{finder_uuid}/test?&lt;param_name1&gt;=&lt;param_value1&gt;&&lt;param_name2&gt;=&lt;param_value2&gt;." +
				"<br><br>Response contains the FinderTestResults element.<br><br>" +
				"Note: This documentation tool does not support testing finders with parameters.",
    	response = FinderTestResults.class)
	public FinderTestResults testWithReservations(@ApiParam(value = "Finder's UUID") @PathParam("finder_uuid") String finderUuid,
	                                              @ApiParam(value = "Number of rows expected in test result") @HeaderParam("limit") int limit,
	                                              @Context UriInfo uriInfo) {
        // Identical to testNoReservations except that reservations are taken into account when the
        // finder runs.
        return test(finderUuid, limit, true, uriInfo, null);
    }

	@AddLinks
	@LinkResource(rel = "list_details", value = com.soltevo.wfa.rs.workflow.detail.module.Finder.class)
	@GET
	@Path("/details")
	@ApiOperation(value = "Returns the list of finders.", response = com.soltevo.wfa.rs.workflow.detail.module.Finder.class)
	public List<com.soltevo.wfa.rs.workflow.detail.module.Finder> getFinderDetails(
			@ApiParam(value = "Finder uuid.") @QueryParam("uuid") String uuid) {

		List<com.soltevo.wfa.rs.workflow.detail.module.Finder> finders = new ArrayList<>();
		WorkflowConverter converter = new WorkflowConverter(getDictionaryDao(), getSchemeFacade());
		// A missing or empty uuid lists every entity from the facade. Otherwise the result holds
		// just the one finder loaded from the DAO.
		if (StringUtils.isEmpty(uuid)) {
			finders.addAll(finderFacade.getAllEntities().stream().map(finder -> converter.fromEntity(finder))
					.collect(Collectors.toList()));
		} else {
			finders.add(converter.fromEntity(finderDao.getByUuid(uuid)));
		}

		return finders;
	}

	@AddLinks
	@GET
	@Path("/{dictionary_uuid}/details")
	@ApiOperation(value = "Returns the list of finders.", response = com.soltevo.wfa.rs.workflow.detail.module.Finder.class)
	public List<com.soltevo.wfa.rs.workflow.detail.module.Finder> getFindersByDictionaryUuid(
			@ApiParam(value = "Dictionary's UUID") @PathParam("dictionary_uuid") String dictionaryUuid) {

		DictionaryEntry dictionaryEntry = (DictionaryEntry) getDictionaryDao().getByUuid(dictionaryUuid);
		// Unlike getFinders, an unknown dictionary here is an error and does not fall back to
		// listing all finders.
		if (dictionaryEntry == null) {
			throw new NoObjectFoundException("Dictionary entry not found for uuid: " + dictionaryUuid);
		}

		WorkflowConverter converter = new WorkflowConverter(getDictionaryDao(), getSchemeFacade());
		return finderDao
				.getFindersByDictionaryEntryId(dictionaryEntry.getId()).stream()
				.map(finder -> converter.fromEntity(finder)).collect(Collectors.toList());
	}

	@POST
	@AddLinks
	@LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Finder.class, rel = "create_finder")
	@ApiOperation(value = "Create a new finder", hidden = true)
	@IgnoreApiStats
	public Response createFinder(
			@ApiParam(value = "Finder data."
					+ "<br><br>this API will add the new finder.") com.soltevo.wfa.rs.workflow.detail.module.Finder finder) {

		if (finder == null) {
			throw new InvalidRequestException("Finder data should not be null.");
		}

		// A UUID in the body would make saveFinder treat the request as an update of a stored
		// finder, so creation must arrive without one.
		if (StringUtils.isNotEmpty(finder.getUuid())) {
			throw new InvalidInputException("UUID can not be specified when creating a new finder.");
		}

		// With no saveAsName, saveFinder calls saveEntity. The id it returns is copied onto the
		// request object, which is then echoed back with status CREATED.
		int finderId = saveFinder(finder, null);
		finder.setId(finderId);

		return Response.status(Response.Status.CREATED).entity(finder).build();
	}

	@PUT
	@AddLinks
	@Path("/{uuid}")
	@LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Finder.class, rel = "edit_finder", pathParameters = {
			"${uuid}" })
	@ApiOperation(value = "Edit an existing finder", hidden = true)
	@IgnoreApiStats
	public Response editFinder(@PathParam("uuid") String uuid,
			@ApiParam(value = "Finder data."
					+ "<br><br>this API will edit an existing finder.") com.soltevo.wfa.rs.workflow.detail.module.Finder finder,
			@ApiParam(value = "Finder name, to saveAs existing filter.") @QueryParam("saveAsName") String saveAsName) {

		if (finder == null) {
			throw new InvalidRequestException("Finder data should not be null.");
		}

		// The UUID in the body, which must be the one in the path, selects the stored finder to update.
		if (StringUtils.isEmpty(finder.getUuid())) {
			throw new InvalidInputException("UUID should be present to edit finder.");
		}
		// RestUtils rejects the request when the body UUID and the path UUID differ, so the body
		// cannot redirect the edit to another finder.
		RestUtils.throwIfUuidNotInPath(finder.getUuid(), uuid);

		// A non-empty saveAsName routes the save through saveEntityAs. The returned id is
		// discarded, so the echoed body keeps whatever id the client sent.
		saveFinder(finder, saveAsName);

		return Response.status(Response.Status.CREATED).entity(finder).build();
	}

	/**
	 * Validates the REST finder, converts it to an entity and, when it carries a UUID, binds it to
	 * the stored row's id before saving through the facade. Returns the facade's save result,
	 * which createFinder uses as the new finder's id.
	 */
	private int saveFinder(com.soltevo.wfa.rs.workflow.detail.module.Finder finder, String saveAsName) {

		if (StringUtils.isEmpty(finder.getName())) {
			throw new InvalidRequestException("Finder Name should not be null.");
		}

		if (finder.getDictionaryEntry() == null) {
			throw new InvalidRequestException("Dictionary entry should not be null.");
		}

		// The expected shape is three dot-separated numeric parts, for example 1.0.0. The exact
		// check lives in RestUtils.validateVersion.
		if (!RestUtils.validateVersion(finder.getVersion())) {
			throw new InvalidRequestException("Invalid version format. Version should be in the format nnn.nnn.nnn");
		}

		// A null list and an empty list are both rejected, because size() can never be negative.
		if (finder.getFilters() == null || finder.getFilters().size() <= 0) {
			throw new InvalidRequestException("At least one filter is required, to create finder.");
		}

		if (finder.getAttributes() == null || finder.getAttributes().size() <= 0) {
			throw new InvalidRequestException("At least one attribute is required, to create finder.");
		}

		WorkflowConverter converter = new WorkflowConverter(getDictionaryDao(), getSchemeFacade());
		com.soltevo.wfa.finders.model.finder.Finder convertedFinder = converter.toEntity(finder, null);
		// When a UUID is present, the stored id is copied onto the converted entity so the facade
		// updates that row. An unknown UUID is rejected instead of silently creating a new finder.
		if (StringUtils.isNotEmpty(finder.getUuid())) {
			com.soltevo.wfa.finders.model.finder.Finder finderDB = (com.soltevo.wfa.finders.model.finder.Finder) finderDao
					.getByUuid(finder.getUuid());
			if (finderDB == null) {
				throw new InvalidRequestException("Finder data not found for UUID: " + finder.getUuid());
			}
			convertedFinder.setId(finderDB.getId());
		}

		int result = 0;
		// Both null and an empty string count as no save-as name here.
		if (StringUtils.isEmpty(saveAsName)) {
			result = finderFacade.saveEntity(convertedFinder);
		} else {
			result = finderFacade.saveEntityAs(convertedFinder, saveAsName);
		}
		return result;
	}

	@AddLinks
	@LinkResource(rel = "list_parent", value = ImmediateParentInfo.class)
	@POST
	@Path("/immediate_parent_info")
	@ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class, hidden = true)
	@IgnoreApiStats
	public List<ImmediateParentInfo> getEntityPreCheckVersion(
			@ApiParam(value = "Finder data." + "<br><br>") com.soltevo.wfa.rs.workflow.detail.module.Finder finder) {

		if (finder == null) {
			throw new InvalidRequestException("Finder data should not be null");
		}

		// Converts the submitted finder, attaches the stored id when one exists, and asks the
		// facade's saveEntityPreCheckVersion for parent information. Each domain
		// ImmediateParentInfo is then wrapped in the REST ImmediateParentInfo.
		com.soltevo.wfa.finders.model.finder.Finder finderDb = (com.soltevo.wfa.finders.model.finder.Finder) finderDao
				.getByUuid(finder.getUuid());
		WorkflowConverter converter = new WorkflowConverter(getDictionaryDao(), getSchemeFacade());
		com.soltevo.wfa.finders.model.finder.Finder convertedFinder = converter.toEntity(finder, null);
		// Unlike saveFinder, a missing stored finder is not an error here; the converted entity
		// simply goes to the pre-check without an id.
		if (finderDb != null) {
			convertedFinder.setId(finderDb.getId());
		}

		List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = finderFacade
				.saveEntityPreCheckVersion(convertedFinder);
		return immediateParentInfos.stream().map(immediateParentInfo -> new ImmediateParentInfo(immediateParentInfo))
				.collect(Collectors.toList());
	}

	@AddLinks
	@LinkResource(rel = "cloned_data", value = com.soltevo.wfa.rs.workflow.detail.module.Finder.class, pathParameters = {
			"${uuid}" })
	@GET
	@Path("/{uuid}/clone")
	@ApiOperation(value = "Returns finder by uuid for clone", notes = "Response contains finder data.", response = Finder.class, hidden = true)
	@IgnoreApiStats
	public com.soltevo.wfa.rs.workflow.detail.module.Finder getFinderForClone(
			@ApiParam(value = "UUID of the entity") @PathParam("uuid") String uuid) {

		com.soltevo.wfa.finders.model.finder.Finder finderDb = (com.soltevo.wfa.finders.model.finder.Finder) finderDao
				.getByUuid(uuid);
		// The facade clones by database id, and the clone is converted to the detail model for the
		// client.
		if (finderDb == null) {
			throw new NoObjectFoundException("Finder data not found for UUID " + uuid);
		}

		WorkflowConverter converter = new WorkflowConverter(getDictionaryDao(), getSchemeFacade());
		return converter
				.fromEntity(finderFacade.cloneEntity(finderDb.getId()));
	}

	@PUT
	@AddLinks
	@LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Finder.class, rel = "lock_finder", pathParameters = {
			"${uuid}" })
	@Path("/{uuid}/lock")
	@ApiOperation(value = "Lock finder by uuid", hidden = true)
	@IgnoreApiStats
	public Response lockFinder(@ApiParam(value = "UUID of the finder") @PathParam("uuid") String uuid) {
		com.soltevo.wfa.finders.model.finder.Finder finder = (com.soltevo.wfa.finders.model.finder.Finder) finderDao
				.getByUuid(uuid);
		if (finder == null) {
			throw new NoObjectFoundException("Finder data not found.");
		}

		// Lock and unlock both resolve the UUID to the database id first, because the facade
		// methods take ids.
		finderFacade.lockEntity(finder.getId());

		return Response.status(Response.Status.OK).build();
	}

	@PUT
	@AddLinks
	@LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Finder.class, rel = "unlock_finder", pathParameters = {
			"${uuid}" })
	@Path("/{uuid}/unlock")
	@ApiOperation(value = "Unlock finder by uuid", hidden = true)
	@IgnoreApiStats
	public Response unlockFinder(@ApiParam(value = "UUID of the finder.") @PathParam("uuid") String uuid) {
		com.soltevo.wfa.finders.model.finder.Finder finder = (com.soltevo.wfa.finders.model.finder.Finder) finderDao
				.getByUuid(uuid);
		if (finder == null) {
			throw new NoObjectFoundException("Finder data not found.");
		}

		finderFacade.unlockEntity(finder.getId());

		return Response.status(Response.Status.OK).build();
	}

	@AddLinks
	@LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Finder.class, rel = "remove_finder", pathParameters = {
			"${uuid}" })
	@DELETE
	@Path("/{uuid}")
	@ApiOperation(value = "Remove the finder", hidden = true)
	@IgnoreApiStats
	public Response removeFinder(@ApiParam(value = "UUID of the finder") @PathParam("uuid") String uuid) {
		com.soltevo.wfa.finders.model.finder.Finder finder = (com.soltevo.wfa.finders.model.finder.Finder) finderDao
				.getByUuid(uuid);
		if (finder == null) {
			throw new NoObjectFoundException("Finder data not found.");
		}

		// removeEntities takes an array of ids, so the single finder is wrapped in a one-element
		// array.
		int[] finderIds = { finder.getId() };
		finderFacade.removeEntities(finderIds);

		return Response.status(Response.Status.OK).build();
	}

	@POST
	@AddLinks
	@Path("/export")
	@ApiOperation(value = "Export finder.", hidden = true)
	@IgnoreApiStats
	public Response exportFinder(@ApiParam(value = "List of finder uuid to export.") EntityExportRequest request,
			@ApiParam(value = "Name of the file") @QueryParam("fileName") String fileName) {

		if (request == null) {
			throw new InvalidRequestException("Finder export request object should not be null.");
		}

		if (StringUtils.isEmpty(fileName)) {
			throw new InvalidRequestException("File name should not be null or empty.");
		}

		List<Integer> entityIds = new ArrayList<>();
		// Every UUID is resolved and checked before anything is exported. The first unknown UUID,
		// or a restricted certification without the matching licence, aborts the whole export.
		for (String uuid : request.getUuidList()) {
			com.soltevo.wfa.finders.model.finder.Finder finder = (com.soltevo.wfa.finders.model.finder.Finder) finderDao
					.getByUuid(uuid);

			if (finder == null) {
				throw new NoObjectFoundException("finder for uuid " + uuid + " is not found.");
			}

			if (finder.getCertification().equals(Certification.NETAPP)
					&& !RestUtils.isNetAppLicensed(wfaLicenseService)) {
				throw new InvalidRequestException("Not a netapp license.");
			}
			entityIds.add(finder.getId());
		}

		// The facade writes the export under the given file name and returns the stored name. The
		// response is a 303 See Other pointing at the download path built from that name.
		String exportedFileName = finderFacade.exportEntities(entityIds, fileName);

		return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
	}

	@POST
	@LinkResource(value = com.soltevo.wfa.rs.workflow.detail.module.Finder.class, rel = "test_finder")
	@Path("/test_finder")
	@ApiOperation(value = "Tests a finder",
		notes = "The optional finder parameters can be specified as query parameters to the URI e.g /finders/{finder_uuid}/test_finder?&lt;param_name1&gt;=&lt;param_value1&gt;&&lt;param_name2&gt;=&lt;param_value2&gt;." +
				"<br><br>Response contains the FinderTestResults element.<br><br>" +
				"Note: This documentation tool does not support testing finders with parameters.",
		response = FinderTestResults.class)
	public FinderTestResults testFinder(@ApiParam(value = "Finder data."
		+ "<br><br>this API will add the new filter.")
	                                    com.soltevo.wfa.rs.workflow.detail.module.Finder finder,
	                                    @ApiParam(value = "Reservation Flag") @QueryParam("reservation") boolean reservation,
	                                    @ApiParam(value = "Number of rows expected in test result") @HeaderParam("limit") int limit,
	                                    @Context UriInfo uriInfo) {
		// Tests a finder supplied in the body instead of a stored one, so no UUID is passed. If
		// the reservation query parameter is absent, JAX-RS binds it to false.
		return test(null, limit, reservation, uriInfo, finder);
	}

	@AddLinks
	@LinkResource(value = String.class, rel = "download_logs")
	@Path("/download_logs")
	@GET
	@ApiOperation(value = "Returns the path to download logs.", notes = "Response contains the String.", response = String.class, hidden = true)
	@IgnoreApiStats
	public KeyAndValuePair downloadFinderLogs() {
		String downloadPath = workflowFacade.downloadFinderLog();

		// Wraps the path under the key filePath so the client receives an object rather than a
		// bare string.
		return new KeyAndValuePair("filePath", downloadPath);
	}

	@POST
	@LinkResource(value = ResourceSelector.class, rel = "test_resource_selector")
	@Path("/test_resource_selector")
	@ApiOperation(value = "Tests a Resource selector",
			      notes = "Response contains the ResourceSelectorTestResult element.<br><br>",
			      response = ResourceSelectorTestResult.class)
	public ResourceSelectorTestResult
	testResourceSelector(@ApiParam(value = "Resource selector data.") ResourceSelectorTestRequest testRequest) {

		if (testRequest == null) {
			throw new InvalidRequestException("Test data should not be null.");
		}

		if (testRequest.getResourceSelector() == null) {
			throw new InvalidRequestException("Resource selctor data should not be null for Test.");
		}

		if (testRequest.getParameterValues() == null) {
			throw new InvalidRequestException("Parameters value should not be null for Test.");
		}

		WorkflowConverter converter = new WorkflowConverter(getDictionaryDao(), getSchemeFacade());
		com.soltevo.wfa.engine.workflow.simple.ResourceSelector resourceSelector = converter
				.toEntity(testRequest.getResourceSelector());

		// Copies the parameter values into a new map. Collectors.toMap throws a
		// NullPointerException for a null value, and this step runs before the try block below.
		Map<String, String> parameterValues = testRequest.getParameterValues().entrySet().stream()
				.collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
		TestQueryResults testQueryResults = null;
		ResourceSelectorTestResult result = new ResourceSelectorTestResult();
		// Any failure while testing is turned into reasonForNoResult, preferring the cause's
		// message when one exists. Columns added before a failure stay in the result.
		try {
			testQueryResults = getTesterFacade().testResourceSelector(resourceSelector, parameterValues,
					testRequest.isWithReservation(), testRequest.getMaxReturnRows());
			result.getColumns().addAll(testQueryResults.getColumns());
			// Rows are filtered through the base class's getSelectedRows with the flag set to
			// true, the same way finder tests do it.
			result.getRows().addAll(getSelectedRows(testQueryResults, true));
		} catch (Exception e) {
			String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
			result.setReasonForNoResult(message);
		}

		return result;
	}

	/**
	 * Runs one finder test: the stored finder when finderFromUI is null, otherwise the converted
	 * body finder. Returns columns, selected rows, finder and dictionary names, and the parameters
	 * used, or a reason instead of rows when the run fails.
	 */
	private FinderTestResults test(String finderUuid, int limit, boolean useReservations, UriInfo uriInfo,
			com.soltevo.wfa.rs.workflow.detail.module.Finder finderFromUI) {

		// Fall back to a default row limit when none or a non-positive one is given
		if (limit <= 0) {
			limit = 1000;
		}

		com.soltevo.wfa.finders.model.finder.Finder finderFromDao = null;
		FinderTestResults results = new FinderTestResults();
		List<KeyAndValuePair> parameterList = results.getParameterValues();
		// The result's own parameter list is handed to getParameterValueMap together with every
		// query parameter of the request. For testFinder, that includes the reservation parameter
		// as well.
		Map<String, String> parameterValueMap = getParameterValueMap(parameterList,
				uriInfo.getQueryParameters());

		if (finderFromUI == null) {
			finderFromDao = finderDao.getByUuid(finderUuid);
			if (finderFromDao == null) {
				throw new InvalidUUIDException("No finder was found");
			}
		} else {
			WorkflowConverter converter = new WorkflowConverter(getDictionaryDao(), getSchemeFacade());
			finderFromDao = converter.toEntity(finderFromUI, null);
		}

		results.setFinderName(finderFromDao.getName());
		// Cleared before the run, so a successful test reports no reason and only the catch block
		// below can set one.
		results.setReasonForNoResult(null);
		try {
			TestQueryResults testResults = getTesterFacade().testFinder(finderFromDao, parameterValueMap,
					useReservations, limit);
			results.getColumns().addAll(testResults.getColumns());
			results.getRows().addAll(getSelectedRows(testResults, true));
		} catch (Exception e) {
			// A wrapped exception usually carries the useful text in its cause, so the cause's
			// message is preferred when present.
			String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
			results.setReasonForNoResult(message);
		}
		// Set after the try block, so the dictionary name appears in the result even when the test
		// failed.
		results.setDictionaryName(finderFromDao.getDictionaryEntry().getSchemeDotTypeName());
		return results;
	}
}
