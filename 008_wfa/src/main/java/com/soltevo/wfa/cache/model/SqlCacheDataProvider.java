/*
 * JPA and JAXB entity for a cache data provider fed by an ordered list of SQL cache queries and
 * stored in the shared provider table. Its queries can be looked up by the cache table they fill.
 */
package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;

@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SqlCacheDataProvider extends CacheDataProvider {

    /**
     * The provider owns its queries: all operations cascade, removed queries are deleted as
     * orphans, and a 1-based POSITION column keeps list order. Queries load eagerly by a separate
     * select, and validation requires at least one.
     */
    @OneToMany(cascade={CascadeType.ALL}, fetch=FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "cache_data_provider_id", referencedColumnName = "id")
    @IndexColumn(name="POSITION",base=1)
    @Cascade(value={org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @XmlElement(name = "cache-query")
    @XmlElementWrapper(name = "cache-queries")
    @Size(min = 1)
    private List<CacheQuery> cacheQueries = new ArrayList<CacheQuery>();

    public SqlCacheDataProvider() {
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show up in the
     * provider.
     */
    public SqlCacheDataProvider(Scheme scheme, List<CacheQuery> cacheQueries, DataProviderType dataProviderType) {
        super(scheme, dataProviderType);
        this.cacheQueries = cacheQueries;
    }

    public List<CacheQuery> getCacheQueries() {
        return cacheQueries;
    }

    public void setCacheQueries(List<CacheQuery> cacheQueries) {
        this.cacheQueries = cacheQueries;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Also requires the same subclass and an equal query list, which is compared element by
        // element in order.
        if (!(o instanceof SqlCacheDataProvider)) return false;
        if (!super.equals(o)) return false;

        SqlCacheDataProvider that = (SqlCacheDataProvider) o;

        if (cacheQueries != null ? !cacheQueries.equals(that.cacheQueries) : that.cacheQueries != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (cacheQueries != null ? cacheQueries.hashCode() : 0);
        return result;
    }

    /**
     * Returns the first query whose dictionary entry name equals the table name ignoring case, or
     * null when none does. For example, an entry named Volume matches a table named VOLUME.
     */
    public CacheQuery getCacheQueryForTable(CacheTable cacheTable) {
        for (CacheQuery cacheQuery : cacheQueries) {
            if (cacheQuery.getDictionaryEntry().getName().equalsIgnoreCase(cacheTable.getTableName())) {
                return cacheQuery;
            }
        }
        return null;
    }

}
