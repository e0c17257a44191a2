/*
 * JPA and JAXB model for a cache data provider, which pairs a finder scheme with a data provider
 * type. All subclasses share one table and are told apart by the string discriminator column type.
 * The three named queries defined here back the DAO's lookups by scheme, by provider type and by
 * both. The display name is derived from the scheme and the provider type rather than stored.
 */
package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(catalog="wfa")
@NamedQueries( {
    @NamedQuery(name = CacheDataProvider.QUERY_CACHE_DATA_PROVIDER_BY_SCHEME,
        query = "SELECT cdp FROM CacheDataProvider AS cdp WHERE cdp.scheme = :scheme"),
    @NamedQuery(name = CacheDataProvider.QUERY_CACHE_DATA_PROVIDER_BY_SCHEME_AND_PROVIDER,
        query = "SELECT cdp FROM CacheDataProvider AS cdp WHERE cdp.scheme = :scheme AND cdp.dataProviderType = :dataProviderType"),
    @NamedQuery(name = CacheDataProvider.QUERY_CACHE_DATA_PROVIDER_BY_PROVIDER_TYPE,
        query = "SELECT cdp FROM CacheDataProvider AS cdp WHERE cdp.dataProviderType = :dataProviderType")
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
@XmlSeeAlso({ SqlCacheDataProvider.class, ScriptCacheDataProvider.class})
public abstract class CacheDataProvider extends BaseEntity {
    public static final String QUERY_CACHE_DATA_PROVIDER_BY_SCHEME = "QUERY_CACHE_DATA_PROVIDER_BY_SCHEME";
    public static final String QUERY_CACHE_DATA_PROVIDER_BY_SCHEME_AND_PROVIDER = "QUERY_CACHE_DATA_PROVIDER_BY_SCHEME_AND_PROVIDER";
    // The query name string differs from the constant's name, so lookups must go through this
    // constant rather than a literal.
    public static final String QUERY_CACHE_DATA_PROVIDER_BY_PROVIDER_TYPE = "QUERY_REPOSITORY_CACHE_QUERIES_BY_PROVIDER_TYPE";

    // Generated on persist and 0 until then; it is excluded from XML, so unmarshalled providers
    // arrive with id 0.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    // Exported to XML as an IDREF, so the scheme is written as a reference to its XML id instead
    // of in full.
    @ManyToOne
    @JoinColumn(name = "scheme_id")
    @XmlElement(name = "scheme")
    @XmlIDREF
    @NotNull
    private Scheme scheme;

    // Only MERGE cascades to the provider type, which is why the DAO saves a new provider type
    // itself before saving the provider.
    @ManyToOne(cascade={CascadeType.MERGE})
    @JoinColumn(name = "data_provider_type_id")
    @XmlElement(name = "provider-type")
    @XmlIDREF
    @NotNull
    private DataProviderType dataProviderType;

    // Property-path names used in queries and as the DAO's natural keys; NAME is not among those
    // keys.
    public static class Fields {
        public static final String NAME = "name";
        public static final String SCHEME = "scheme";
        public static final String DATA_PROVIDER_TYPE = "dataProviderType";
    }

    // No-argument constructor for JPA and JAXB.
    protected CacheDataProvider() {
    }

    public CacheDataProvider(Scheme scheme, DataProviderType dataProviderType) {
        this.scheme = scheme;
        this.dataProviderType = dataProviderType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    public DataProviderType getDataProviderType() {
        return dataProviderType;
    }

    public void setDataProviderType(DataProviderType dataProviderType) {
        this.dataProviderType = dataProviderType;
    }

    // Joins scheme name, product type, product version and driver type with underscores. For
    // example, scheme orders with type pg, version 9 and driver jdbc gives orders_pg_9_jdbc.
    // Without a scheme the prefix is left out, giving pg_9_jdbc. The provider type must not be
    // null.
    public String getName() {
        return (scheme != null ? scheme.getName() + "_" : "")
                        + dataProviderType.getProductType() + "_"
                        + dataProviderType.getProductVersion() + "_"
                        + dataProviderType.getDriverType();
    }

    public void setName(String name) {
        // does nothing: the name is derived from the scheme and provider type and has no DB field
    }

    // Compares id, scheme and provider type. Since every unsaved provider has id 0, two unsaved
    // providers with the same scheme and type are equal, but neither equals a saved copy once that
    // copy gets an id.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CacheDataProvider)) return false;

        CacheDataProvider that = (CacheDataProvider) o;

        if (id != that.id) return false;
        if (scheme != null ? !scheme.equals(that.scheme) : that.scheme != null) return false;
        if (dataProviderType != null ? !dataProviderType.equals(that.dataProviderType) : that.dataProviderType != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (scheme != null ? scheme.hashCode() : 0);
        result = 31 * result + (dataProviderType != null ? dataProviderType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CacheDataProvider{" +
                "id=" + id +
                ", scheme=" + (scheme != null ? scheme.getName() : "") +
                ", dataProviderType=" + dataProviderType +
                '}';
    }

}
