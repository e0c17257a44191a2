/*
 * Exposes WFA data sources over REST under /data_sources: listing, creating, editing and removing
 * them, and starting and inspecting their acquisition jobs. Request bodies arrive as the REST
 * DataSource model, are merged with any stored record into a DataSourceInfo, saved through
 * DataSourceInfoDao and then scheduled for recurring acquisition through CacheJobsFacade. Reads go
 * the other way, and the private convert methods turn stored records and provider types into REST
 * models. Job endpoints pair a JobExecution from JobsDao with its CacheJob configuration and fold
 * both into an AcquisitionJobStatus, checking that the job belongs to the data source and scheme
 * named in the path. Lookups that find nothing, or find an object that does not match, throw
 * InvalidUUIDException with a not-found message.
 */
package com.soltevo.wfa.rs.datasource;

import com.soltevo.wfa.cache.job.CacheJob;
import com.soltevo.wfa.cache.job.CacheJobDao;
import com.soltevo.wfa.cache.job.CacheJobsFacade;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.DateUtils;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DriverType;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.rs.datasource.model.AcquisitionJob;
import com.soltevo.wfa.rs.datasource.model.AcquisitionJobStatus;
import com.soltevo.wfa.rs.datasource.model.DataSource;
import com.soltevo.wfa.rs.datasource.model.DataSourceParameter;
import com.soltevo.wfa.rs.datasource.model.DataSourceRepresentation;
import com.soltevo.wfa.rs.datasource.model.DataSourceType;
import com.soltevo.wfa.rs.datasource.model.DataSourceTypeParameter;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.ExecutionFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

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
import org.apache.commons.lang.math.IntRange;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

@Api(value = "DataSourceResource", tags = "Execution:Data Sources",
        description = "Operations about data sources managed by WFA")
