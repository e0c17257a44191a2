/*
 * Serves REST endpoints for dictionary entries: listing, reading and cloning them, creating and
 * editing them, exporting them, locking and unlocking them, deleting them, switching acquisition
 * on and off, and a pre-save check that reports immediate parents. Request and response bodies are
 * DictionaryEntryDetail objects, converted to and from the DictionaryEntry entity by a
 * WorkflowConverter built from dictionaryDao and schemeFacade. Handlers that take a UUID look the
 * entry up first, through the facade or the DAO, and then pass its integer id to the facade, which
 * does the actual work. The constructor passes the new instance to SessionUtil.injectDependencies
 * before any handler runs.
 */
package com.soltevo.wfa.rs.dictionary;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.dictionary.model.InventoryDataRepresentation;
import com.soltevo.wfa.rs.model.ListOfString;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.rs.workflow.detail.module.DictionaryEntryDetail;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.InventoryFacade;
import com.soltevo.wfa.ui.SchemeFacade;
import com.soltevo.wfa.ui.ServerDictionaryEntryFacade;
import com.soltevo.wfa.ui.domain.inventory.InventoryData;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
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

/**
 * Dictionary Rest Interface
 */
@Api(value="DictionaryEntryResource", tags={ "Designer:DictionaryEntry" }, description = "Operations on dictionary entry management")
@Path("/dictionary_entries")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
@IgnoreApiStats
public class DictionaryEntryResource {

    // Does most of the work: finds entries by UUID for the read and edit paths, and carries out
    // every write, export, lock and acquisition change.
    @EJB
    private ServerDictionaryEntryFacade dictionaryEntryFacade;
    
    // Finds entries by UUID for inventory, export, lock, remove and acquisition calls, and is also
    // passed into every WorkflowConverter.
    @EJB
    private DictionaryDao dictionaryDao;
    
   // Used only by getInventoryData.
   @EJB
    private InventoryFacade inventoryFacade;
    
    // Used only by the export certification check.
    @EJB
    private WfaLicenseService wfaLicenseService;

    // Used only as the second argument when building a WorkflowConverter.
    @EJB
    private SchemeFacade schemeFacade;

    // Runs injection by hand on this instance, so the fields above are filled when the object is
    // built.
    public DictionaryEntryResource(){
        SessionUtil.injectDependencies(this);
    }

    @AddLinks
    @LinkResource(value = DictionaryEntryDetail.class, rel = "list")
    @GET
    @ApiOperation(value = "Returns list of dictionary entries", notes = "Response contains list of dictionary entries.", response = DictionaryEntryDetail.class, hidden=true)
    @IgnoreApiStats
    public List<DictionaryEntryDetail> getDictionaryEntries(){
        // A single converter is built once and reused for every entry in the stream.
        WorkflowConverter converter = new WorkflowConverter(dictionaryDao, schemeFacade);
        // Returns an empty list when the facade has no entities; each entity goes through
        // converter.fromEntity in the facade's order.
        return dictionaryEntryFacade.getAllEntities().stream().map(dictionaryEntry -> converter.fromEntity(dictionaryEntry)).collect(Collectors.toList());
    }
    
    
      @AddLinks
    @LinkResource(rel = "self", value = DictionaryEntryDetail.class)
    @GET
    @Path("/{dictionary_uuid}")
    @ApiOperation(value = "Returns dictionary entry by uuid", notes = "Response contains dictionary entry.", response = DictionaryEntryDetail.class, hidden=true)
    @IgnoreApiStats
    public DictionaryEntryDetail getDictionaryByUuid(@ApiParam("UUID of the entity") @PathParam("dictionary_uuid") String dictionaryUuid){
       
        // Looks up through the facade, whereas most handlers below look up through dictionaryDao.
        DictionaryEntry dictionaryEntry = dictionaryEntryFacade.getByUuid(dictionaryUuid);
        
        // A missing UUID here raises NoObjectFoundException, with the UUID in the message.
        if (dictionaryEntry == null){
            throw new NoObjectFoundException("Dictionary data not found for UUID " + dictionaryUuid);
        }
        return new WorkflowConverter(dictionaryDao, schemeFacade).fromEntity(dictionaryEntry);
        
    } 
    
    @AddLinks
    @LinkResource(value = DictionaryEntryDetail.class, rel = "list")
    @GET
    @ApiOperation(value = "Returns list of dictionary entries", notes = "Response contains list of dictionary entries.", response = DictionaryEntryDetail.class, hidden=true)
    @Path("/dictionary_entry_filter")
    @IgnoreApiStats
    public List<DictionaryEntryDetail> getDictionaryEntryWithFilter(){
        
       // The facade decides which entries pass the filter; the request adds no criteria. A new
       // converter is built for each entry.
       return dictionaryEntryFacade.getDictionaryEntryWithFilter().stream()
               .map((dictionaryEntry) -> new WorkflowConverter(dictionaryDao, schemeFacade).fromEntity(dictionaryEntry)).collect(Collectors.toList());
                
    }
    
