/*
 * Serves a REST collection of data source types to users in the architect role. It converts
 * between the API model DataSourceType and the stored DataProviderType entities that
 * DataProviderTypeDao holds. Reads list or fetch entities and wrap each one in a new
 * DataSourceType. Writes first run the license check in RestUtils, then build or merge an entity
 * and save it. Creation maps the request into a fresh script or SQL entity, while editing builds
 * that same kind of entity only to carry the new values, copies them onto the loaded entity, and
 * so keeps its stored identity.
 */
package com.soltevo.wfa.rs.hidden.datasourcetype;

import com.soltevo.wfa.cache.model.DataProviderTypeParameter;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DriverType;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.rs.hidden.model.DataSourceType;
import com.soltevo.wfa.rs.util.RestUtils;

import io.swagger.annotations.Api;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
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
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

@Api(value = "DataSourceTypeResource", description = "Operations on script data source types management", hidden = true)
@Path("/hidden/data_source_types")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@RolesAllowed({"architect"})
@IgnoreApiStats
public class DataSourceTypeResource {

    @EJB
    protected WfaLicenseService wfaLicenseService;

    @EJB
    private SchemeDao schemeDao;

    @EJB
    private DataProviderTypeDao dataProviderTypeDao;


    // Every endpoint uses the three @EJB fields, so SessionUtil fills them here as the resource is
    // constructed.
    public DataSourceTypeResource() {
        SessionUtil.injectDependencies(this);
    }

    @AddLinks
    @LinkResource(value = DataSourceType.class, rel = "list")
    @GET
    public List<DataSourceType> getDataSourceTypes(
            @QueryParam("product_type") String productType,
            @QueryParam("product_version") String productVersion) {
        // An empty product_type turns filtering off, and product_version is then ignored. With
        // product_type=X and product_version=1.0, only entries whose product type equals X and
        // whose product version equals 1.0 exactly are kept.
        List<DataSourceType> apiDataSourceTypes = new LinkedList<>();
        List<DataProviderType> dataProviderTypes = dataProviderTypeDao.getAll();
        for (DataProviderType dataProviderTypeDb : dataProviderTypes) {
            if (StringUtils.isNotEmpty(productType)) {
                if (dataProviderTypeDb.getProductType().equals(productType)) {
                    if (dataProviderTypeDb.getProductVersion().equals(productVersion)) {
                        apiDataSourceTypes.add(new DataSourceType(dataProviderTypeDb));
                    }
                }
            } else {
                apiDataSourceTypes.add(new DataSourceType(dataProviderTypeDb));
            }
        }
        return apiDataSourceTypes;
    }

    @AddLinks
    @LinkResource
    @GET
    @Path("/{data_source_type_uuid}")
    public DataSourceType getDataSourceType(@PathParam("data_source_type_uuid") String dataSourceTypeUuid) {
        // An unknown UUID is reported as NoObjectFoundException instead of returning a null body.
        DataProviderType dataProviderTypeDb = dataProviderTypeDao.getByUuid(dataSourceTypeUuid);
        if (dataProviderTypeDb == null) {
            throw new NoObjectFoundException("No data source type by UUID '" + dataSourceTypeUuid + "' exists.");
        }
        return new DataSourceType(dataProviderTypeDb);
    }

    @AddLinks
    @LinkResource(value = DataSourceType.class, rel = "add")
    @POST
    public Response createDataSourceType(DataSourceType dataSourceType) {
        // The license check comes before any mapping or lookup, so a request that fails it reads
        // and writes nothing.
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        DataProviderType dataProviderTypeDb = dataProviderTypeToDb(dataSourceType);
        // dataProviderTypeToDb copies the request UUID onto the entity, so the UUID is checked on
        // the mapped entity, and any non-empty value is rejected before saving.
        if (StringUtils.isNotEmpty(dataProviderTypeDb.getUuid())) {
            throw new InvalidInputException("UUID cannot be specified when creating a new data source type");
        }
        dataProviderTypeDao.save(dataProviderTypeDb);
        // Returns 201 Created with the entity as it stands after save, wrapped again rather than
        // echoing the request body.
        return Response.status(Response.Status.CREATED).entity(new DataSourceType(dataProviderTypeDb)).build();
    }

