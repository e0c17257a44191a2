/*
 * Exposes data source types over REST and converts between the wire model DataSourceType and the
 * stored DataProviderType in both directions. Reads go through dataProviderTypeDao and the private
 * convert method. Writes are checked here, turned into a DataProviderType by
 * DataSourceType.transformToDataProviderType, and handed to dataProviderTypeFacade. Lock, unlock,
 * remove, clone and export first resolve each UUID through the DAO and throw if it is missing, so
 * the facade gets only ids the DAO found. Create and edit share saveDataSourceType, which runs
 * common checks and then method-specific checks in a fixed order before saving.
 */
package com.soltevo.wfa.rs.datasource;

import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.model.DataProviderTypeParameter;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DriverType;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.datasource.model.DataSourceType;
import com.soltevo.wfa.rs.datasource.model.DataSourceTypeParameter;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.rs.workflow.detail.module.SchemeDetail;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.DataProviderTypeFacade;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * Every endpoint accepts and returns XML or JSON. Operations marked hidden = true are left out of
 * the generated Swagger listing, so only the two GET lookups are documented.
 */
@Api(value = "DataSourceTypeResource", tags = { "Designer:Data Source Types" },
    description = "Operations about the type of data provider e.g VMware vCenter_4.X, 5.0.X, 5.1, 5.5, OnCommand Unified Manager_6.1 etc.")
@Path("/data_source_types")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@IgnoreApiStats
public class DataSourceTypeResource {

    // Source of the full list and of every lookup by UUID. Each caller here treats a null from
    // getByUuid as not found.
    @EJB
    private DataProviderTypeDao dataProviderTypeDao;

    // Receives every write (save, save-as, lock, unlock, remove, export) and the clone, pre-check
    // and script-parameter calls. Apart from save and pre-check, it is addressed by numeric id
    // rather than by UUID.
    @EJB
    private DataProviderTypeFacade dataProviderTypeFacade;

    // Used only by the license check in the export endpoint.
    @EJB
    private WfaLicenseService wfaLicenseService;

    // dictionaryDao, schemeFacade and cacheQueryDao are never called directly in this class. All
    // three are passed to transformToDataProviderType whenever a request body becomes a
    // DataProviderType.
    @EJB
    private DictionaryDao dictionaryDao;

    @EJB
    private SchemeFacade schemeFacade;

    @EJB
    private CacheQueryDao cacheQueryDao;

    // Runs SessionUtil.injectDependencies on each new instance. Every endpoint below relies on the
    // @EJB fields being usable once construction finishes.
    public DataSourceTypeResource() {
        SessionUtil.injectDependencies(this);
    }

    @AddLinks
    @LinkResource(rel = "list", value = DataSourceType.class)
    @GET
    @ApiOperation(value = "Returns the list of data source types", response = DataSourceType.class)
    public List<DataSourceType> getAllDataSourceTypes(@ApiParam(value = "Flag to decide get all data or platform compatible data.") @QueryParam("ignoreCompatibility") boolean ignoreCompatibility) {
        // A missing query parameter binds to false for a primitive boolean, so the default
        // response is the filtered list. Passing true returns every stored type, compatible or
        // not.
        if (ignoreCompatibility) {
            return dataProviderTypeDao.getAll().stream().map(this::convert).collect(Collectors.toList());
        }
        return dataProviderTypeDao.getAll().stream().filter(DataProviderType::isCompatible).map(this::convert)
            .collect(Collectors.toList());
    }

    @AddLinks
    @LinkResource(rel = "data-source-type", value = DataSourceType.class, pathParameters = { "${uuid}" })
    @GET
    @Path("/{uuid}")
    @ApiOperation(value = "Returns the data source type of specific UUID", response = DataSourceType.class)
    public DataSourceType getDataSourceType(@ApiParam(value = "DataSourceType UUID") @PathParam("uuid") String uuid) {
        DataProviderType dataProviderType = dataProviderTypeDao.getByUuid(uuid);
        // An unknown UUID raises InvalidUUIDException on this read path. Edit, clone, lock, unlock
        // and remove raise NoObjectFoundException instead.
        if (dataProviderType == null) {
            throw new InvalidUUIDException("Data source type with uuid '" + uuid + "' was not found.");
        }
        return convert(dataProviderType);
    }