    @AddLinks
    @LinkResource(value = DictionaryEntryDetail.class, rel = "cloned_data")
    @GET
    @Path("/{dictionary_uuid}/clone")
    @ApiOperation(value = "Returns dictionary entry by uuid for clone", notes = "Response contains dictionary entry.", response = DictionaryEntryDetail.class, hidden=true)
    @IgnoreApiStats
    public DictionaryEntryDetail getDictionaryForClone(@ApiParam("UUID of the entity") @PathParam("dictionary_uuid") String dictionaryUuid) {
        // The source entry must exist before it is cloned; cloneEntity is called only with its id.
        DictionaryEntry dictionaryEntry = dictionaryEntryFacade.getByUuid(dictionaryUuid);
        
        if (dictionaryEntry == null){
            throw new NoObjectFoundException("Dictionary data not found for UUID " + dictionaryUuid);
        }
        
        // The response is the entity that cloneEntity returns, converted, and not the entry that
        // was looked up.
        return new WorkflowConverter(dictionaryDao, schemeFacade).fromEntity((dictionaryEntryFacade.cloneEntity(dictionaryEntry.getId())));
        
    } 
    
    @AddLinks
    @LinkResource(rel = "list", value = InventoryDataRepresentation.class)
    @GET
    @Path("/{entity_uuid}/inventory_data")
    @ApiOperation(value = "Returns list of inventory data", notes = "Response contains list of inventory data.",
            response = InventoryDataRepresentation.class, hidden=true)
    @IgnoreApiStats
    public InventoryDataRepresentation getInventoryData(@ApiParam("UUID of the entity") @PathParam("entity_uuid") String entityUuid, 
            @ApiParam("Max no of rows") @QueryParam("maxRows") int maxRows, 
            @ApiParam("Start row number") @QueryParam("startRowNumber") int startRowNumber,
            @ApiParam("End row number") @QueryParam("endRowNumber") int endRowNumber) throws Exception {
        // The three paging values are primitive ints, so under JAX-RS any that is missing from the
        // query arrives as 0. They are passed to the facade unchanged.
        InventoryData inventoryData;
        InventoryDataRepresentation inventoryDataResourceRep = null;
        
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(entityUuid);
        
        if (dictionaryEntry == null) {
            // A missing entry here raises InvalidUUIDException, unlike the NoObjectFoundException
            // and InvalidRequestException used elsewhere.
            throw new InvalidUUIDException("Dictionary is not found");
        }
        inventoryData = inventoryFacade.getInventoryData(dictionaryEntry.getId(), maxRows, startRowNumber, endRowNumber);
        // A null result from the facade makes the method return null, which JAX-RS answers with an
        // empty 204 response.
        if(inventoryData == null) {
        	return null;
        }
        // Converts the facade's InventoryData into the representation the REST layer returns.
        inventoryDataResourceRep = new InventoryDataRepresentation().convertFromDb(inventoryData);

        return inventoryDataResourceRep;
    } 
    
    @POST
    @AddLinks
    @LinkResource(value = DictionaryEntryDetail.class, rel = "add")
    @ApiOperation(value = "Create a new Dictionary", hidden=true)
    @IgnoreApiStats
    public Response createDictionary(@ApiParam("Dictionary entry data for creating new Dictionary") DictionaryEntryDetail dictionaryEntryDetail,
            @ApiParam("Scheme reset flag if true reset the scheme") @QueryParam("shouldResetScheme") boolean shouldResetScheme){
        
        //UUID must not be specified
        if (StringUtils.isNotEmpty(dictionaryEntryDetail.getUuid())){
            // A non-empty UUID in the body is rejected. Null or "" passes.
            throw new InvalidInputException("UUID can not be specified when creating a new dictionary entry.");
        }

        //Check for key attributes
        if (dictionaryEntryDetail.getNaturalKeys() == null || dictionaryEntryDetail.getNaturalKeys().size() <= 0){
            // Both a null natural-key list and an empty one are rejected, so every new entry has
            // at least one natural key.
            throw new InvalidRequestException("No natural keys found, please define at least one natural key attribute.");
        }

        // Converts the validated body into an entity without setting an id, unlike the edit path.
        com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntry = new WorkflowConverter(dictionaryDao, schemeFacade).toEntity(dictionaryEntryDetail);

        // Uses the same facade call as an in-place edit, with shouldResetScheme passed through (it
        // is false when the query omits it).
        dictionaryEntryFacade.addDictionaryEntry(dictionaryEntry, shouldResetScheme);
        // Returns 201 and echoes the request body as sent, not the stored entity.
        return Response.status(Response.Status.CREATED).entity(dictionaryEntryDetail).build();
    }
    
