/*
 * Serves cache queries over REST under /cache_queries: listing, fetching, creating, editing,
 * cloning, locking, unlocking, removing, exporting and test-running them, plus reading the cache
 * table behind a dictionary entry. Request bodies arrive as CacheQueryRepresentation and
 * transformToDB turns them into CacheQuery entities; stored entities go back out through
 * transformToUI, which uses convertToDataSourceType for each data provider type. Most per-item
 * endpoints first resolve the path UUID with cacheQueryDao, fail with NoObjectFoundException when
 * nothing matches, and pass only the numeric id to the facade. Create and edit share
 * saveCacheQuery, which validates, converts, resolves the stored id and picks a plain save or a
 * save-as. The constructor passes the instance to SessionUtil.injectDependencies, and every
 * endpoint relies on the @EJB fields being set.
 */
package com.soltevo.wfa.rs.cachequery;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.cachequery.model.CacheQueryRepresentation;
import com.soltevo.wfa.rs.cachequery.model.CacheQueryTestRequest;
import com.soltevo.wfa.rs.datasource.model.DataSourceType;
import com.soltevo.wfa.rs.datasource.model.DataSourceTypeParameter;
import com.soltevo.wfa.rs.dictionary.model.CacheTableRepresentation;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.ui.CacheQueryFacade;
import com.soltevo.wfa.ui.ExecutionFacade;
import com.soltevo.wfa.ui.SchemeFacade;
import com.soltevo.wfa.ui.domain.cache.CacheTable;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * CacheQuery resource.
 */
@Api(value = "CacheQueryResource", tags = {"Designer:Cache Query"}, description = "Operations on cache query")
@Path("/cache_queries")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@IgnoreApiStats
public class CacheQueryResource {
	
	// Facade for every write and bulk operation here: list, save, save-as, version pre-check,
	// clone, lock, unlock, remove and export.
	@EJB
	private CacheQueryFacade cacheQueryFacade;
	
	// Resolves UUIDs to stored entities; it is also handed to DataSourceType conversion so that
	// provider types can be resolved there.
	@EJB
	private CacheQueryDao cacheQueryDao;

	// Looks up dictionary entries for the cache_table endpoint and is passed into every
	// WorkflowConverter and DataSourceType conversion.
	@EJB
	private DictionaryDao dictionaryDao;

	// Used here only as an argument to the converters and to CacheTableRepresentation.
	@EJB
	private SchemeFacade schemeFacade;

	// Supplies cache table contents and validates cache queries sent to the test endpoint.
	@EJB
	private ExecutionFacade executionFacade;
	
	// Read only by exportCacheQuery, to check the licence before exporting NETAPP-certified
	// entries.
	@EJB
	private WfaLicenseService wfaLicenseService;
	
	public CacheQueryResource() {
		SessionUtil.injectDependencies(this);
	}
	
	@GET
	@AddLinks
	@LinkResource(value = CacheQueryRepresentation.class, rel = "list")
	@ApiOperation(value = "Returns list of cache query", notes = "Response contains list of cache query.", response = CacheQueryRepresentation.class, hidden=true)
	public List<CacheQueryRepresentation> getAllCacheQueries() {
		
		// Each entity goes through transformToUI, which calls generateName on it, so an empty
		// facade list yields an empty response list.
		List<CacheQuery> cacheQuries = cacheQueryFacade.getAllEntities();
		return cacheQuries.stream().map(this::transformToUI).collect(Collectors.toList());
	}
	
	@GET
	@Path("/{uuid}")
	@AddLinks
	@LinkResource(value = CacheQueryRepresentation.class, rel = "list")
	@ApiOperation(value = "Returns cache query data by uuid", notes = "Response contains cache query data.", response = CacheQueryRepresentation.class, hidden=true)
	public CacheQueryRepresentation getCacheQueryByUuid(
			@ApiParam(value="UUID of the cache query.") @PathParam("uuid") String uuid) {
		CacheQuery cacheQuery = cacheQueryDao.getByUuid(uuid);
		if(cacheQuery == null) {
			throw new NoObjectFoundException("Cache query data for uuid: "+uuid+" is not found.");
		}
		return transformToUI(cacheQuery);
	 }
	
