/*
 * Persists one cache query as a JPA row in wfa.cache_query, writes it to XML through JAXB field
 * access, and indexes it for Hibernate Search with the dictionary entry's fields embedded. It
 * holds the SQL text, the dictionary entry it fills, and a sorted set of data provider types
 * linked through a join table. generateName derives the name from the entry and the types. equals
 * and hashCode rest only on the generated id, and the nested comparator orders queries by entry
 * name, then by name.
 */
package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * The SQL that fills the cache table of one dictionary entry from the data sources of the SQL data
 * source types it belongs to. Its name is a random UUID.
 */
@Entity
@Table(catalog = "wfa", name = "cache_query")
@NamedQueries({
        // The first two queries find a query by its entry object or by its entry id; the third
        // returns the SqlCacheDataProvider rows whose cacheQueries collection holds the given
        // query.
        @NamedQuery(name = "CACHE_QUERY_BY_DICTIONARY_ENTRY",
                query = "SELECT cq FROM CacheQuery AS cq WHERE cq.dictionaryEntry = :dictionaryEntry"),
        @NamedQuery(name = "CACHE_QUERY_BY_DICTIONARY_ENTRY_ID",
                query = "SELECT cq FROM CacheQuery AS cq WHERE cq.dictionaryEntry.id = :dictionaryEntryId"),
        @NamedQuery(name = "QUERY_GET_CONTAINING_CACHE_DATA_PROVIDER",
                query = "SELECT cdp FROM SqlCacheDataProvider AS cdp WHERE :cacheQuery MEMBER OF cdp.cacheQueries")
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Indexed
public class CacheQuery extends BaseEntity {

    // Left out of XML, so an unmarshalled query keeps id 0 until it is persisted, and until then
    // equals matches it only to itself.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @XmlAttribute
    private String name;

    @Lob
    @XmlElement
    private String query;

    // With XmlIDREF, JAXB writes only the entry's XML ID, so the entry must appear elsewhere in
    // the same document for the reference to resolve on reading.
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_id")
    @XmlElement(name = "dictionary-entry")
    @XmlIDREF
    @IndexedEmbedded
    private DictionaryEntry dictionaryEntry;

    // Loaded eagerly and kept in comparator order. The initial TreeSet uses the same comparator,
    // so a query built in code iterates its types the way a loaded one does, unless
    // setDataProviderTypes is given a set with another order.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "cache_query_data_provider_type",
            joinColumns = @JoinColumn(name = "cache_query_id"),
            inverseJoinColumns = @JoinColumn(name = "data_provider_type_id"))
    @Sort(type = SortType.COMPARATOR, comparator = DataProviderType.DataProviderTypeComparator.class)
    @XmlElement(name = "data-provider-type")
    @XmlIDREF
    private Set<DataProviderType> dataProviderTypes = new TreeSet<>(new DataProviderType.DataProviderTypeComparator());

    public CacheQuery() {
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Names the query after its dictionary entry and the data source types it reads.
     */
    public void generateName() {
        // Starts from the entry's name, or from an empty string when there is none. For example,
        // entry "volume" with one type named "ds" at version "1.0" gives "volume - ds 1.0". No
        // entry gives " - ds 1.0", and no types gives just "volume". A null version is appended as
        // the text null.
        StringBuilder builder = new StringBuilder(dictionaryEntry == null ? "" : dictionaryEntry.getName());
        for (DataProviderType dataProviderType : dataProviderTypes) {
            builder.append(" - ").append(dataProviderType.getName()).append(" ").append(dataProviderType.getProductVersion());
        }
        // Replaces any name set before, so call this after the entry and the types are in place.
        name = builder.toString();
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public DictionaryEntry getDictionaryEntry() {
        return dictionaryEntry;
    }

    public void setDictionaryEntry(DictionaryEntry dictionaryEntry) {
        this.dictionaryEntry = dictionaryEntry;
    }

    public Set<DataProviderType> getDataProviderTypes() {
        return dataProviderTypes;
    }

    public void setDataProviderTypes(Set<DataProviderType> dataProviderTypes) {
        this.dataProviderTypes = dataProviderTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheQuery)) {
            return false;
        }
        CacheQuery that = (CacheQuery) o;
        // Stored queries are the same when their ids are; unsaved ones only when identical.
        return id != 0 && id == that.id;
    }

    @Override
    public int hashCode() {
        // Equal queries share an id and so share a hash. Every unsaved query hashes to 0, and the
        // hash changes once the id is generated.
        return id;
    }

    @Override
    public String toString() {
        return "CacheQuery{id=" + id + ", name='" + name + "', dictionaryEntry="
                + (dictionaryEntry == null ? null : dictionaryEntry.getName()) + "}";
    }

    /**
     * Orders queries by the name of their dictionary entry, then by name.
     */
    public static class CacheQueryComparator implements Comparator<CacheQuery>, Serializable {
        @Override
        public int compare(CacheQuery q1, CacheQuery q2) {
            // Nulls sort first at both levels. A query without an entry comes before any query
            // with one, and equal entry names fall back to comparing the query names.
            Comparator<String> nullsFirst = Comparator.nullsFirst(Comparator.naturalOrder());
            int result = nullsFirst.compare(q1.getDictionaryEntry() == null ? null : q1.getDictionaryEntry().getName(),
                    q2.getDictionaryEntry() == null ? null : q2.getDictionaryEntry().getName());
            return result != 0 ? result : nullsFirst.compare(q1.getName(), q2.getName());
        }
    }
}