    @PUT
    @AddLinks
    @Path("/{uuid}")
    @LinkResource(value = com.soltevo.wfa.rs.hidden.model.DictionaryEntry.class, rel = "edit_dictionary", pathParameters = "${uuid}")
    @ApiOperation(value = "Edit an existing Dictionary", hidden=true)
    @IgnoreApiStats
    public Response editDictionary(@PathParam("uuid") String uuid, 
            @ApiParam("Dictioanry entry data for creating new Dictionay") DictionaryEntryDetail dictionaryEntryDetail,
            @ApiParam("Scheme reset flag if true reset the scheme") @QueryParam("shouldResetScheme") boolean shouldResetScheme,
            @ApiParam("Dictionary name, to saveAs existing Dictionary.") @QueryParam("saveAsName") String saveAsName){

        //UUID should be present
        if (StringUtils.isEmpty(dictionaryEntryDetail.getUuid())){
            // The stored entry is chosen by the UUID in the request body, which must be the
            // {uuid} path parameter.
            throw new InvalidInputException("UUID should be present to edit dictionary entry.");
        }
        // Compares the UUID in the body with the path parameter before any database lookup.
        RestUtils.throwIfUuidNotInPath(dictionaryEntryDetail.getUuid(), uuid);
        
        //Dictionary entry should not be null
        DictionaryEntry dictionaryEntryDb = dictionaryEntryFacade.getByUuid(dictionaryEntryDetail.getUuid());
        // Once the UUIDs match, a body UUID with no stored entry raises NoObjectFoundException.
        if (dictionaryEntryDb == null) {
            throw new NoObjectFoundException("Dictionary data not found for UUID: " + dictionaryEntryDetail.getUuid());
        }

        DictionaryEntry dictionaryEntry = new WorkflowConverter(dictionaryDao, schemeFacade).toEntity(dictionaryEntryDetail);
        // Copying the stored id onto the freshly converted entity is what links the save to the
        // existing row.
        dictionaryEntry.setId(dictionaryEntryDb.getId());

        // With saveAsName null or "", the entry is saved through addDictionaryEntry with the
        // stored id. With saveAsName "copy", saveEntityAs(entity, "copy") runs instead, and
        // shouldResetScheme is not used on that branch.
        if (StringUtils.isEmpty(saveAsName)) {
        	dictionaryEntryFacade.addDictionaryEntry(dictionaryEntry, shouldResetScheme);
		} else {
			dictionaryEntryFacade.saveEntityAs(dictionaryEntry, saveAsName);
		}
    	// Both branches answer 201 with the request body echoed back.
    	return Response.status(Response.Status.CREATED).entity(dictionaryEntryDetail).build();
    }
    
    
    @POST
    @AddLinks
    @Path("/export")
    @ApiOperation(value = "Export dictionaries.", hidden=true)
    @IgnoreApiStats
    public Response exportDictionaries(@ApiParam("List of dictionary uuid to export.") EntityExportRequest request,
            @ApiParam("Name of the file") @QueryParam("fileName") String fileName){
        // A null body is rejected before fileName is checked.
        if (request == null) {
            throw new InvalidRequestException("Dictionary export request object should not be null.");
        }
        if(StringUtils.isEmpty(fileName)){
            throw new InvalidRequestException("File name should not be null or empty.");
        }
        
        // Holds the ids in the order of the request's UUID list.
        List<Integer> entityIds = new ArrayList<>();
        
        // Every UUID is resolved before anything is exported. If the list is [a, b] and b is
        // unknown, the loop throws on b and exportEntities is never called, so a partial file is
        // never produced.
        for (String uuid : request.getUuidList()) {
        	DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(uuid);
        	if(dictionaryEntry == null) {
        		throw new InvalidRequestException("Dictionary for uuid " + uuid + " is not found.");
        	}
        	
        	// An entry with this certification can be exported only when RestUtils reports the
        	// matching license. Otherwise the whole request fails.
        	if (dictionaryEntry.getCertification().equals(Certification.NETAPP)
        			&& !RestUtils.isNetAppLicensed(wfaLicenseService)) {
        		throw new InvalidRequestException("Not a netapp license.");
        	}
        	entityIds.add(dictionaryEntry.getId());
		}
        
        // The facade writes the export and returns the file name that is used in the redirect.
        String exportedFileName = dictionaryEntryFacade.exportEntities(entityIds, fileName);

        // Answers 303 See Other, with the location built from the download prefix and the returned
        // file name.
        return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
    }
    