    @POST
    @AddLinks
    @LinkResource(value = DataSourceType.class, rel = "create_DST")
    @ApiOperation(value = "Create a new data source type", hidden = true)
    public Response createDataSourceType(
        @ApiParam(value = "Data source type data." + "<br><br>this API will add the new data source type.") DataSourceType dataSourceType) {
        // A null body is rejected before any field is read, so the checks below can safely
        // dereference dataSourceType.
        isDataSourceTypeNull(dataSourceType);
        // Create accepts only bodies without a UUID, while edit requires one.
        if (isNotEmpty(dataSourceType.getUuid())) {
            throw new InvalidInputException("UUID can not be specified when creating a new data source type.");
        }

        if (isEmpty(dataSourceType.getMethod())) {
            throw new InvalidRequestException("Method should not be null or empty.");
        }

        // Enum valueOf throws on unknown names instead of returning null
        try {
            // The parsed value is discarded, because only the exception matters. valueOf matches
            // the exact constant name, so a value that differs from a constant only in case is
            // rejected here.
            DataProviderMethod.valueOf(dataSourceType.getMethod());
        } catch (IllegalArgumentException e) {
            throw new InvalidRequestException("Method should be SCRIPT or SQL.");
        }

        // The response entity is the request body as received, not a record read back from the
        // DAO.
        saveDataSourceType(dataSourceType, null);
        return Response.status(Status.CREATED).entity(dataSourceType).build();

    }

    @PUT
    @AddLinks
    @Path("/{uuid}")
    @LinkResource(value = DataSourceType.class, rel = "edit_DST", pathParameters = {
        "${uuid}" })
    @ApiOperation(value = "Edit an existing data source type", hidden = true)
    public Response editDataSourceType(@PathParam("uuid") String uuid,
        @ApiParam(value = "Data source type data." + "<br><br>this API will edit an existing data source type.") DataSourceType dataSourceType,
        @ApiParam(value = "Data source type name, to saveAs existing data source type.") @QueryParam("saveAsName") String saveAsName) {
        // The body's UUID only has to be non-empty. The record that is looked up, and whose method
        // is enforced below, is the one named by the path UUID.
        isDataSourceTypeNull(dataSourceType);
        if (isEmpty(dataSourceType.getUuid())) {
            throw new InvalidInputException("UUID should be specified when editing an existing data source type.");
        }

        DataProviderType dataProviderTypeDb = dataProviderTypeDao.getByUuid(uuid);
        if (dataProviderTypeDb == null) {
            String msg = "Data source type data not found for uuid: " + uuid;
            throw new NoObjectFoundException(msg);
        }

        if (isEmpty(dataSourceType.getMethod())) {
            throw new InvalidRequestException("Method should not be null or empty.");
        }

        // The method cannot change on edit. The comparison ignores case, so a lower-case body
        // value passes when the stored method's string is the same letters in upper case.
        if (!(dataSourceType.getMethod()).equalsIgnoreCase(dataProviderTypeDb.getMethod().toString())) {
            throw new InvalidInputException("Method name is not editable");
        }
        // Overwrite the method with the stored spelling so the case-sensitive equals checks in
        // saveDataSourceType land in the SQL or SCRIPT branch. Without this step, a lower-case
        // method would skip both branches' checks.
        dataSourceType.setMethod(dataProviderTypeDb.getMethod().toString());

        saveDataSourceType(dataSourceType, saveAsName);
        // Edit also answers 201 Created and echoes the body, now carrying the normalised method.
        return Response.status(Status.CREATED).entity(dataSourceType).build();

    }