	@GET
	@Path("/{uuid}/cache_table")
	@AddLinks
	@ApiOperation(value = "Returns Cache table data", notes = "Response contains cache table data.", response = CacheTableRepresentation.class, hidden = true)
    public CacheTableRepresentation getCacheTableByUuid(@ApiParam(value="UUID of the dictionary entry.") @PathParam("uuid") String dictionaryUuid) {
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(dictionaryUuid);

        if(dictionaryEntry == null) {
            throw new NoObjectFoundException("Dictionary entry data for uuid: "+dictionaryUuid+" is not found.");
        }

        // The cache table is keyed by the dictionary entry's numeric id, so the UUID must be
        // resolved first; each of the two lookups has its own not-found error.
        CacheTable cacheTable = executionFacade.getCacheTable(dictionaryEntry.getId());

        if (cacheTable == null) {
            throw new NoObjectFoundException("Cache table data is not found");
        }

        return new CacheTableRepresentation().transformToUI(cacheTable, dictionaryDao, schemeFacade);
    }

	@POST
	@AddLinks
	@LinkResource(value = CacheQueryRepresentation.class, rel = "create_CQ")
	@ApiOperation(value = "Create a new Cache query", hidden=true)
	@IgnoreApiStats
	public Response createCacheQuery(
			@ApiParam(value = "Cache query data.<br><br>this API will add the new cache query.") CacheQueryRepresentation cacheQueryRepresentation) {
		if (cacheQueryRepresentation == null) {
			throw new InvalidRequestException("Cache query data should not be null.");
		}

		// A create must not carry a UUID: if it did, saveCacheQuery would look up a stored record
		// by it and put that record's id on the entity being saved.
		if (StringUtils.isNotEmpty(cacheQueryRepresentation.getUuid())) {
			throw new InvalidInputException("UUID can not be specified when creating a new cache query.");
		}
		
		// A null saveAsName sends the save through saveEntity. The int returned is dropped, and
		// the 201 response echoes the request body as received.
		saveCacheQuery(cacheQueryRepresentation, null);

		return Response.status(Response.Status.CREATED).entity(cacheQueryRepresentation).build();
	}
	
	@PUT
	@AddLinks
	@Path("/{uuid}")
	@LinkResource(value = CacheQueryRepresentation.class, rel = "edit_CQ")
	@ApiOperation(value = "Edit an existing Cache query", hidden=true)
	@IgnoreApiStats
	public Response editCacheQuery(@PathParam("uuid") String uuid, 
			@ApiParam(value = "Cache query data.<br><br>this API will edit the cache query.") CacheQueryRepresentation cacheQueryRepresentation,
			@ApiParam(value = "Cache query name, to saveAs existing cache query.") @QueryParam("saveAsName") String saveAsName) {
		if (cacheQueryRepresentation == null) {
			throw new InvalidRequestException("Cache query data should not be null.");
		}

		// The UUID in the body, which must be the one in the path, decides which stored record
		// saveCacheQuery overwrites.
		if (StringUtils.isEmpty(cacheQueryRepresentation.getUuid())) {
			throw new InvalidInputException("UUID should be present to edit cache query.");
		}
		RestUtils.throwIfUuidNotInPath(cacheQueryRepresentation.getUuid(), uuid);
		
		// A non-empty saveAsName turns the edit into a save-as. For example, "copy" calls
		// saveEntityAs(cacheQuery, "copy"), while null or "" calls saveEntity.
		saveCacheQuery(cacheQueryRepresentation, saveAsName);
		
		// The edit answers with status 201 and the request body, as create does.
		return Response.status(Status.CREATED).entity(cacheQueryRepresentation).build();
	}
	