    // The lock link is added only when the resource's domain is null, going by the link constraint
    // expression.
    @PUT
    @AddLinks
    @LinkResource(value = DictionaryEntryDetail.class, rel = "lock_dictionary", constraint = "${domain == null}")
    @Path("/{dictionary_uuid}/lock")
    @ApiOperation(value = "Lock dictionary by uuid", hidden=true)
    @IgnoreApiStats
    public Response lockDictionary(@ApiParam("UUID of the dictionary") @PathParam("dictionary_uuid") String dictionaryUuid){
        // The lookup goes through the DAO, and an unknown UUID raises InvalidRequestException.
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(dictionaryUuid);
        
        if (dictionaryEntry == null){
            throw new InvalidRequestException("Dictionary does not exist.");
        }
        
        // Locking is done by id; the response is 200 with no body.
        dictionaryEntryFacade.lockEntity(dictionaryEntry.getId());
        return Response.status(Response.Status.OK).build();
    }
    
    @PUT
    @AddLinks
    @LinkResource(value = DictionaryEntryDetail.class, rel = "unlock_dictionary", constraint = "${domain == null}")
    @Path("/{dictionary_uuid}/unlock")
    @ApiOperation(value = "Unlock Dictionary by uuid", hidden=true)
    @IgnoreApiStats
    public Response unlockDictionary(@ApiParam("UUID of the scheme") @PathParam("dictionary_uuid") String dictionaryUuid){
        // Mirrors lockDictionary: the DAO lookup, the same error on an unknown UUID, and a 200
        // with no body.
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(dictionaryUuid);
        
        if (dictionaryEntry == null){
            throw new InvalidRequestException("Dictionary does not exist.");
        }
        
        // Unlocks by the id of the entry that was found.
        dictionaryEntryFacade.unlockEntity(dictionaryEntry.getId());
        return Response.status(Response.Status.OK).build();
    }
	
	@DELETE
	@AddLinks
	@Path("/{dictionary_uuid}")
	@ApiOperation(value = "Remove the dictionary", hidden=true)
	@IgnoreApiStats
	public Response removeDictionary(@ApiParam("UUID of the dictionary") @PathParam("dictionary_uuid") String dictionaryUuid) {
		// An unknown UUID fails before anything is removed.
		DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(dictionaryUuid);

		if (dictionaryEntry == null) {
			throw new InvalidRequestException("Dictionary does not exist.");
		}

		// removeEntities takes an array of ids, so the single id is wrapped in a one-element
		// array.
		int[] dictionaryIds = { dictionaryEntry.getId() };

		// Only the entry looked up above is removed.
		dictionaryEntryFacade.removeEntities(dictionaryIds);

		return Response.status(Response.Status.OK).build();
	}
	
	// Returns, wrapped in a ListOfString, the strings the facade reports for this entry's
	// acquisition-disabled references.
	@AddLinks
    @LinkResource(rel = "list", value = String.class)
    @GET
    @Path("/{dictionary_uuid}/acquisition_disabled_references")
    @ApiOperation(value = "Returns list of dictionary entries", notes = "Response contains list of dictionary entries.", hidden=true)
    @IgnoreApiStats
    public ListOfString getAcquisitionDisabledReferencesOfDictionaryEntry(@ApiParam("UUID of the dictionary") @PathParam("dictionary_uuid") String dictionaryUuid) {
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(dictionaryUuid);
        
        if (dictionaryEntry == null){
            throw new InvalidRequestException("Dictionary does not exist.");
        }
        
        ListOfString listOfString = new ListOfString();
        // The facade result is copied into a new ArrayList, the list type that ListOfString is
        // given here.
        listOfString.setStringList(new ArrayList<>(dictionaryEntryFacade.getAcquisitionDisabledReferencesOfDictionaryEntry(dictionaryEntry.getId())));
        return listOfString;
  }
	