    @AddLinks
    @LinkResource(value = DataSourceType.class, rel = "edit")
    @PUT
    @Path("/{data_source_type_uuid}")
    public Response editDataSourceType(@PathParam("data_source_type_uuid") String dataSourceTypeUuid,
                                       DataSourceType dataSourceTypeApi) {
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        // The loaded entity itself is changed in place and saved, so its database id carries
        // through the edit.
        DataProviderType dataProviderTypeDb = dataProviderTypeDao.getByUuid(dataSourceTypeUuid);
        if (dataProviderTypeDb == null) {
            throw new NoObjectFoundException("No data source type by UUID '" + dataSourceTypeUuid + "' exists.");
        }
        dataProviderTypeDb = updatedDataProviderTypeForDb(dataProviderTypeDb, dataSourceTypeApi);
        dataProviderTypeDao.save(dataProviderTypeDb);
        return Response.status(Response.Status.OK).entity(new DataSourceType(dataProviderTypeDb)).build();
    }

    @AddLinks
    @LinkResource(value = DataSourceType.class, rel = "remove")
    @DELETE
    @Path("/{data_source_type_uuid}")
    public void removeDataSourceType(@PathParam("data_source_type_uuid") String dataSourceTypeUuid) {
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        DataProviderType dataProviderTypeDb = dataProviderTypeDao.getByUuid(dataSourceTypeUuid);
        if (dataProviderTypeDb == null) {
            throw new NoObjectFoundException("No data source type by UUID '" + dataSourceTypeUuid + "' exists.");
        }
        // The entity is deleted by its numeric id, which is found through the UUID lookup above.
        dataProviderTypeDao.removeById(dataProviderTypeDb.getId());
    }