    @AddLinks
    @LinkResource(rel = "list", value = ImmediateParentInfo.class)
    @POST
    @Path("/immediate_parent_info")
    @ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class, hidden = true)
    public List<ImmediateParentInfo> getEntityPreCheckVersion(
        @ApiParam(value = "DataSourceType data." + "<br><br>this API will get Immediate parent info.") DataSourceType dataSourceType) {
        isDataSourceTypeNull(dataSourceType);
        // Version is checked here because this path skips saveDataSourceType's validation. No
        // other field is required before the transform.
        if (null == dataSourceType.getVersion()) {
            throw new InvalidRequestException("Version is required");
        }
        DataProviderType dataProviderType =
            new DataSourceType().transformToDataProviderType(dataSourceType, dictionaryDao, schemeFacade, cacheQueryDao);
        // If the body's UUID matches a stored record, that record's id is copied onto the
        // transformed entity, so the facade's pre-check sees the stored identity. An empty or
        // unknown UUID leaves the id as the transform produced it.
        if (isNotEmpty(dataProviderType.getUuid())) {
            DataProviderType dataProviderTypeDb = dataProviderTypeDao.getByUuid(dataProviderType.getUuid());
            if (dataProviderTypeDb != null) {
                dataProviderType.setId(dataProviderTypeDb.getId());
            }
        }

        // The facade returns its own domain ImmediateParentInfo type, and each element is wrapped
        // one-to-one in the REST ImmediateParentInfo. An empty list gives an empty response.
        List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos =
            dataProviderTypeFacade.saveEntityPreCheckVersion(dataProviderType);

        return immediateParentInfos.stream().map(immediateParentInfo -> new ImmediateParentInfo(immediateParentInfo))
            .collect(Collectors.toList());
    }

    @AddLinks
    @LinkResource(rel = "cloned_data", value = DataSourceType.class, pathParameters = { "${uuid}" })
    @GET
    @Path("/{uuid}/clone")
    @ApiOperation(value = "Returns data source type by uuid for clone", notes = "Response contains data source type.", response = DataSourceType.class, hidden = true)
    public DataSourceType getDataSourceTypeForClone(@ApiParam(value = "UUID of the entity") @PathParam("uuid") String uuid) {
        DataProviderType dataProviderType = dataProviderTypeDao.getByUuid(uuid);
        if (dataProviderType == null) {
            throw new NoObjectFoundException("Data source type data not found for UUID " + uuid);
        }
        // Cloning works on the numeric id. The cloned entity returned by the facade, not the
        // original, is converted and returned.
        return convert(dataProviderTypeFacade.cloneEntity(dataProviderType.getId()));
    }

    @AddLinks
    @POST
    @Path("/script_parameter")
    @ApiOperation(value = "Returns data source type parameters.", notes = "Response contains data source type parameters.", response = DataSourceType.class, hidden = true)
    public List<DataSourceTypeParameter> getScriptParameters(
        @ApiParam(value = "DataSourceType data." + "<br><br>this API will get Data source type parameters.") DataSourceType dataSourceType) {
        isDataSourceTypeNull(dataSourceType);
        // The body is transformed with no validation beyond the null check. Each returned
        // parameter is wrapped in a DataSourceTypeParameter, and the list follows the Set's
        // iteration order.
        Set<DataProviderTypeParameter> dataProviderTypeParameters = dataProviderTypeFacade.getScriptParameters(
            new DataSourceType().transformToDataProviderType(dataSourceType, dictionaryDao, schemeFacade, cacheQueryDao));

        return dataProviderTypeParameters.stream().map(DataSourceTypeParameter::new).collect(Collectors.toList());
    }

    // Shared null guard for request bodies. It returns nothing and signals only by throwing
    // InvalidRequestException.
    private void isDataSourceTypeNull(DataSourceType dataSourceType) {
        if (dataSourceType == null) {
            throw new InvalidRequestException("Data source type data should not be null.");
        }
    }

    // Checks run in order and the first failure wins: product type, version presence, version
    // format, scheme detail, then interval. Method-specific checks follow, then the body is
    // transformed and saved, and the facade's int result is returned. Precondition: getMethod() is
    // non-null, which both callers ensure before calling.
    private int saveDataSourceType(DataSourceType dataSourceType, String saveAsName) {
        if (isEmpty(dataSourceType.getProductType())) {
            throw new InvalidRequestException("Data source type name should not be empty or null.");
        } else if (null == dataSourceType.getVersion()) {
            throw new InvalidRequestException("Version is required");
        } else if (!RestUtils.validateVersion(dataSourceType.getVersion())) {
            throw new InvalidRequestException("Invalid version format. Version should be in the format nnn.nnn.nnn");
        } else if (dataSourceType.getSchemeDetail() == null) {
            throw new InvalidRequestException("Scheme detail should not be null.");
        } else if (dataSourceType.getDefaultIntervalInMinutes() < 0) {
            throw new InvalidRequestException("Default interval in minutes should be positive.");
        }

        // This is an exact, case-sensitive match against the enum's string form. A method matching
        // neither SQL nor SCRIPT gets no method-specific checks and goes straight to the
        // transform.
        if (dataSourceType.getMethod().equals(DataProviderMethod.SQL.toString())) {
            // As with the interval, a port of 0 is accepted and only negative ports fail.
            if (dataSourceType.getDefaultPort() < 0) {
                throw new InvalidRequestException("Default port no should be positive.");
            }

            if (isEmpty(dataSourceType.getDriverName())) {
                throw new InvalidInputException("Drivaer name should not be null");
            }

            try {
                // The driver name must equal a DriverType constant name exactly. The error message
                // names the four constants MSSQL, MYSQL, ORACLE and SYBASE.
                DriverType.valueOf(dataSourceType.getDriverName());
            } catch (IllegalArgumentException e) {
                throw new InvalidInputException("Driver name should be from " + DriverType.MSSQL + ", " + DriverType.MYSQL + ", "
                    + DriverType.ORACLE + " and " + DriverType.SYBASE);
            }
        } else if (dataSourceType.getMethod().equals(DataProviderMethod.SCRIPT.toString())) {
            if (isEmpty(dataSourceType.getLanguage())) {
                throw new InvalidRequestException("Script language should not be null or empty.");
            }
            // A null from getScriptLanguageFromString marks an unrecognised language string. Which
            // spellings are accepted is decided in that method.
            if (ScriptLanguage.getScriptLanguageFromString(dataSourceType.getLanguage()) == null) {
                throw new InvalidRequestException("Script language should be either PowerShell or Perl");
            }
            // Zero is accepted here too; only a negative timeout fails.
            if (dataSourceType.getDefaultTimeoutInMinutes() < 0) {
                throw new InvalidRequestException("Default timeout should be positive.");
            }
            if (StringUtils.isEmpty(dataSourceType.getScript())) {
                throw new InvalidRequestException("Script should not be null or empty.");
            }
        }

        // The transform runs only after every check has passed. transformToDataProviderType is
        // called on a fresh DataSourceType and reads the request body from its first argument.
        DataProviderType convertedDataSourceType =
            new DataSourceType().transformToDataProviderType(dataSourceType, dictionaryDao, schemeFacade, cacheQueryDao);

        int saveResult = 0;
        // A null or empty saveAsName saves the entity as given, and any other name goes to
        // saveEntityAs with that name. Create always passes null, so it always takes the first
        // branch.
        if (StringUtils.isEmpty(saveAsName)) {
            saveResult = dataProviderTypeFacade.saveEntity(convertedDataSourceType);
        } else {
            saveResult = dataProviderTypeFacade.saveEntityAs(convertedDataSourceType, saveAsName);
        }

        return saveResult;
    }

    @PUT
    @AddLinks
    @LinkResource(value = DataSourceType.class, rel = "lock_DST", pathParameters = { "${uuid}" })
    @Path("/{uuid}/lock")
    @ApiOperation(value = "Lock DataSourceType by uuid", hidden = true)
    public Response lockDataSourceType(@ApiParam("UUID of the DataSourceType") @PathParam("uuid") String uuid) {
        DataProviderType dataProviderType = dataProviderTypeDao.getByUuid(uuid);
        if (dataProviderType == null) {
            throw new NoObjectFoundException("Data source type does not exist.");
        }

        // This method forwards only the id and does no lock-ownership check of its own.
        dataProviderTypeFacade.lockEntity(dataProviderType.getId());

        return Response.status(Status.OK).build();
    }

    @PUT
    @AddLinks
    @LinkResource(value = DataSourceType.class, rel = "unlock_DST", pathParameters = { "${uuid}" })
    @Path("/{uuid}/unlock")
    @ApiOperation(value = "Unlock DataSourceType by uuid", hidden = true)
    public Response unlockDataSourceType(@ApiParam("UUID of the DataSourceType") @PathParam("uuid") String uuid) {
        DataProviderType dataProviderType = dataProviderTypeDao.getByUuid(uuid);
        if (dataProviderType == null) {
            throw new NoObjectFoundException("Data source type does not exist.");
        }

        // Mirrors lockDataSourceType, forwarding the resolved id to unlockEntity.
        dataProviderTypeFacade.unlockEntity(dataProviderType.getId());

        return Response.status(Status.OK).build();
    }

    @DELETE
    @AddLinks
    @LinkResource(value = DataSourceType.class, rel = "remove_DST", pathParameters = { "${uuid}" })
    @Path("/{uuid}")
    @ApiOperation(value = "Remove DataSourceType by uuid", hidden = true)
    public Response removeDataSourceType(@ApiParam("UUID of the DataSourceType") @PathParam("uuid") String uuid) {
        DataProviderType dataProviderType = dataProviderTypeDao.getByUuid(uuid);
        if (dataProviderType == null) {
            throw new NoObjectFoundException("Data source type does not exist.");
        }

        // removeEntities takes an array, so the single id is wrapped in a one-element array.
        int[] dataSourceTypeIds = { dataProviderType.getId() };
        dataProviderTypeFacade.removeEntities(dataSourceTypeIds);

        return Response.status(Status.OK).build();
    }

    @POST
    @AddLinks
    @Path("/export")
    @ApiOperation(value = "Export Data source type.", hidden = true)
    public Response exportDataSourceType(
        @ApiParam(value = "List of data source type uuid to export.") EntityExportRequest request,
        @ApiParam(value = "Name of the file") @QueryParam("fileName") String fileName) {
        if (request == null) {
            throw new InvalidRequestException("Data source type export request object should not be null.");
        }

        if (StringUtils.isEmpty(fileName)) {
            throw new InvalidRequestException("File name should not be null or empty.");
        }

        List<Integer> entityIds = new ArrayList<>();

        // Every UUID is resolved and checked before anything is exported. One unknown UUID or one
        // failed license check aborts the whole request with nothing exported. An empty list
        // reaches exportEntities with no ids.
        for (String uuid : request.getUuidList()) {
            DataProviderType dataProviderType = dataProviderTypeDao.getByUuid(uuid);
            if (dataProviderType == null) {
                throw new NoObjectFoundException("Data source type for uuid " + uuid + " is not found.");
            }

            // Types with the certification compared here are exported only when the license check
            // in RestUtils passes against wfaLicenseService. Types with any other certification
            // skip the check.
            if (dataProviderType.getCertification().equals(Certification.NETAPP)
                && !RestUtils.isNetAppLicensed(wfaLicenseService)) {
                throw new InvalidRequestException("Not a netapp license.");
            }
            entityIds.add(dataProviderType.getId());
        }

        // The facade returns the name of the produced file. The redirect URI is built from that
        // returned name, not from the requested fileName.
        String exportedFileName = dataProviderTypeFacade.exportEntities(entityIds, fileName);

        // Answers 303 See Other, pointing the client at a download path instead of returning file
        // content.
        return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
    }

    // Builds the wire model from a stored type. Common fields are copied for every type. Subclass
    // checks add timeout, script text, parameters, language and compatibility for
    // ScriptDataProviderType, and driver and cache query pairs for SqlDataProviderType. Fields
    // with no source keep DataSourceType's defaults.
    private DataSourceType convert(com.soltevo.wfa.datasource.model.DataProviderType providerType) {
        DataSourceType result = new DataSourceType();
        result.setId(providerType.getId());
        result.setUuid(providerType.getUuid());
        result.setCertification(providerType.getCertification());
        result.setProductType(providerType.getProductType());
        result.setProductVersion(providerType.getProductVersion());
        result.setVersion(new Version(providerType.getVersionObject()));
        result.setDefaultDatabaseName(providerType.getDefaultDatabaseName());
        result.setMethod(providerType.getMethod().name());
        result.setDefaultIntervalInMinutes(providerType.getDefaultIntervalInMinutes());
        // Timeout and script are copied only for script types whose timeout is non-null. A script
        // type with a null timeout therefore leaves the script text unset as well.
        if (providerType.getDefaultTimeoutInMinutes() != null) {
            if (providerType instanceof ScriptDataProviderType) {
                result.setDefaultTimeoutInMinutes(providerType.getDefaultTimeoutInMinutes());
                result.setScript(((ScriptDataProviderType) providerType).getScript());
            }
        }
        // A null port is skipped, leaving the wire model's default value.
        if (providerType.getDefaultPort() != null) {
            result.setDefaultPort(providerType.getDefaultPort());
        }
        if (providerType instanceof SqlDataProviderType) {
            SqlDataProviderType sqlDataProviderType = (SqlDataProviderType) providerType;
            if (sqlDataProviderType.getDriverType() != null) {
                result.setDataSourceDriver(sqlDataProviderType.getDriverType().getDisplayName());
                result.setDriverName(sqlDataProviderType.getDriverType().name());
            }
            // Each cache query becomes a pair of its own UUID and its dictionary entry's UUID, and
            // queries without a UUID are dropped. For example, three queries with one null UUID
            // give two pairs.
            if (sqlDataProviderType.getCacheQueries() != null) {
                result.setCashQueriesUuids(sqlDataProviderType.getCacheQueries().stream()
                    .filter(cacheQuery -> cacheQuery.getUuid() != null)
                    .map(cacheQuery -> new KeyAndValuePair(cacheQuery.getUuid(), cacheQuery.getDictionaryEntry().getUuid()))
                    .collect(Collectors.toList()));
            }
        }
        // The scheme name and the full scheme detail both come from the same scheme. Without a
        // scheme, both stay unset.
        if (providerType.getScheme() != null) {
            result.setScheme(providerType.getScheme().getName());
            result.setSchemeDetail(convertToUI(providerType.getScheme()));
        }
        if (providerType instanceof ScriptDataProviderType) {
            ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) providerType;
            // Parameters are appended to the list the result already holds rather than replacing
            // it.
            result.getParameters().addAll(scriptDataProviderType.getParameters().stream().map(DataSourceTypeParameter::new)
                .collect(Collectors.toList()));
            // Compatibility reads Yes or No for script types and NA for every other type, so SQL
            // types never show Yes or No.
            result.setPlatformCompatible(scriptDataProviderType.isCompatible() ? "Yes" : "No");
            // A null script language stays null rather than being translated to a readable name.
            result.setLanguage(scriptDataProviderType.getScriptLanguage() != null
                ? ScriptLanguage.getReadableStringFromScriptLanguage(scriptDataProviderType.getScriptLanguage())
                : null);
        } else {
            result.setPlatformCompatible("NA");
        }
        // Audit and lock fields are copied for every type, whatever its method.
        result.setUpdatedBy(providerType.getUpdatedBy());
        result.setUpdatedOn(providerType.getUpdatedOn());
        result.setLockedBy(providerType.getLockedBy());
        result.setInstructions(providerType.getInstructions());

        return result;
    }

    // Returns null for a null scheme, although convert calls this only with a non-null one.
    // Otherwise it copies the descriptive fields and wraps the scheme's version object in a REST
    // Version.
    public SchemeDetail convertToUI(Scheme schemeEntity) {
        if (schemeEntity == null) {
            return null;
        }
        SchemeDetail schemeDetail = new SchemeDetail();
        schemeDetail.setCertification(schemeEntity.getCertification());
        schemeDetail.setDescription(schemeEntity.getDescription());
        schemeDetail.setName(schemeEntity.getName());
        schemeDetail.setPrettyName(schemeEntity.getPrettyName());
        schemeDetail.setSchemeType(schemeEntity.getSchemeType());
        schemeDetail.setUuidScheme(schemeEntity.getUuid());
        schemeDetail.setVersion(new Version(schemeEntity.getVersionObject()));

        return schemeDetail;
    }
}