	// Offered as a link only when domain is null, like lock and unlock.
	@PUT
    @AddLinks
    @LinkResource(value = DictionaryEntryDetail.class, rel = "enable_acquisition", constraint = "${domain == null}")
    @Path("/{dictionary_uuid}/enable_acquisition")
    @ApiOperation(value = "Enable acquisition dictionary by uuid", hidden=true)
    @IgnoreApiStats
    public Response enableDictionaryEntryAcquisition(@ApiParam("UUID of the dictionary") @PathParam("dictionary_uuid") String dictionaryUuid){
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(dictionaryUuid);
        
        if (dictionaryEntry == null){
            throw new InvalidRequestException("Dictionary does not exist.");
        }
        
        // Enables acquisition by entry id; the response is 200 with no body.
        dictionaryEntryFacade.enableDictionaryEntryAcquisition(dictionaryEntry.getId());
        return Response.status(Response.Status.OK).build();
    }
	
	// Uses the same lookup and wrapping as the acquisition-disabled query, but calls the facade
	// method for enabled referencing types.
	@AddLinks
    @LinkResource(rel = "list", value = String.class)
    @GET
    @Path("/{dictionary_uuid}/acquisition_enabled_references")
    @ApiOperation(value = "Returns list of acquisition enabled refrences", notes = "Response contains list of acquisition enabled refrences.", response = String.class, hidden=true)
    @IgnoreApiStats
    public ListOfString getAcquisitionEnabledReferencesOfDictionaryEntry(@ApiParam("UUID of the dictionary") @PathParam("dictionary_uuid") String dictionaryUuid) {
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(dictionaryUuid);
        
        if (dictionaryEntry == null){
            throw new InvalidRequestException("Dictionary does not exist.");
        }
        
        ListOfString listOfString = new ListOfString();
        // The facade's collection is copied into a new ArrayList before it is set on the wrapper.
        listOfString.setStringList(new ArrayList<>(dictionaryEntryFacade.getAcquisitionEnabledReferencingDictionaryEntryTypes(dictionaryEntry.getId())));
        return listOfString;
  }

	
	// Counterpart of enable_acquisition, with the same link constraint and error handling.
	@PUT
    @AddLinks
    @LinkResource(value = DictionaryEntryDetail.class, rel = "disable_acquisition", constraint = "${domain == null}")
    @Path("/{dictionary_uuid}/disable_acquisition")
    @ApiOperation(value = "Disable acquisition dictionary by uuid", hidden=true)
    @IgnoreApiStats
    public Response disableDictionaryEntryAcquisition(@ApiParam("UUID of the dictionary") @PathParam("dictionary_uuid") String dictionaryUuid){
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(dictionaryUuid);
        
        if (dictionaryEntry == null){
            throw new InvalidRequestException("Dictionary does not exist.");
        }
        
        // Disables acquisition by entry id; the response is 200 with no body.
        dictionaryEntryFacade.disableDictionaryEntryAcquisition(dictionaryEntry.getId());
        return Response.status(Response.Status.OK).build();
    }
	
    // Runs the facade's pre-save check on a body without storing anything itself, and returns the
    // immediate-parent information the facade finds.
    @AddLinks
    @LinkResource(rel = "list", value = ImmediateParentInfo.class)
    @POST
    @Path("/immediate_parent_info")
    @ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class, hidden=true)
    @IgnoreApiStats
    public List<ImmediateParentInfo> getEntityPreCheckVersion(@ApiParam("Dictionary Entry data.<br><br>") DictionaryEntryDetail dictionaryEntryDetail) {
        // A null body is rejected before conversion.
        if (dictionaryEntryDetail == null) {
            throw new InvalidRequestException("Dictionary data should not be null");
        }

        // Conversion happens before the UUID check, so a body for a new entry keeps whatever id
        // the converter gives it.
        DictionaryEntry dictionaryEntry = new WorkflowConverter(dictionaryDao, schemeFacade).toEntity(dictionaryEntryDetail);

        //Existing dictionary entries keep their stored id
        if (StringUtils.isNotEmpty(dictionaryEntryDetail.getUuid())) {
            // When the body carries a UUID, it must match a stored entry, or the request fails
            // with InvalidRequestException.
            DictionaryEntry dictionaryEntryFromDb = dictionaryDao.getByUuid(dictionaryEntryDetail.getUuid());
            if (dictionaryEntryFromDb == null) {
                throw new InvalidRequestException("Dictionary does not exist.");
            }
            // The stored id is copied in the same way as in editDictionary.
            dictionaryEntry.setId(dictionaryEntryFromDb.getId());
        }

        // The facade returns domain-layer ImmediateParentInfo objects for the prepared entity.
        List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = dictionaryEntryFacade.saveEntityPreCheckVersion(dictionaryEntry);
        // Each domain object is wrapped in the REST ImmediateParentInfo type, keeping the facade's
        // order.
        return immediateParentInfos.stream().map(immediateParentInfo -> new ImmediateParentInfo(immediateParentInfo)).collect(Collectors.toList());
    }
    
}