@Path("/data_sources")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class DataSourceResource {

    // The seven @EJB collaborators are shared by every endpoint: the DAOs read and write data
    // sources, provider types, schemes and job executions, while the facades start, schedule,
    // remove and report on acquisitions.
    @EJB
    private DataSourceInfoDao dataSourceInfoDao;
    @EJB
    private DataProviderTypeDao dataProviderTypeDao;
    @EJB
    private CacheJobsFacade cacheJobsFacade;
    @EJB
    private JobsDao jobsDao;
    @EJB
    private SchemeDao schemeDao;
    @EJB
    private ExecutionFacade executionFacade;
    @EJB
    private CacheJobDao cacheJobDao;

    // Endpoints rely on the @EJB fields, so the constructor passes the new instance to
    // SessionUtil.injectDependencies before any method can run.
    public DataSourceResource() {
        SessionUtil.injectDependencies(this);
    }

    @AddLinks
    @LinkResource(rel = "list", value = DataSource.class )
    @GET
    @ApiOperation(value = "Returns the list of data sources", response = DataSource.class)
    public List<DataSource> getAllDataSources() {
        // A null type UUID makes getDataSourcesByType skip the type lookup and return every stored
        // data source.
        return getDataSourcesByType(null);
    }

    @AddLinks
    @LinkResource(rel = "list", value = KeyAndValuePair.class)
    @GET
    @Path("/key_values")
    @ApiOperation(value = "Returns the list of data sources", response = KeyAndValuePair.class, hidden = true)
    @IgnoreApiStats
    public List<DataSourceRepresentation> getAllDataSourcesFromFacade() {
        // Each map from the facade is one data source's acquisition configuration, and a null list
        // from the facade is returned as null rather than as an empty list.
        List<Map<String, String>> dataSourcesFromFacade = cacheJobsFacade.getAcquisitionConfiguration();
        if (dataSourcesFromFacade == null) {
            return null;
        }
        // Every map becomes one DataSourceRepresentation holding one KeyAndValuePair per map
        // entry, so a map with three entries gives three pairs, in the map's iteration order.
        List<DataSourceRepresentation> dataSourceRepresentations = dataSourcesFromFacade.stream()
                .map(dataSource -> new DataSourceRepresentation(
                        dataSource.entrySet().stream()
                        .map(dataSourceMap ->
                                new KeyAndValuePair(dataSourceMap.getKey(), dataSourceMap.getValue()))
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());
        return dataSourceRepresentations;
    }

    @AddLinks
    @LinkResource(rel = "remove-data-source", value = DataSource.class, pathParameters = "${name}")
    @DELETE
    @Path("/{name}")
    @ApiOperation("Removes the data source specified by name")
    public void removeDataSource(@ApiParam("Name of the data source to be removed") @PathParam("name") String dataSourceName) {
        // The name must resolve to a stored data source, or the call fails before anything is
        // removed.
        DataSourceInfo dataSource = Optional.ofNullable(dataSourceInfoDao.getDataSource(dataSourceName))
                .orElseThrow(() -> new InvalidUUIDException("Data source with name '" + dataSourceName + "' was not found."));
        // removeDataSourceInfos takes an array of ids, so the single id is wrapped in a
        // one-element array.
        int[] dataSourceIds = {dataSource.getId()};
        executionFacade.removeDataSourceInfos(dataSourceIds);
    }

    @AddLinks
    @LinkResource(rel = "remove-all_data-source", value = DataSource.class)
    @DELETE
    @RolesAllowed("admin")
    @ApiOperation(value = "Removes all the data sources and credentials.", notes = "Only admin is allowed do this operation", hidden = true)
    @IgnoreApiStats
    public void removeAllDataSourcesAndCredentials() {
        // Restricted to the admin role by @RolesAllowed; the facade call covers data sources,
        // schemes and credentials together.
        executionFacade.removeAllDataSourcesSchemesAndCredentials();
    }

    @AddLinks
    @LinkResource(rel = "data-sources", value = DataSourceType.class, pathParameters = "${uuid}")
    @GET
    @Path("/type/{uuid}")
    @ApiOperation(value = "Returns the list of data sources specified by data source type", response = DataSource.class)
    public List<DataSource> getDataSourcesByType(@ApiParam("DataSourceType UUID") @PathParam("uuid") String dataSourceTypeUuid) {
        List<DataSourceInfo> dataSourcesFromDb;
        // Null means the caller wants every data source, which is how getAllDataSources reuses
        // this method; a non-null UUID must name an existing provider type or the request fails.
        if (dataSourceTypeUuid != null) {
            DataProviderType dataProviderType = Optional.ofNullable(dataProviderTypeDao.getByUuid(dataSourceTypeUuid))
                    .orElseThrow(() -> new InvalidUUIDException("Data source type with uuid '" + dataSourceTypeUuid + "' does not exist."));
            dataSourcesFromDb = dataSourceInfoDao.getDataSourcesByProviderType(dataProviderType);
        } else {
            dataSourcesFromDb = dataSourceInfoDao.getAllDataSources();
        }
        // Each stored record is mapped through convert, so the returned list never contains
        // passwords.
        return dataSourcesFromDb.stream()
                .map(this::convert)
                .collect(Collectors.toList());
    }

    @AddLinks
    @LinkResource(rel = "self", value = DataSource.class, pathParameters = {"${name}", "${schema}"})
    @GET
    @Path("/{name}/{schema}")
    @ApiOperation("Returns the data source specified by name and schema")
    public DataSource getDataSource(@ApiParam("Name of the data source to be returned") @PathParam("name") String dataSourceName,
                                    @ApiParam("Name of the schema of the data source to be returned") @PathParam("schema") String schema) {
        // A data source is returned only when its provider type's scheme has exactly the requested
        // name; a missing source and a scheme mismatch give the same not-found error.
        DataSourceInfo dataSourceInfo = Optional.ofNullable(dataSourceInfoDao.getDataSource(dataSourceName))
                .filter(dataSource -> dataSource.getDataProviderType().getScheme().getName().equals(schema))
                .orElseThrow(() -> new InvalidUUIDException("Data source with name '" + dataSourceName + "' was not found or does not support the schema '" + schema + "'."));
        return convert(dataSourceInfo);
    }

    @AddLinks
    @LinkResource(rel = "acquire", value = DataSource.class, pathParameters = {"${name}", "${schema}"})
    @POST
    @Path("/{name}/{schema}/jobs")
    @ApiOperation(value = "Starts the data source acquisition specified by name and schema",
            notes = "Returns AcquisitionJob details of the job started to acquire")
    public AcquisitionJob acquire(@ApiParam("Name of the data source to be acquired") @PathParam("name") String dataSourceName,
                                  @ApiParam("Name of the schema of the data source") @PathParam("schema") String schema) {
        // The schema is looked up first, so an unknown schema fails before the data source is even
        // read.
        Scheme schemeFromDao = Optional.ofNullable(schemeDao.getByName(schema))
                .orElseThrow(() -> new InvalidUUIDException("Schema '" + schema + "' was not found."));
        // The data source must also belong to that schema, checked by comparing the name of its
        // provider type's scheme with the path value.
        DataSourceInfo dataSourceInfo = Optional.ofNullable(dataSourceInfoDao.getDataSource(dataSourceName))
                .filter(dataSource -> dataSource.getDataProviderType().getScheme().getName().equals(schema))
                .orElseThrow(() -> new InvalidUUIDException("Data source with name '" + dataSourceName + "' was not found."));
        // acquireNow returns the id of the started job, which is then read back so the response
        // carries the current status rather than a bare id.
        int jobId = cacheJobsFacade.acquireNow(dataSourceInfo, schemeFromDao);
        return getAcquisitionJob(dataSourceName, schema, jobId);
    }

    @AddLinks
    @LinkResource(rel = "acquire-data-source-by-name", value = DataSource.class, pathParameters = {"${name}"})
    @POST
    @Path("/{name}/jobs")
    @ApiOperation(value = "Starts the data source acquisition specified by name",
            notes = "Returns AcquisitionJob details of the job started to acquire")
    public AcquisitionJob acquire(@ApiParam("Name of the data source to be acquired") @PathParam("name") String dataSourceName) {
        DataSourceInfo dataSourceInfo = Optional.ofNullable(dataSourceInfoDao.getDataSource(dataSourceName))
                .orElseThrow(() -> new InvalidUUIDException("Data source with name '" + dataSourceName + "' was not found."));
        // Without a schema in the path, the acquisition runs against the scheme of the data
        // source's own provider type, and that scheme's name is passed on to the job lookup.
        int jobId = cacheJobsFacade.acquireNow(dataSourceInfo, dataSourceInfo.getDataProviderType().getScheme());
        return getAcquisitionJob(dataSourceName, dataSourceInfo.getDataProviderType().getScheme().getName(), jobId);
    }

    @AddLinks
    @LinkResource( value = AcquisitionJob.class, pathParameters = {"${dataSource.name}", "${dataSource.schema}", "${jobId}"},
            constraint = "${jobId != null}")
    @GET
    @Path("/{name}/{schema}/jobs/{job_id}")
    @ApiOperation(value = "Returns the acquisition job details specified by name, schema and job id")
    public AcquisitionJob getAcquisitionJob(@ApiParam("Name of the data source whose acquisition job details are required") @PathParam("name") String dataSourceName,
                                            @ApiParam("Name of the schema of the data source") @PathParam("schema") String schema,
                                            @ApiParam("Acquisition job id") @PathParam("job_id") Integer jobId) {
        // The data source is resolved through getDataSource, so the path's name and schema must
        // match before any job is read.
        AcquisitionJob result = new AcquisitionJob();
        DataSource dataSource = getDataSource(dataSourceName, schema);
        result.setDataSource(dataSource);
        // The execution must exist and be configured by a CacheJob; any other kind of job is
        // treated as not found.
        JobExecution jobExecution = Optional.ofNullable(jobsDao.getJobExecutionById(jobId))
                .filter(jobE -> jobE.getJobConfiguration() instanceof CacheJob)
                .orElseThrow(() -> new InvalidUUIDException("Acquisition job with id '" + jobId + "' was not found."));
        // The CacheJob must point at the same schema and data source name as the path, so a valid
        // job id asked for under another data source gives the same not-found error.
        CacheJob cacheJob = Optional.ofNullable((CacheJob) jobExecution.getJobConfiguration())
                .filter(job -> job.getScheme().getName().equals(schema))
                .filter(job -> job.getDataSource().getName().equals(dataSourceName))
                .orElseThrow(() -> new InvalidUUIDException("Acquisition job with id '" + jobId + "' was not found."));
        result.setJobStatus(getJobStatus(jobExecution, cacheJob));
        // jobId is the boxed path value and is dereferenced here, so it must not be null by this
        // point.
        result.setJobId(jobId.toString());
        return result;
    }

    @AddLinks
    @LinkResource(rel = "acquisition-job-by-name", value = AcquisitionJob.class, pathParameters = {"${dataSource.name}", "${jobId}"},
            constraint = "${jobId != null}")
    @GET
    @Path("/{name}/jobs/{job_id}")
    @ApiOperation(value = "Returns the acquisition job details specified by name and job id")
    public AcquisitionJob getAcquisitionJob(@ApiParam("Name of the data source whose acquisition job details are required") @PathParam("name") String dataSourceName,
                                            @ApiParam("Acquisition job id") @PathParam("job_id") Integer jobId) {
        AcquisitionJob result = new AcquisitionJob();
        // Unlike the schema-qualified overload, this one reads the stored record directly and
        // takes the expected scheme from the record's provider type.
        DataSourceInfo dataSourceInfo = Optional.ofNullable(dataSourceInfoDao.getDataSource(dataSourceName))
                .orElseThrow(() -> new InvalidUUIDException("Data source '" + dataSourceName + "' was not found."));
        result.setDataSource(convert(dataSourceInfo));
        JobExecution jobExecution = Optional.ofNullable(jobsDao.getJobExecutionById(jobId))
                .filter(je -> je.getJobConfiguration() instanceof CacheJob)
                .orElseThrow(() -> new InvalidUUIDException("Acquisition job with id '" + jobId + "' was not found."));
        // The job's scheme name is compared with the scheme of the data source's provider type,
        // standing in for the schema that the other overload takes from the path.
        CacheJob cacheJob = Optional.ofNullable((CacheJob) jobExecution.getJobConfiguration())
                .filter(job -> job.getScheme().getName().equals(dataSourceInfo.getDataProviderType().getScheme().getName()))
                .filter(job -> job.getDataSource().getName().equals(dataSourceName))
                .orElseThrow(() -> new InvalidUUIDException("Acquisition job with id '" + jobId + "' was not found."));
        result.setJobStatus(getJobStatus(jobExecution, cacheJob));
        result.setJobId(jobId.toString());
        return result;
    }

    @AddLinks
    @LinkResource(rel = "add-data-source", value = DataSourceType.class, pathParameters = "${uuid}")
    @Path("/type/{uuid}")
    @POST
    @ApiOperation(value = "Creates a new data source",
            notes = "Returns the data source resource that was added",
            response = DataSource.class)
    public Response createDataSource(@ApiParam("Data source instance to be created.<br><br>Mandatory fields are: ip, name, userName, password, port and interval")
                                     DataSource dataSourceApi,

                                     @ApiParam("Data source type UUID")
                                     @PathParam("uuid") String dataSourceTypeUuid,

                                     @ApiParam("For resetting the scheme (true or false) by default it is false")
                                     @QueryParam("reset") boolean resetScheme) {
        // Checks run in a fixed order: the type UUID must be non-empty, it must resolve to a
        // provider type, and only then is the body validated, so a bad UUID is reported before bad
        // fields.
        if (StringUtils.isEmpty(dataSourceTypeUuid)) {
            throw new InvalidUUIDException("Data source type uuid is empty");
        }
        DataProviderType dataProvider = dataProviderTypeDao.getByUuid(dataSourceTypeUuid);
        if (dataProvider == null) {
            throw new NoObjectFoundException("Data source type with uuid: " + dataSourceTypeUuid + " wasn't found");
        }
        validateDataSource(dataSourceApi);
        // No previous record is passed, so every field comes from the request as given, with the
        // blanks already rejected by validateDataSource.
        DataSourceInfo dataSourceInfo = convert2InternalModel(dataSourceApi, dataProvider, null);
        int dataSourceId = dataSourceInfoDao.addDataSource(dataSourceInfo);
        // The record is read back by the id addDataSource returned, so scheduling and the response
        // use the stored state with its id.
        dataSourceInfo = dataSourceInfoDao.getDataSourceInfoById(dataSourceId);

        Scheme scheme = dataProvider.getScheme();
        // The reset flag is set on the provider type's scheme before scheduling, so the scheduling
        // call receives the scheme already marked.
        if (resetScheme) {
            scheme.setToBeReset(true);
        }
        // The interval comes from the request, which validateDataSource has limited to 0 through
        // 1440.
        cacheJobsFacade.scheduleRecurringAcquisition(dataSourceInfo, scheme, dataSourceApi.getInterval());

        return Response.status(Response.Status.OK).entity(convert(dataSourceInfo)).build();
    }

    @AddLinks
    @LinkResource(rel = "edit-data-source", value = DataSource.class, pathParameters = "${name}")
    @PUT
    @Path("/{name}")
    @ApiOperation(value = "Edits an existing data source",
            notes = "Returns the updated data source resource",
            response = DataSource.class)

    public Response editDataSource(@ApiParam("Data source object with the modifications") DataSource dataSource,
                                   @ApiParam("Name of the data source to be edited") @PathParam("name") String dataSourceName) {
        // Editing uses merge semantics: the body is not validated, and fields left null, zero or
        // negative fall back to the stored values as convert2InternalModel describes.
        DataSourceInfo dataSourceInfo = Optional.ofNullable(dataSourceInfoDao.getDataSource(dataSourceName))
                .orElseThrow(() -> new InvalidUUIDException("Data source '" + dataSourceName + "' was not found"));
        DataSourceInfo dataSourceInfoToSet = convert2InternalModel(dataSource, dataSourceInfo.getDataProviderType(), dataSourceInfo);
        // The merged object is built fresh, so the stored id is copied onto it to make
        // addDataSource receive the existing record's id.
        dataSourceInfoToSet.setId(dataSourceInfo.getId());

        dataSourceInfoDao.addDataSource(dataSourceInfoToSet);
        Scheme scheme = dataSourceInfoToSet.getDataProviderType().getScheme();

        // Rescheduling uses the merged interval, so a body without an interval keeps the old
        // schedule length.
        cacheJobsFacade.scheduleRecurringAcquisition(dataSourceInfoToSet, scheme, dataSourceInfoToSet.getIntervalInMinutes());

        // The response is converted from the merged object rather than re-read from the DAO.
        return Response.status(Response.Status.OK).entity(convert(dataSourceInfoToSet)).build();
    }

    @AddLinks
    @LinkResource(rel = "last_acquisition_jobs_by_type", value = DataSource.class, pathParameters = "${typeUuid}")
    @GET
    @Path("/type/{uuid}/jobs")
    @ApiOperation(value = "Returns the list of all acquisition jobs of a given data source type", response = AcquisitionJob.class)
    public List<AcquisitionJob> getAcquisitionJobsByDataSourceType(@ApiParam("UUID of the data source type whose acquisition jobs are required")
                                                                       @PathParam("uuid") String dataSourceTypeUuid) {
        List<AcquisitionJob> result = new ArrayList<>();

        // The type UUID is validated through getDataSourcesByType, which throws if the type does
        // not exist.
        List<DataSource> dataSourcesRestOfType = getDataSourcesByType(dataSourceTypeUuid);
        // Facade configurations are indexed once by name and scheme, so each data source below is
        // matched with a map lookup instead of a scan.
        Map<DataSourceKey, Map<String, String>> dataSourcesFromFacade = getDataSourcesFromFacadeByKey();

        for (DataSource dataSourceRestModel : dataSourcesRestOfType) {
            Map<String, String> dataSourceData = dataSourcesFromFacade.get(new DataSourceKey(dataSourceRestModel.getName(), dataSourceRestModel.getSchema()));
            // The configuration's last_job_execution_id entry holds the most recent execution id
            // as a string, and it may be null when there is none.
            String lastDataSourceJobExecutionId = dataSourceData.get("last_job_execution_id");
            AcquisitionJob acquisitionJob = getAcquisitionJobByDataSourceName(dataSourceRestModel, lastDataSourceJobExecutionId);
            result.add(acquisitionJob);
        }

        return result;
    }

    @AddLinks
    @LinkResource(AcquisitionJob.class)
    @GET
    @Path("/jobs/{data_source_id}/{scheme_id}")
    @ApiOperation(value = "Returns the list of acquisition job details specified by id and scheme id", hidden = true)
    @IgnoreApiStats
    public List<AcquisitionJob> getAcquisitionJob(@ApiParam("Id of the data source whose acquisition job details are required") @PathParam("data_source_id") int dataSourceId,
                                                  @ApiParam("Id of the scheme of the data source") @PathParam("scheme_id") int schemeId,
                                                  @ApiParam("Result Limit.") @QueryParam("resultLimit") int resultLimit) {
        // The REST model is built once and shared by every job in the returned list.
        DataSource dataSource = convert(dataSourceInfoDao.getDataSourceInfoById(dataSourceId));
        // An absent resultLimit query parameter reaches this call as 0, the JAX-RS default for a
        // primitive int.
        List<JobExecution> jobExecutions = cacheJobsFacade.getAcquisitionHistory(dataSourceId, schemeId, resultLimit);
        // Each execution's CacheJob must match both ids, and one mismatch throws and fails the
        // whole list.
        List<AcquisitionJob> acquisitionJobs = jobExecutions.stream().
                map(jobExecution -> new AcquisitionJob(String.valueOf(jobExecution.getId()), getJobStatus(jobExecution, getCacheJob(jobExecution, dataSourceId, schemeId)), dataSource)).
                collect(Collectors.toList());

        return acquisitionJobs;
    }

    @POST
    @Path("/{name}/wait_for_acqusition")
    @ApiOperation(value = "Wait for first acquisition complete", hidden = true)
    @IgnoreApiStats
    public Response waitForFirstAcquisitionToComplete(@ApiParam("Name of the data source") @PathParam("name") String name) {
        // The name must resolve to a stored data source before waiting starts.
        DataSourceInfo dataSourceInfo = dataSourceInfoDao.getDataSource(name);
        if (dataSourceInfo == null) {
            throw new InvalidUUIDException("Data source with name '" + name + "' was not found.");
        }
        try {
            // Any exception from the wait, whatever its cause, becomes a 404 response carrying the
            // exception's message instead of propagating.
            executionFacade.waitForFirstAcquisitionToComplete(dataSourceInfo.getId(), 900);
            return Response.status(Response.Status.OK).build();
        } catch(Exception e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
    }

    // The same match as the path-based lookups, but by numeric data source and scheme ids instead
    // of by names.
    private CacheJob getCacheJob(JobExecution jobExecution, int dataSourceId,  int schemeId) {
        CacheJob cacheJob = Optional.ofNullable((CacheJob) jobExecution.getJobConfiguration())
                .filter(job -> job.getScheme().getId() == schemeId)
                .filter(job -> job.getDataSource().getId() == dataSourceId)
                .orElseThrow(() -> new InvalidUUIDException("Acquisition job was not found."));
        return cacheJob;
    }

    // Builds one entry for getAcquisitionJobsByDataSourceType. The job id is copied as given, so
    // it may be null when no execution has been recorded.
    private AcquisitionJob getAcquisitionJobByDataSourceName(DataSource dataSource, String lastDataSourceJobExecutionId) {
        AcquisitionJob acquisitionJob = new AcquisitionJob();
        acquisitionJob.setDataSource(dataSource);
        acquisitionJob.setJobId(lastDataSourceJobExecutionId);

        // The stored record is read again by name only to get its id for the CacheJob lookup.
        DataSourceInfo dataSourceInfo = dataSourceInfoDao.getDataSource(dataSource.getName());
        CacheJob cacheJob = cacheJobDao.getCacheJobByDataSourceId(dataSourceInfo.getId());

        JobExecution jobExecution = null;
        // With no execution id, jobExecution stays null and getJobStatus fills in only the
        // schedule type; a non-numeric id makes parseInt throw NumberFormatException.
        if (lastDataSourceJobExecutionId != null) {
            jobExecution = jobsDao.getJobExecutionById(Integer.parseInt(lastDataSourceJobExecutionId));
        }

        AcquisitionJobStatus acquisitionJobStatus = getJobStatus(jobExecution, cacheJob);
        acquisitionJob.setJobStatus(acquisitionJobStatus);
        return acquisitionJob;
    }

    // Enforced only when creating. Name, ip, user name and password must contain a non-whitespace
    // character, so "  " is rejected like null.
    private void validateDataSource(DataSource dataSource) {
        if (StringUtils.isBlank(dataSource.getIp())) {
            throw new InvalidInputException("Data source Ip was not provided");
        }
        if (StringUtils.isBlank(dataSource.getName())) {
            throw new InvalidInputException("Data source name was not provided");
        }
        if (StringUtils.isBlank(dataSource.getUserName())) {
            throw new InvalidInputException("User name was not provided");
        }
        if (StringUtils.isBlank(dataSource.getPassword())) {
            throw new InvalidInputException("Password was not provided");
        }
        // Both range bounds are inclusive, so port 1 and 65535 pass while 0 and 65536 fail.
        IntRange portRange = new IntRange(1, 65535);
        if (!portRange.containsInteger(dataSource.getPort())) {
            throw new InvalidInputException("Data source port: " + dataSource.getPort() + " is not valid");
        }
        // An interval of 0 passes, and so does 1440, the number of minutes in a day, while 1441 or
        // -1 is rejected.
        IntRange intervalRange = new IntRange(0, 1440);
        if (!intervalRange.containsInteger(dataSource.getInterval())) {
            throw new InvalidInputException("Data source interval: " + dataSource.getInterval() + " is not valid");
        }
    }

    // Builds a new DataSourceInfo from the request. When oldDataSourceInfo is given, a null ip,
    // user name, password, database name or name, a port of 0 or a negative interval means keep
    // the stored value. For example, an edit body with port 0 over a stored port of 5432 yields
    // 5432. With no old record those fields are copied from the request as they are.
    private DataSourceInfo convert2InternalModel(DataSource dataSource, DataProviderType dataProviderType,
                                                 DataSourceInfo oldDataSourceInfo) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo();

        ConnectionDetails connectionDetails = new ConnectionDetails();

        Optional<DataSourceInfo> oldDataSourceInfoNullable = Optional.ofNullable(oldDataSourceInfo);

        if(dataSource.getIp() == null && oldDataSourceInfoNullable.isPresent()) {
            connectionDetails.setIp(oldDataSourceInfo.getConnectionDetails().getIp());
        } else {
            connectionDetails.setIp(dataSource.getIp());
        }

        if(dataSource.getPort() == 0 && oldDataSourceInfoNullable.isPresent()) {
            connectionDetails.setPort(oldDataSourceInfo.getConnectionDetails().getPort());
        } else {
            connectionDetails.setPort(dataSource.getPort());
        }

        // A negative interval with no old record leaves the interval unset; zero or more is always
        // taken from the request.
        if(dataSource.getInterval() < 0) {
            if (oldDataSourceInfoNullable.isPresent())
                dataSourceInfo.setIntervalInMinutes(oldDataSourceInfo.getIntervalInMinutes());
        } else {
            dataSourceInfo.setIntervalInMinutes(dataSource.getInterval());
        }

        // A timeout of zero or less is not taken from the old record: the provider type's default
        // is used, and only when that default exists and an old record is present. Otherwise the
        // timeout stays unset.
        if (dataSource.getTimeout() <= 0) {
            if (dataProviderType.getDefaultTimeoutInMinutes() != null && oldDataSourceInfoNullable.isPresent())
                connectionDetails.setTimeoutInMinutes(dataProviderType.getDefaultTimeoutInMinutes());
        } else {
            connectionDetails.setTimeoutInMinutes(dataSource.getTimeout());
        }

        if(dataSource.getUserName() != null) {
            connectionDetails.setUserName(dataSource.getUserName());
        } else {
            if (oldDataSourceInfoNullable.isPresent())
                connectionDetails.setUserName(oldDataSourceInfo.getConnectionDetails().getUserName());
        }

        if(dataSource.getPassword() != null) {
            connectionDetails.setPassword(dataSource.getPassword());
        } else {
            if (oldDataSourceInfoNullable.isPresent())
                connectionDetails.setPassword(oldDataSourceInfo.getConnectionDetails().getPassword());
        }

        if(dataSource.getDatabaseName() != null) {
            connectionDetails.setDatabaseName(dataSource.getDatabaseName());
        } else {
            if (oldDataSourceInfoNullable.isPresent())
                connectionDetails.setDatabaseName(oldDataSourceInfo.getConnectionDetails().getDatabaseName());
        }

        dataSourceInfo.setDataProviderType(dataProviderType);

        // A null name is replaced only when editing, so a rename is possible by sending a new
        // name.
        if (dataSource.getName() == null && oldDataSourceInfo != null) {
            dataSourceInfo.setName(oldDataSourceInfo.getName());
        } else {
            dataSourceInfo.setName(dataSource.getName());
        }

        dataSourceInfo.setConnectionDetails(connectionDetails);

        // Parameters apply only to script provider types; other types end with an empty parameter
        // list.
        if (dataProviderType instanceof ScriptDataProviderType) {
            ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) dataProviderType;
            // A non-empty request list replaces the stored parameters entirely, and entries whose
            // names the type does not define are dropped. For example, sending "a" and "zzz" when
            // the type defines only "a" keeps just "a".
            if (!dataSource.getParameters().isEmpty()) {
                dataSourceInfo.getParameters().addAll(dataSource.getParameters().stream().filter(restParameter -> scriptDataProviderType.getDataProviderTypeParameterByName(restParameter.getParameterName()) != null)
                        .map(restParameter -> {
                            com.soltevo.wfa.datasource.model.DataSourceParameter dataSourceParameter = new com.soltevo.wfa.datasource.model.DataSourceParameter(scriptDataProviderType.getDataProviderTypeParameterByName(restParameter.getParameterName()), restParameter.getValue());
                            // The request's parameter id is carried over so that a matching stored
                            // parameter keeps its id.
                            dataSourceParameter.setId(restParameter.getId());
                            return dataSourceParameter;
                        }).collect(Collectors.toList()));
            } else {
                // An empty request list keeps the stored parameters, but only those whose names
                // the provider type still defines.
                if (oldDataSourceInfo != null && !oldDataSourceInfo.getParameters().isEmpty()) {
                    dataSourceInfo.getParameters().addAll(oldDataSourceInfo.getParameters().stream()
                                    .filter(oldParameter -> scriptDataProviderType.getDataProviderTypeParameterByName(oldParameter.getDataProviderTypeParameter().getName()) != null)
                                    .map(oldParameter -> {
                                         com.soltevo.wfa.datasource.model.DataSourceParameter dataSourceParameter = new com.soltevo.wfa.datasource.model.DataSourceParameter(oldParameter.getDataProviderTypeParameter(), oldParameter.getValue());
                                         dataSourceParameter.setId(oldParameter.getId());
                                         return dataSourceParameter;
                                     }).collect(Collectors.toList()));
                }
            }
        }

        return dataSourceInfo;
    }

    // Maps a stored record to the REST model. The password is never copied, so responses do not
    // carry credentials.
    private DataSource convert(DataSourceInfo dataSourceInfoDb) {
        DataSource dataSource = new DataSource();
        dataSource.setName(dataSourceInfoDb.getName());
        dataSource.setSchema(dataSourceInfoDb.getDataProviderType().getScheme().getName());
        dataSource.setIp(dataSourceInfoDb.getConnectionDetails().getIp());
        dataSource.setPort(Optional.ofNullable(dataSourceInfoDb.getConnectionDetails().getPort()).orElse(null));
        dataSource.setDatabaseName(dataSourceInfoDb.getConnectionDetails().getDatabaseName());
        dataSource.setUserName(dataSourceInfoDb.getConnectionDetails().getUserName());
        dataSource.setTypeUuid(dataSourceInfoDb.getDataProviderType().getUuid());
        dataSource.setInterval(dataSourceInfoDb.getIntervalInMinutes());
        // Timeout and parameters are copied only for script provider types, so other types leave
        // both at the REST model's defaults.
        if (dataSourceInfoDb.getDataProviderType() instanceof ScriptDataProviderType ) {
            dataSource.setTimeout(dataSourceInfoDb.getConnectionDetails().getTimeoutInMinutes());
        }
        // The full provider type is embedded as a DataSourceType along with a short text form
        // built by getDataSourceTypeRepresentationText.
        dataSource.setDataSourceType(convert(dataSourceInfoDb.getDataProviderType()));
        dataSource.setType(getDataSourceTypeRepresentationText(dataSourceInfoDb));
        if (dataSourceInfoDb.getDataProviderType() instanceof ScriptDataProviderType ) {
            dataSource.getParameters().addAll(
                    dataSourceInfoDb.getParameters().stream().map(param -> new DataSourceParameter(
                            param.getId(),
                            param.getDataProviderTypeParameter().getName(),
                            param.getValue())).collect(Collectors.toList())
            );
        }
        return dataSource;
    }

    // Optional provider fields such as default timeout, port, driver and scheme are copied only
    // when present, so absent values keep the REST model's defaults.
    private DataSourceType convert(DataProviderType providerType) {
        DataSourceType dataSourceType = new DataSourceType();

        dataSourceType.setUuid(providerType.getUuid());
        dataSourceType.setCertification(providerType.getCertification());
        dataSourceType.setProductType(providerType.getProductType());
        dataSourceType.setProductVersion(providerType.getProductVersion());
        dataSourceType.setVersion(new Version(providerType.getVersionObject()));
        dataSourceType.setDefaultDatabaseName(providerType.getDefaultDatabaseName());
        // getMethod() is dereferenced directly, so every provider type reaching here must have a
        // method set.
        dataSourceType.setMethod(providerType.getMethod().name());
        dataSourceType.setDefaultIntervalInMinutes(providerType.getDefaultIntervalInMinutes());
        // The default timeout is exposed only for script types, even when another type defines
        // one.
        if ((providerType.getDefaultTimeoutInMinutes()) != null && providerType instanceof ScriptDataProviderType) {
            dataSourceType.setDefaultTimeoutInMinutes(providerType.getDefaultTimeoutInMinutes());
        }

        if (providerType.getDefaultPort() != null) {
            dataSourceType.setDefaultPort(providerType.getDefaultPort());
        }
        // Driver details are filled only for SQL types that have a driver; the display name and
        // the enum constant name go to separate fields.
        if (providerType instanceof SqlDataProviderType && providerType.getDriverType() != null) {
            dataSourceType.setDataSourceDriver(providerType.getDriverType().getDisplayName());
            dataSourceType.setDriverName(providerType.getDriverType().name());
        }
        if (providerType.getScheme() != null) {
            dataSourceType.setScheme(providerType.getScheme().getName());
        }
        if (providerType instanceof ScriptDataProviderType) {
            ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) providerType;
            // Each script type parameter is wrapped through DataSourceTypeParameter's constructor,
            // keeping the type's own order.
            dataSourceType.getParameters().addAll(scriptDataProviderType.getParameters().stream()
                    .map(DataSourceTypeParameter::new)
                    .collect(Collectors.toList()));
        }
        dataSourceType.setInstructions(providerType.getInstructions());

        return dataSourceType;
    }

    private String getDataSourceTypeRepresentationText(DataSourceInfo dataSourceInfo) {
        // The driver display name and the script language are each null when they do not apply, so
        // one helper serves SQL and script types alike.
        return DataProviderType.calcProviderStringRepresentation(
                dataSourceInfo.getDataProviderType().getProductType(),
                dataSourceInfo.getDataProviderType().getProductVersion(),
                Optional.ofNullable(dataSourceInfo.getDataProviderType().getDriverType()).map(DriverType::getDisplayName).orElse(null),
                getScriptLanguage(dataSourceInfo.getDataProviderType()));
    }

    private String getScriptLanguage(DataProviderType dataProviderType) {
        // Returns the script language's enum constant name, or null for a null or non-script
        // provider type.
        return Optional.ofNullable(dataProviderType)
                .filter(dpt -> dpt instanceof ScriptDataProviderType)
                .map(dpt -> (ScriptDataProviderType) dpt)
                .map(ScriptDataProviderType::getScriptLanguage)
                .map(Enum::name).orElse(null);
    }

    private Map<DataSourceKey, Map<String, String>> getDataSourcesFromFacadeByKey() {
        Map<DataSourceKey, Map<String, String>> dataSourceAttributesMapByKey = new HashMap<>();
        List<Map<String, String>> dataSourcesFromFacade = cacheJobsFacade.getAcquisitionConfiguration();
        // Entries are keyed by their data_source_name and scheme_name values; when two entries
        // give equal keys, the later one replaces the earlier in the map.
        for (Map<String, String> fromFacade : dataSourcesFromFacade) {
            String dataSourceName = fromFacade.get("data_source_name");
            String schemeName = fromFacade.get("scheme_name");
            DataSourceKey dataSourceKey = new DataSourceKey(dataSourceName, schemeName);
            dataSourceAttributesMapByKey.put(dataSourceKey, fromFacade);
        }

        return dataSourceAttributesMapByKey;
    }

    // Builds the status of a job. A null execution gives a status holding only the schedule type,
    // while cacheJob must be non-null because its schedule info is always read.
    private AcquisitionJobStatus getJobStatus(JobExecution jobExecution, CacheJob cacheJob) {
        AcquisitionJobStatus jobStatus = new AcquisitionJobStatus();
        if (jobExecution != null) {
            // Timestamps are epoch milliseconds, and each is stored twice: as a raw value and as
            // text formatted by DateUtils.
            if (jobExecution.getStartTime() != null) {
                jobStatus.setStartTimeStamp(new Date(jobExecution.getStartTime()).getTime());
                jobStatus.setStartTime(DateUtils.format(new Date(jobExecution.getStartTime())));
                if (jobExecution.getEndTime() != null) {
                    long startTime = jobExecution.getStartTime();
                    long endTime = jobExecution.getEndTime();
                    // Duration is in whole seconds: a start of 1000 and an end of 61000 give
                    // (61000 - 1000) / 1000 = 60.
                    jobStatus.setDuration((int) (endTime - startTime) / 1000);
                }
            }
            // The next planned execution is read without a null check, unlike the start and end
            // times.
            long plannedExecutionTime = jobExecution.getNextPlannedExecution();
            jobStatus.setPlannedExecutionTimeStamp(new Date(plannedExecutionTime).getTime());
            jobStatus.setPlannedExecution(DateUtils.format(new Date(plannedExecutionTime)));
            jobStatus.setStatus(jobExecution.getStatus());
            // An empty message is reported as null, so callers see either a real error text or
            // nothing.
            jobStatus.setErrorMessage(Optional.ofNullable(jobExecution.getMessage())
                    .filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
                    .orElse(null));
        }
        // The schedule type comes from the CacheJob rather than the execution, so it is present
        // even when no execution exists.
        jobStatus.setScheduleType(cacheJob.getScheduleInfo().getName());

        return jobStatus;
    }

}
