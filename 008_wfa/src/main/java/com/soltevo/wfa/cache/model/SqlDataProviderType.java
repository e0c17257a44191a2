/*
 * A data provider type that reads data with SQL, holding the cache queries that use it. The link
 * to cache queries is the inverse side of a many-to-many association owned by CacheQuery. The
 * queries are loaded eagerly, kept in CacheQueryComparator order and left out of XML.
 * getCacheQueryForTable finds the query that fills a given cache table.
 */
package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.common.entity.DisplayName;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DriverType;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@DisplayName("SQL Data Source Type")
public class SqlDataProviderType extends DataProviderType {

    /**
     * mappedBy makes CacheQuery.dataProviderTypes the owning side, so JPA saves a link only when
     * it is changed there. Adding to this set alone is not persisted.
     */
    @ManyToMany(mappedBy = "dataProviderTypes", fetch = FetchType.EAGER)
    @Sort(type = SortType.COMPARATOR, comparator = CacheQuery.CacheQueryComparator.class)
    @XmlTransient
    private Set<CacheQuery> cacheQueries = new TreeSet<>(new CacheQuery.CacheQueryComparator());

    public SqlDataProviderType() {
        // Required by JPA and JAXB
    }

    public SqlDataProviderType(String productType, String productVersion,
                               DriverType driverType, DataProviderMethod method,
                               Scheme scheme) {
        super(productType, productVersion, driverType, method, scheme);
    }

    public SqlDataProviderType(String productType, String productVersion,
                               DriverType driverType, DataProviderMethod method) {
        super(productType, productVersion, driverType, method);
    }

    public Set<CacheQuery> getCacheQueries() {
        return cacheQueries;
    }

    public void setCacheQueries(Set<CacheQuery> cacheQueries) {
        this.cacheQueries = cacheQueries;
    }

    public CacheQuery getCacheQueryForTable(CacheTable cacheTable) {
        for (CacheQuery cacheQuery : cacheQueries) {
            // Compares the entry name with the table name without its schema, ignoring case: table
            // "cm_storage.volume" matches entry "Volume". The first match in comparator order
            // wins, and null means no query fills the table.
            if (cacheQuery.getDictionaryEntry().getName().equalsIgnoreCase(cacheTable.getTableName())) {
                return cacheQuery;
            }
        }

        return null;
    }
}