    // Builds an unsaved entity from the API model. SCRIPT yields a ScriptDataProviderType, and any
    // other method, null included, yields a SqlDataProviderType. Common fields are copied first,
    // the scheme is resolved by UUID through SchemeDao, the version is rebuilt from its version
    // string, and then the subtype fields are filled.
    private DataProviderType dataProviderTypeToDb(DataSourceType dataSourceType) {
        DataProviderType dataProviderType;
        if (dataSourceType.getMethod() == DataProviderMethod.SCRIPT) {
            dataProviderType = new ScriptDataProviderType();
        } else {
            dataProviderType = new SqlDataProviderType();
        }
        dataProviderType.setProductType(dataSourceType.getProductType());
        dataProviderType.setProductVersion(dataSourceType.getProductVersion());
        dataProviderType.setDefaultTimeoutInMinutes(dataSourceType.getDefaultTimeoutInMinutes());
        dataProviderType.setDefaultIntervalInMinutes(dataSourceType.getDefaultIntervalInMinutes());
        dataProviderType.setDefaultPort(dataSourceType.getDefaultPort());
        dataProviderType.setInstructions(dataSourceType.getInstructions());
        dataProviderType.setUuid(dataSourceType.getUuid());
        dataProviderType.setMethod(dataSourceType.getMethod());
        dataProviderType.setCertification(dataSourceType.getCertification());
        Scheme scheme = schemeDao.getByUuid(dataSourceType.getSchemeUuid());
        dataProviderType.setScheme(scheme);
        dataProviderType.setVersion(new Version(dataSourceType.getVersion().getVersionString()));
        if (dataProviderType instanceof ScriptDataProviderType) {
            ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) dataProviderType;
            scriptDataProviderType.setScript(dataSourceType.getScript());
            scriptDataProviderType.setScriptLanguage(dataSourceType.getScriptLanguage());
            // Each API parameter is copied by beanCopy into a new DataProviderTypeParameter. The
            // results are collected into a set and added to the entity's own parameter set.
            scriptDataProviderType.getParameters().addAll(dataSourceType.getParameters().stream()
                    .map(parameterApi -> {
                        DataProviderTypeParameter dataProviderTypeParameter = new DataProviderTypeParameter();
                        RestUtils.beanCopy(parameterApi, dataProviderTypeParameter);
                        return dataProviderTypeParameter;
                    }).collect(Collectors.toSet()));
            // Sets the same default timeout already copied to the common fields, this time through
            // the script subtype reference.
            scriptDataProviderType.setDefaultTimeoutInMinutes(dataSourceType.getDefaultTimeoutInMinutes());
        } else if (dataProviderType instanceof SqlDataProviderType) {
            SqlDataProviderType sqlDataProviderType = (SqlDataProviderType) dataProviderType;
            sqlDataProviderType.setDefaultDatabaseName(dataSourceType.getDefaultDatabaseName());
            // DriverType.valueOf needs the driver string to match a constant name exactly,
            // including case. Any other string throws IllegalArgumentException, and null throws
            // NullPointerException.
            sqlDataProviderType.setDriverType(DriverType.valueOf(dataSourceType.getDataSourceDriver()));
        }
        return dataProviderType;
    }

    // Merges the request into the loaded entity rather than saving the freshly mapped one, so the
    // stored id and UUID survive. The product type, certification and UUID of the old entity are
    // not copied from the request. The fresh entity serves only as a source of converted values.
    private DataProviderType updatedDataProviderTypeForDb(DataProviderType dataProviderTypeOldDb,
                                                          DataSourceType dataSourceTypeNewApi) {
        DataProviderType dataProviderTypeNewDb = dataProviderTypeToDb(dataSourceTypeNewApi);
        dataProviderTypeOldDb.setVersion(dataProviderTypeNewDb.getVersionObject());
        dataProviderTypeOldDb.setProductVersion(dataProviderTypeNewDb.getProductVersion());
        dataProviderTypeOldDb.setDefaultPort(dataProviderTypeNewDb.getDefaultPort());
        // The scheme is looked up again from the request's scheme UUID, the same lookup the
        // mapping step already did.
        Scheme scheme = schemeDao.getByUuid(dataSourceTypeNewApi.getSchemeUuid());
        dataProviderTypeOldDb.setScheme(scheme);
        dataProviderTypeOldDb.setInstructions(dataProviderTypeNewDb.getInstructions());
        dataProviderTypeOldDb.setMethod(dataProviderTypeNewDb.getMethod());

        // The branch follows the request's method. The casts require the loaded entity to be a
        // ScriptDataProviderType too.
        if (dataSourceTypeNewApi.getMethod() == DataProviderMethod.SCRIPT) {
            ScriptDataProviderType scriptDataProviderTypeNewDb = (ScriptDataProviderType) dataProviderTypeNewDb;
            ScriptDataProviderType scriptDataProviderTypeOldDb = (ScriptDataProviderType) dataProviderTypeOldDb;
            scriptDataProviderTypeOldDb.setScript(dataSourceTypeNewApi.getScript());
            scriptDataProviderTypeOldDb.setScriptLanguage(dataSourceTypeNewApi.getScriptLanguage());

            //handle parameters - make sure we replace existing parameters, add new ones and remove those
            //that don't exist anymore
            for (DataProviderTypeParameter dataProviderTypeParameterNew : ((ScriptDataProviderType) dataProviderTypeNewDb).getParameters()) {
                // Parameters are matched by name. For old {a, b} and new {b, c}: c is added as the
                // new object, the new b's fields are copied onto the old b, and a is removed in
                // the second loop.
                if (scriptDataProviderTypeOldDb.getDataProviderTypeParameterByName(dataProviderTypeParameterNew.getName()) == null) {
                    scriptDataProviderTypeOldDb.getParameters().add(dataProviderTypeParameterNew);
                } else {
                    DataProviderTypeParameter dataProviderTypeParameterOld =
                            scriptDataProviderTypeOldDb.getDataProviderTypeParameterByName(dataProviderTypeParameterNew.getName());
                    // beanCopy overwrites every copied property, including id and UUID, with
                    // whatever the freshly mapped parameter holds. The stored values are therefore
                    // saved first and restored afterwards, so the existing parameter keeps its
                    // identity.
                    int parameterId = dataProviderTypeParameterOld.getId();
                    String parameterUuid = dataProviderTypeParameterOld.getUuid();
                    RestUtils.beanCopy(dataProviderTypeParameterNew, dataProviderTypeParameterOld);
                    dataProviderTypeParameterOld.setId(parameterId);
                    dataProviderTypeParameterOld.setUuid(parameterUuid);
                }
            }

            // Removals are gathered into a separate set and removed afterwards. Removing from the
            // parameter set while iterating over it would throw ConcurrentModificationException.
            Set<DataProviderTypeParameter> parametersToRemove = new HashSet<>();
            for (DataProviderTypeParameter dataProviderTypeParameterOld : scriptDataProviderTypeOldDb.getParameters()) {
                if (scriptDataProviderTypeNewDb.getDataProviderTypeParameterByName(dataProviderTypeParameterOld.getName()) == null) {
                    parametersToRemove.add(dataProviderTypeParameterOld);
                }
            }
            ((ScriptDataProviderType) dataProviderTypeOldDb).getParameters().removeAll(parametersToRemove);
        } else if (dataSourceTypeNewApi.getMethod() == DataProviderMethod.SQL) {
            // For SQL, only the default database name and the driver type are carried over from
            // the mapped entity.
            dataProviderTypeOldDb.setDefaultDatabaseName(dataProviderTypeNewDb.getDefaultDatabaseName());
            dataProviderTypeOldDb.setDriverType(dataProviderTypeNewDb.getDriverType());
        }
        // Interval and timeout are copied after the branch, so they update for every method,
        // script and SQL alike.
        dataProviderTypeOldDb.setDefaultIntervalInMinutes(dataProviderTypeNewDb.getDefaultIntervalInMinutes());
        dataProviderTypeOldDb.setDefaultTimeoutInMinutes(dataProviderTypeNewDb.getDefaultTimeoutInMinutes());
        return dataProviderTypeOldDb;
    }
}