	@POST
	@Path("/immediate_parent_info")
	@AddLinks
	@LinkResource(value = ImmediateParentInfo.class, rel = "list")
	@ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class,hidden=true)
	@IgnoreApiStats
	public List<ImmediateParentInfo> getEntityPreCheckVersion(@ApiParam(value = "Cache query data.<br><br>") CacheQueryRepresentation cacheQueryRepresentation) {
		if (cacheQueryRepresentation == null) {
			throw new InvalidRequestException("Cache query data should not be null");
		}
		// The conversion runs without the dictionary-entry and query checks that saveCacheQuery
		// makes, so this pre-check accepts a body that save would reject.
		CacheQuery cacheQuery = transformToDB(cacheQueryRepresentation);

		if(StringUtils.isNotEmpty(cacheQueryRepresentation.getUuid())){			
			CacheQuery cacheQueryDb = cacheQueryDao.getByUuid(cacheQueryRepresentation.getUuid());
			if(cacheQueryDb == null) {
				throw new NoObjectFoundException("Cache query data not found for UUID: "+cacheQueryRepresentation.getUuid());
			}
			// With a UUID, the stored id replaces whatever id the body carried. Without one, the
			// body's id passes through unchanged from transformToDB.
			cacheQuery.setId(cacheQueryDb.getId());
		}
		
		List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = cacheQueryFacade
				.saveEntityPreCheckVersion(cacheQuery);
		// The facade returns domain ImmediateParentInfo objects, and each is wrapped one-to-one in
		// the REST ImmediateParentInfo type.
		return immediateParentInfos.stream().map(immediateParentInfo -> {
			return new ImmediateParentInfo(immediateParentInfo);
		}).collect(Collectors.toList());
	}

	@GET
	@AddLinks
	@LinkResource(value = CacheQueryRepresentation.class, rel = "cloned_data", pathParameters = { "${uuid}" })
	@Path("/{uuid}/clone")
	@ApiOperation(value = "Returns cache query by uuid for clone", notes = "Response contains cache query.", response = CacheQueryRepresentation.class, hidden=true)
	@IgnoreApiStats
	public CacheQueryRepresentation getCacheQueryForClone(@ApiParam(value = "UUID of the entity") @PathParam("uuid") String uuid) {
		CacheQuery cacheQuery = cacheQueryDao.getByUuid(uuid);
		if (cacheQuery == null) {
			throw new NoObjectFoundException("Cache query data not found for UUID " + uuid);
		}

		// The clone is built from the stored record's id, not from request data.
		return transformToUI(
				cacheQueryFacade.cloneEntity(cacheQuery.getId()));
	}

	@POST
	@AddLinks
	@LinkResource(value=String.class, rel="test")
	@Path("/test_cache_query")	
	@ApiOperation(value = "Tests the specified cache query", hidden=true)
	@IgnoreApiStats
	public Response testCacheQuery(@ApiParam(value = "Cache query test request object.") CacheQueryTestRequest testRequest) {

		if (testRequest == null) {
			throw new InvalidRequestException("Cache Query test request object should not be null.");
		}
		if(testRequest.getCacheQueryRepresentation() == null) {
			throw new InvalidRequestException("Cache Query data should not be null.");	
		}
		// The query and a single data source type are both converted to entities before
		// validation. Once validateCacheQuery returns, the reply is 200 with no body, and nothing
		// it returns is used.
		executionFacade.validateCacheQuery(transformToDB(testRequest.getCacheQueryRepresentation()), 
				new DataSourceType().transformToDataProviderType(testRequest.getDataSourceType(), dictionaryDao, schemeFacade, cacheQueryDao));
		return Response.status(Status.OK).build();
	}
	
	@PUT
	@AddLinks
	@LinkResource(value=CacheQueryRepresentation.class, rel="lock_cachequery", pathParameters={"${uuid}"})
	@Path("/{uuid}/lock")
	@ApiOperation(value = "Lock cache query by uuid", hidden=true)
	@IgnoreApiStats
	public Response lockCacheQuery(@ApiParam(value = "UUID of the cache query") @PathParam("uuid") String uuid) {		
		CacheQuery cacheQuery = cacheQueryDao.getByUuid(uuid);
		
		if (cacheQuery == null) {
			throw new NoObjectFoundException("Cache query data not found.");
		}
		
		// Locking goes by the stored numeric id, not by the UUID from the path.
		cacheQueryFacade.lockEntity(cacheQuery.getId());
		
		return Response.status(Status.OK).build();
	}
	
	@PUT
	@AddLinks
	@LinkResource(value=CacheQueryRepresentation.class, rel="unlock_cachequery", pathParameters={"${uuid}"})
	@Path("/{uuid}/unlock")	
	@ApiOperation(value = "Unlock cache query by uuid", hidden=true)
	@IgnoreApiStats
	public Response unlockCacheQuery(@ApiParam(value = "UUID of the cache query") @PathParam("uuid") String uuid) {		
		CacheQuery cacheQuery = cacheQueryDao.getByUuid(uuid);

		if (cacheQuery == null) {
			throw new NoObjectFoundException("Cache query data not found.");
		}
		
		// Mirrors lockCacheQuery: resolve the UUID, then unlock by id.
		cacheQueryFacade.unlockEntity(cacheQuery.getId());

		return Response.status(Status.OK).build();
	}
	
	@DELETE
	@AddLinks
	@Path("/{uuid}")
	@ApiOperation(value = "Remove the Cache query", hidden=true)
	@IgnoreApiStats
	public Response removeCacheQuery(@ApiParam(value = "UUID of the cache query") @PathParam("uuid") String uuid) {
		CacheQuery cacheQuery = cacheQueryDao.getByUuid(uuid);
		if(cacheQuery == null) {
			throw new NoObjectFoundException("Cache query data not found.");
		}
		
		// removeEntities takes an array of ids, so a one-element array removes only this cache
		// query.
		int[] cacheQueryIds = new int[1];
		cacheQueryIds[0] = cacheQuery.getId();
		
		cacheQueryFacade.removeEntities(cacheQueryIds);
		return Response.status(Status.OK).build();
	}
	
	@POST
	@AddLinks
	@Path("/export")
	@ApiOperation(value = "Export Cache query.", hidden=true)
	@IgnoreApiStats
	public Response exportCacheQuery(
			@ApiParam(value = "List of cache query uuid to export.") EntityExportRequest request, 
			@ApiParam(value = "Name of the file") @QueryParam("fileName") String fileName) {
		if(request == null) {
			throw new InvalidRequestException("Cache query export request object should not be null.");
		}
		
		if(StringUtils.isEmpty(fileName)) {
			throw new InvalidRequestException("File name should not be null or empty.");
		}		
		
		List<Integer> entityIds = new ArrayList<>();
		
		// Every UUID is resolved before exportEntities runs, so the first unknown UUID aborts the
		// whole export and no file is produced.
		for(String uuid : request.getUuidList()) {
			CacheQuery cacheQuery = cacheQueryDao.getByUuid(uuid);
			
			if (cacheQuery == null) {
				throw new NoObjectFoundException("Cache Query for uuid " + uuid + " is not found.");
			}
			
			// One NETAPP-certified entry without a NetApp licence rejects the entire request, not
			// just that entry.
			if(cacheQuery.getCertification().equals(Certification.NETAPP)) {
				if(!RestUtils.isNetAppLicensed(wfaLicenseService)){
					throw new InvalidRequestException("Not a netapp license.");
				}
			}
			
			entityIds.add(cacheQuery.getId());
		}
		String exportedFileName = cacheQueryFacade.exportEntities(entityIds, fileName);
		// The client gets 303 See Other pointing at the download path built from the name the
		// facade returns, which can differ from the requested fileName.
		return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
	}
	
	// Shared by create and edit: it checks the required fields, converts the body, swaps in the
	// stored id when a UUID is given, and returns whatever int the chosen facade save call
	// returns.
	private int saveCacheQuery(CacheQueryRepresentation cacheQueryRepresentation, String saveAsName) {
		if(cacheQueryRepresentation.getDictionaryEntryDetail() == null) {
			throw new InvalidRequestException("Dictionary entry should not be null.");
		}
		
		if (StringUtils.isEmpty(cacheQueryRepresentation.getQuery())) {
			throw new InvalidRequestException("Query should not be null or empty.");
		}
		
		CacheQuery cacheQuery = transformToDB(cacheQueryRepresentation);
		
		// For example, body UUID "u1" stored with id 7 sets id 7 on the entity whatever id the
		// body held. An unknown UUID raises InvalidRequestException here, unlike the
		// NoObjectFoundException used by the other lookups.
		if(StringUtils.isNotEmpty(cacheQueryRepresentation.getUuid())){			
			CacheQuery cacheQueryDb = cacheQueryDao.getByUuid(cacheQueryRepresentation.getUuid());
			if(cacheQueryDb == null) {
				throw new InvalidRequestException("Cache query data not found for UUID: "+cacheQueryRepresentation.getUuid());
			}
			cacheQuery.setId(cacheQueryDb.getId());	
		}
		
		int result = 0;
		if(StringUtils.isEmpty(saveAsName)) {
			result = cacheQueryFacade.saveEntity(cacheQuery);
		} else {
			result = cacheQueryFacade.saveEntityAs(cacheQuery, saveAsName);
		}

		return result;
	}
		
	// Builds a new entity from request data only; a null representation yields null, and fields
	// that are not copied stay at the entity's defaults.
	private CacheQuery transformToDB(CacheQueryRepresentation cacheQueryRepresentation) {
		if(cacheQueryRepresentation == null) {
			return null;
		}
		
		CacheQuery cacheQuery = new CacheQuery();
		cacheQuery.setId(cacheQueryRepresentation.getId());
		cacheQuery.setUuid(cacheQueryRepresentation.getUuid());
		cacheQuery.setName(cacheQueryRepresentation.getName());
		cacheQuery.setCertification(cacheQueryRepresentation.getCertification());
		cacheQuery.setLockedBy(cacheQueryRepresentation.getLockedBy());
		cacheQuery.setUpdatedBy(cacheQueryRepresentation.getUpdatedBy());
		cacheQuery.setUpdatedOn(cacheQueryRepresentation.getUpdatedOn());
		cacheQuery.setVersion(cacheQueryRepresentation.getVersion());
		cacheQuery.setQuery(cacheQueryRepresentation.getQuery());
		
		if(cacheQueryRepresentation.getDictionaryEntryDetail() != null) {
			// A new WorkflowConverter is built for each call to turn the dictionary entry detail
			// into an entity.
			cacheQuery.setDictionaryEntry(new WorkflowConverter(dictionaryDao, schemeFacade).toEntity(cacheQueryRepresentation.getDictionaryEntryDetail()));
		}
		
		// Each data source type is resolved to a DataProviderType and collected into a TreeSet
		// ordered by DataProviderTypeComparator, so types that compare equal collapse into one. A
		// null or empty list leaves the entity's provider types unset.
		if(cacheQueryRepresentation.getDataSourceTypes() != null && cacheQueryRepresentation.getDataSourceTypes().size() > 0) {
			cacheQuery.setDataProviderTypes(cacheQueryRepresentation.getDataSourceTypes().stream().map( dataSourceType -> {
				return new DataSourceType().transformToDataProviderType(dataSourceType, dictionaryDao, schemeFacade, cacheQueryDao);
			}).collect(Collectors.toCollection(()-> new TreeSet<>(new DataProviderType.DataProviderTypeComparator()))));			
		}
		
		return cacheQuery;
	}	
	
	// Returns null for a null entity; otherwise it copies the scalar fields and converts the
	// dictionary entry and provider types into their REST forms.
	private CacheQueryRepresentation transformToUI(CacheQuery cacheQuery) {
		if(cacheQuery == null) {
			return null;
		}
		
		CacheQueryRepresentation cacheQueryRepresentation = new CacheQueryRepresentation();
		cacheQueryRepresentation.setId(cacheQuery.getId());
		// generateName is called on the entity passed in, so the caller's CacheQuery is changed
		// too, and the call has to come before getName is read.
		cacheQueryRepresentation.setUuid(cacheQuery.getUuid());
		// The name is generated from the dictionary entry and the data source types, as for every other listing.
		cacheQuery.generateName();
		cacheQueryRepresentation.setName(cacheQuery.getName());
		cacheQueryRepresentation.setDescription(cacheQuery.getDescription());
		cacheQueryRepresentation.setCertification(cacheQuery.getCertification());
		cacheQueryRepresentation.setLockedBy(cacheQuery.getLockedBy());
		cacheQueryRepresentation.setUpdatedBy(cacheQuery.getUpdatedBy());
		cacheQueryRepresentation.setUpdatedOn(cacheQuery.getUpdatedOn());
		cacheQueryRepresentation.setVersion(cacheQuery.getVersion());
		cacheQueryRepresentation.setQuery(cacheQuery.getQuery());
		
		if(cacheQuery.getDictionaryEntry() != null) {
			// The dictionary entry is converted back to its REST detail through
			// WorkflowConverter.fromEntity.
			cacheQueryRepresentation.setDictionaryEntryDetail(new WorkflowConverter(dictionaryDao, schemeFacade).fromEntity(cacheQuery.getDictionaryEntry()));
		}
		
		if(cacheQuery.getDataProviderTypes() != null && cacheQuery.getDataProviderTypes().size() > 0) {			
			// Collectors.toSet makes no ordering promise, so the ordering of the entity's provider
			// set is not carried into the response.
			cacheQueryRepresentation.setDataSourceTypes(
					cacheQuery.getDataProviderTypes().stream().map(this::convertToDataSourceType).collect(Collectors.toSet()));
		}
		
		return cacheQueryRepresentation;
	}
	
	// Returns null for a null provider type. Otherwise it copies the fields common to every
	// provider type and then adds SQL-only or script-only details depending on the runtime
	// subclass.
	private DataSourceType convertToDataSourceType(DataProviderType providerType) {
        if (providerType == null){
            return null;
        }
        
        DataSourceType dataSourceType = new DataSourceType();
        dataSourceType.setId(providerType.getId());
        dataSourceType.setUuid(providerType.getUuid());
        dataSourceType.setCertification(providerType.getCertification());
        dataSourceType.setProductType(providerType.getProductType());
        dataSourceType.setProductVersion(providerType.getProductVersion());
        dataSourceType.setVersion(new Version(providerType.getVersionObject()));
        dataSourceType.setDefaultDatabaseName(providerType.getDefaultDatabaseName());

        dataSourceType.setMethod(providerType.getMethod().name());

        dataSourceType.setDefaultIntervalInMinutes(providerType.getDefaultIntervalInMinutes());
        
        // "scriptType" is set only when the provider is a script type and has a timeout. A script
        // provider with a null timeout leaves the type as this method found it.
        if (providerType.getDefaultTimeoutInMinutes() != null && providerType instanceof ScriptDataProviderType) {
            dataSourceType.setDefaultTimeoutInMinutes(providerType.getDefaultTimeoutInMinutes());
            dataSourceType.setType("scriptType");
        }
        
        if (providerType.getDefaultPort() != null) {
            dataSourceType.setDefaultPort(providerType.getDefaultPort());
        }
        
        // SQL providers expose the driver's display name and its toString form, list their cache
        // queries as UUID pairs, and are marked "sqlType".
        if (providerType instanceof SqlDataProviderType) {
            SqlDataProviderType sqlDataProviderType = (SqlDataProviderType) providerType;
            if (sqlDataProviderType.getDriverType() != null) {
                dataSourceType.setDataSourceDriver(providerType.getDriverType().getDisplayName());
                dataSourceType.setDriverName(providerType.getDriverType().toString());
            }
            
            // pairs of cache query UUID and its dictionary entry UUID
            dataSourceType.setCashQueriesUuids(sqlDataProviderType.getCacheQueries().stream().map(p -> {
                return new KeyAndValuePair(p.getUuid(),p.getDictionaryEntry().getUuid());
            }).collect(Collectors.toList()));
            
            dataSourceType.setType("sqlType");
        }        
        
        // Providers without a scheme leave both the scheme name and the scheme detail unset.
        if (providerType.getScheme() != null) {
            dataSourceType.setScheme(providerType.getScheme().getName());
            dataSourceType.setSchemeDetail(new WorkflowConverter(dictionaryDao, schemeFacade).fromEntity(providerType.getScheme()));
        }
        
        // Script providers append their parameters to the existing parameter list and report
        // compatibility as "Yes" or "No"; every other provider type gets "NA". A null script
        // language maps to a null language.
        if (providerType instanceof ScriptDataProviderType) {
            ScriptDataProviderType scriptDataProviderType = ((ScriptDataProviderType) providerType);
            dataSourceType.getParameters().addAll(scriptDataProviderType.getParameters().stream().map(DataSourceTypeParameter::new).collect(Collectors.toList()));
            dataSourceType.setScript(scriptDataProviderType.getScript());
            dataSourceType.setPlatformCompatible(scriptDataProviderType.isCompatible() ? "Yes" : "No");
            dataSourceType.setLanguage(scriptDataProviderType.getScriptLanguage() != null ? ScriptLanguage.getReadableStringFromScriptLanguage(scriptDataProviderType.getScriptLanguage()) : null);
        } else {
        	dataSourceType.setPlatformCompatible("NA");
        }

        // The audit fields and instructions are copied for every provider type, whichever branch
        // ran above.
        dataSourceType.setUpdatedBy(providerType.getUpdatedBy());
        dataSourceType.setUpdatedOn(providerType.getUpdatedOn());
        dataSourceType.setInstructions(providerType.getInstructions());
        
        return dataSourceType;
    }
	
}
