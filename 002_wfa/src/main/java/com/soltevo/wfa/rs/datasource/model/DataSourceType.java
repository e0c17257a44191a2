/*
 * Holds a data source type as exchanged over REST, written to XML through JAXB field access and to
 * JSON through Jackson, with Lombok generating accessors, equals/hashCode and both constructors.
 * Its one method turns a data source type into the persistence-side DataProviderType. The method
 * string picks a script or SQL subtype, and the fields both subtypes share are copied first.
 * Subtype-specific fields follow: the scheme goes through WorkflowConverter, parameters are
 * converted one by one, and cache query UUIDs are resolved through CacheQueryDao.
 */
package com.soltevo.wfa.rs.datasource.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.DataProviderTypeParameter;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DriverType;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.workflow.detail.module.SchemeDetail;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.ui.SchemeFacade;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;
import org.jboss.resteasy.links.ResourceID;

/**
 * Entity class used to capture 
 * information about a data source type.
 */
@Data
@XmlRootElement(name = "dataSourceType")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value="dataSourceType")
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceType {

    /**
     * A primitive int, so it reads 0 when no value is supplied rather than null.
     */
    @XmlElement
    private int id;

    @XmlAttribute
    @ResourceID
    @ApiModelProperty(value = "UUID that uniquely identifies the data source type.")
    private String uuid;

    @XmlElement
    @ApiModelProperty(value = "Certified by, possible values")
    private Certification certification;

    @XmlElement
    @ApiModelProperty(value = "Name of the product, e.g. OnCommand Unified Manager, Performance Advisor.")
    private String productType;

    @XmlElement
    @ApiModelProperty(value = "Version of the data source associated with the data source type.")
    private String productVersion;

    @XmlElement
    @ApiModelProperty(value = "Driver type used to acquire data from the data source, e.g. MySQL Connector/J, Sybase jConnect3.")
    private String dataSourceDriver;

    @XmlElement
    @ApiModelProperty(value = "Entity version of the data source type.")
    private Version version;

    @XmlElement
    @ApiModelProperty(value = "Name of default database.")
    private String defaultDatabaseName;

    @XmlElement
    @ApiModelProperty(value = "Default port number.")
    private int defaultPort;

    @XmlElement
    @ApiModelProperty(value = "Scheme associated with the data source type.")
    private String scheme;

    /**
     * Compared to DataProviderMethod.SCRIPT.toString() during conversion; any other value takes
     * the SQL path, where DataProviderMethod.valueOf must find an exactly matching constant or
     * throws IllegalArgumentException.
     */
    @XmlElement
    @ApiModelProperty(value = "Indicates whether the data source type is of SQL or SCRIPT type.")
    private String method;

    @XmlElement
    @ApiModelProperty(value = "Instructions to setup the data source.")
    private String instructions;

    /**
     * A boxed Integer so an absent value stays null; conversion copies it only when non-null,
     * leaving the target's own default otherwise.
     */
    @XmlElement
    @ApiModelProperty(value = "Default interval in minutes")
    private Integer defaultIntervalInMinutes;

    @XmlElement
    @ApiModelProperty(value = "Default timeout in minutes for a script data source type.")
    private Integer defaultTimeoutInMinutes;

    /**
     * A no-args instance starts with an empty list, so the script conversion streams over nothing
     * instead of hitting null when no parameters are sent.
     */
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    @JsonProperty(value = "parameters")
    private List<DataSourceTypeParameter> parameters = new ArrayList<>();

    /**
     * For SQL types this must equal a DriverType constant name, because conversion passes it
     * straight to DriverType.valueOf.
     */
    @XmlElement
    private String driverName;

    @XmlElement
    private String platformCompatible;

    /**
     * Turned into a ScriptLanguage by ScriptLanguage.getScriptLanguageFromString when a script
     * type is converted.
     */
    @XmlElement
    private String language;

    @XmlElement
    private String lockedBy;

    @XmlElement
    private String updatedBy;

    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    @XmlElement
    private SchemeDetail schemeDetail;

    @XmlElement
    private String type;

    @XmlElement
    private String script;

    /**
     * Conversion reads only each pair's key, the cache query UUID, and looks it up with
     * cacheQueryDao.getByUuid; the value side is not used there.
     */
    @XmlElement(name = "cashQueriesUuid")
    @XmlElementWrapper(name = "cashQueriesUuids")
    @JsonProperty(value = "cashQueriesUuids")
    @ApiModelProperty(value = "Key contain uuid of cache query and value contain uuid of dictionary entry.")
    private List<KeyAndValuePair> cashQueriesUuids;

    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    /**
     * Reads everything from the dataSourceType argument, not from this instance, so any instance
     * can serve as the converter; the DAOs and facade are used only to resolve the scheme and
     * cache queries.
     */
    public DataProviderType transformToDataProviderType(DataSourceType dataSourceType, DictionaryDao dictionaryDao,
                                                        SchemeFacade schemeFacade, CacheQueryDao cacheQueryDao) {
        // A null input yields null rather than an empty provider type.
        if (dataSourceType == null) {
            return null;
        }

        DataProviderType dataProviderType;
        // Calling equals on getMethod() means a null method throws NullPointerException here,
        // before anything is built.
        if (dataSourceType.getMethod().equals(DataProviderMethod.SCRIPT.toString())) {
            dataProviderType = new ScriptDataProviderType();
        } else {
            dataProviderType = new SqlDataProviderType();
        }
        dataProviderType.setId(dataSourceType.getId());
        dataProviderType.setDefaultPort(dataSourceType.getDefaultPort());
        dataProviderType.setInstructions(dataSourceType.getInstructions());
        dataProviderType.setUuid(dataSourceType.getUuid());
        dataProviderType.setCertification(dataSourceType.getCertification());
        dataProviderType.setLockedBy(dataSourceType.getLockedBy());
        // Rebuilt from the version string, so getVersion() must be non-null for both subtypes.
        dataProviderType.setVersion(new com.soltevo.wfa.common.entity.Version(dataSourceType.getVersion().getVersionString()));
        if (dataSourceType.getDefaultTimeoutInMinutes() != null) {
            dataProviderType.setDefaultTimeoutInMinutes(dataSourceType.getDefaultTimeoutInMinutes());
        }
        if (dataSourceType.getDefaultIntervalInMinutes() != null) {
            dataProviderType.setDefaultIntervalInMinutes(dataSourceType.getDefaultIntervalInMinutes());
        }

        // Repeats the earlier test so the cast below matches the subtype created above; "SCRIPT"
        // gives a ScriptDataProviderType and every other string a SqlDataProviderType.
        if (dataSourceType.getMethod().equals(DataProviderMethod.SCRIPT.toString())) {
            ScriptDataProviderType dataProviderTypeScriptDb = (ScriptDataProviderType) dataProviderType;
            dataProviderTypeScriptDb.setProductType(dataSourceType.getProductType());
            dataProviderTypeScriptDb.setProductVersion(dataSourceType.getProductVersion());
            dataProviderTypeScriptDb.setMethod(DataProviderMethod.valueOf(dataSourceType.getMethod()));
            // Script types get a scheme only when a scheme detail is present; otherwise the scheme
            // stays unset.
            if (dataSourceType.getSchemeDetail() != null) {
                dataProviderTypeScriptDb.setScheme(new WorkflowConverter(dictionaryDao, schemeFacade).toEntity(dataSourceType.getSchemeDetail()));
            }
            dataProviderTypeScriptDb.setScript(dataSourceType.getScript());
            dataProviderTypeScriptDb.setScriptLanguage(ScriptLanguage.getScriptLanguageFromString(dataSourceType.getLanguage()));
            // Collecting into a TreeSet with ParameterComparator orders the parameters and drops
            // any that compare equal to one already added: if two incoming parameters compare as
            // 0, only the first survives.
            final Set<DataProviderTypeParameter> dataProviderTypeParameters = dataSourceType.getParameters().stream().map(dataSourceTypeParameter -> {
                // A throwaway DataSourceTypeParameter is created for each element just to call the
                // conversion method on it.
                return new DataSourceTypeParameter().transformToDataProvicerTypeParameter(dataSourceTypeParameter);
            }).collect(Collectors.toCollection(() -> new TreeSet<DataProviderTypeParameter>(new DataProviderTypeParameter.ParameterComparator())));
            dataProviderTypeScriptDb.setParameters(dataProviderTypeParameters);

            dataProviderType = dataProviderTypeScriptDb;
        } else {
            SqlDataProviderType sqlDataProviderType = (SqlDataProviderType) dataProviderType;
            sqlDataProviderType.setProductType(dataSourceType.getProductType());
            sqlDataProviderType.setProductVersion(dataSourceType.getProductVersion());
            sqlDataProviderType.setDriverType(DriverType.valueOf(dataSourceType.getDriverName()));
            sqlDataProviderType.setMethod(DataProviderMethod.valueOf(dataSourceType.getMethod()));
            // Unlike the script branch, the scheme detail is converted with no presence check.
            sqlDataProviderType.setScheme(new WorkflowConverter(dictionaryDao, schemeFacade).toEntity(dataSourceType.getSchemeDetail()));
            sqlDataProviderType.setDefaultDatabaseName(dataSourceType.getDefaultDatabaseName());
            // Cache queries are set only for a non-null, non-empty list; an empty list leaves the
            // target's cache queries untouched.
            if (dataSourceType.getCashQueriesUuids() != null && dataSourceType.getCashQueriesUuids().size() > 0) {

                // Lookups go into a TreeSet ordered by CacheQueryComparator, so UUIDs that resolve
                // to queries comparing as equal produce a single entry.
                sqlDataProviderType.setCacheQueries(dataSourceType.getCashQueriesUuids().stream().map(keyAndValuePair -> {
                    return cacheQueryDao.getByUuid(keyAndValuePair.getKey());
                }).collect(Collectors.toCollection(() -> new TreeSet<>(new CacheQuery.CacheQueryComparator()))));
            }

            dataProviderType = sqlDataProviderType;
        }
        // The declared type is DataProviderType, but the object is always the script or SQL
        // subtype chosen above.
        return dataProviderType;
    }
}
