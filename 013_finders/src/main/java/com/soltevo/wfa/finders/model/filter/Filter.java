/*
 * Persistent, XML-bound and search-indexed definition of a saved filter over one dictionary entry.
 * It holds a name, a description, the attribute names to return, declared parameters, a query
 * string and structured criteria, plus a private flag and a filter type. Three named queries find
 * filters by name, find public filters of a dictionary entry, or list every public filter.
 * validate checks a caller's parameter map against the declared parameters. generateAndSetUuid
 * runs before each insert and update to give parameters a UUID, and FilterComparator orders
 * filters by entry name plus filter name.
 */
package com.soltevo.wfa.finders.model.filter;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.RootSearchField;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;

/**
 * The unique constraint lets one filter name appear under different dictionary entries but only
 * once per entry, so QUERY_FILTER_BY_NAME can match several rows.
 */
@Entity
@Table(catalog = "wfa", uniqueConstraints = @UniqueConstraint(
        columnNames = {"name", "dictionary_entry_id"}))
@NamedQueries({@NamedQuery(name = Filter.QUERY_FILTER_BY_NAME,
        query = "SELECT f FROM Filter AS f WHERE f.name = :name"),
        @NamedQuery(name = Filter.QUERY_FILTERS_BY_DICTIONARY_ENTRY_ID,
                query = "SELECT f FROM Filter AS f WHERE f.dictionaryEntry.id = :dictionaryEntryId AND f.privateFilter = false"),
        @NamedQuery(name = Filter.QUERY_GET_ALL_PUBLIC_FILTERS,
                query = "SELECT f FROM Filter AS f WHERE f.privateFilter = false")
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@Indexed
public class Filter extends BaseEntity
{
    // Keys for the named queries declared on the class; each value equals its constant's name.
    public static final String QUERY_FILTER_BY_NAME = "QUERY_FILTER_BY_NAME";
    public static final String QUERY_FILTERS_BY_DICTIONARY_ENTRY_ID = "QUERY_FILTERS_BY_DICTIONARY_ENTRY_ID";
    public static final String QUERY_GET_ALL_PUBLIC_FILTERS = "QUERY_GET_ALL_PUBLIC_FILTERS";

    // Generated by the database, hidden from XML, and part of equals and hashCode, so a filter's
    // hash changes when it is first saved.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    // Required by bean validation, and stored in the search index so it can be read back from
    // hits.
    @XmlAttribute
    @NotNull
    @Field(store = Store.YES)
    private String name;
    // Up to 1024 characters; indexed for full-text search but not stored in the index.
    @Column(length = 1024)
    @XmlAttribute
    @Field
    @RootSearchField
    private String description;

    // Written to XML as an ID reference, so the entry itself must be serialized elsewhere with a
    // matching ID. Its indexed fields are embedded into this filter's search document.
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_id")
    @XmlElement(name = "dictionary-entry")
    @XmlIDREF
    @NotNull
    @RootSearchField
    @IndexedEmbedded
    private DictionaryEntry dictionaryEntry;
    // The names live in the filter_returned_attribute table and are loaded eagerly in natural
    // string order; because this is a set, duplicate names collapse into one.
    @ElementCollection(fetch = FetchType.EAGER)
    @Cascade(value = {CascadeType.ALL, CascadeType.DELETE_ORPHAN})
    @JoinTable(catalog = "wfa", name = "filter_returned_attribute", joinColumns = @JoinColumn(name = "filter_id"))
    @Column(name = "element")
    @Sort(type = SortType.NATURAL)
    @XmlElement(name = "returned-attribute")
    @XmlElementWrapper(name = "returned-attributes")
    private Set<String> returnedAttributes = new TreeSet<String>();
    // The filter owns its parameters, which are ordered by ParameterComparator; as in any TreeSet,
    // two parameters that compare as 0 are kept only once.
    @OneToMany(cascade = javax.persistence.CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "filter_id", referencedColumnName = "id")
    @Sort(type = SortType.COMPARATOR, comparator = Parameter.ParameterComparator.class)
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    private Set<Parameter> parameters = new TreeSet<Parameter>(new Parameter.ParameterComparator());
    @XmlElement
    @Column(length = 2048)
    private String query;
    // One-to-one owned criteria: saving or deleting the filter cascades to them, and their fields
    // are embedded in the filter's search document.
    @OneToOne(cascade = javax.persistence.CascadeType.ALL)
    @JoinColumn(name = "criteria_id")
    @XmlElement(name = "criteria")
    @IndexedEmbedded
    private Criteria criteria;
    // Private filters are left out of both the by-dictionary-entry query and the all-public query.
    @XmlAttribute
    private boolean privateFilter = false;
    // New filters default to SQL. The type is stored by constant name and changes the message
    // validate gives.
    @Enumerated(EnumType.STRING)
    @XmlAttribute(name = "filter_type")
    private FilterType filterType = FilterType.SQL;

    public Filter()
    {
    }

    // Assigns the given sets directly in place of the sorted defaults, so the caller's set type
    // decides the in-memory order. Criteria stays null and the type stays SQL.
    public Filter(String name, String description, DictionaryEntry dictionaryEntry, Set<String> returnedAttributes,
                  Set<Parameter> parameters, String query)
    {
        this.name = name;
        this.description = description;
        this.dictionaryEntry = dictionaryEntry;
        this.returnedAttributes = returnedAttributes;
        this.parameters = parameters;
        this.query = query;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public DictionaryEntry getDictionaryEntry()
    {
        return dictionaryEntry;
    }

    public void setDictionaryEntry(DictionaryEntry dictionaryEntry)
    {
        this.dictionaryEntry = dictionaryEntry;
    }

    public Set<String> getReturnedAttributes()
    {
        return returnedAttributes;
    }

    public void setReturnedAttributes(Set<String> returnedAttributes)
    {
        this.returnedAttributes = returnedAttributes;
    }

    public Set<Parameter> getParameters()
    {
        return parameters;
    }

    public void setParameters(Set<Parameter> parameters)
    {
        this.parameters = parameters;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public void setCriteria(Criteria criteria)
    { this.criteria = criteria; }

    // Compares every field including id, so a saved copy and an unsaved copy of the same filter
    // are unequal.
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Filter filter = (Filter) o;

        if (id != filter.id) return false;
        if (privateFilter != filter.privateFilter) return false;
        if (criteria != null ? !criteria.equals(filter.criteria) : filter.criteria != null) return false;
        if (description != null ? !description.equals(filter.description) : filter.description != null) return false;
        if (dictionaryEntry != null ? !dictionaryEntry.equals(filter.dictionaryEntry) : filter.dictionaryEntry != null)
            return false;
        if (filterType != filter.filterType) return false;
        if (name != null ? !name.equals(filter.name) : filter.name != null) return false;
        if (parameters != null ? !parameters.equals(filter.parameters) : filter.parameters != null) return false;
        if (query != null ? !query.equals(filter.query) : filter.query != null) return false;
        if (returnedAttributes != null ? !returnedAttributes.equals(filter.returnedAttributes) :
                filter.returnedAttributes != null)
            return false;

        return true;
    }

    // Mixes the same fields as equals in the usual multiply-by-31 chain, with 0 for nulls and 1 or
    // 0 for the private flag.
    @Override
    public int hashCode()
    {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (dictionaryEntry != null ? dictionaryEntry.hashCode() : 0);
        result = 31 * result + (returnedAttributes != null ? returnedAttributes.hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        result = 31 * result + (query != null ? query.hashCode() : 0);
        result = 31 * result + (criteria != null ? criteria.hashCode() : 0);
        result = 31 * result + (privateFilter ? 1 : 0);
        result = 31 * result + (filterType != null ? filterType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "Filter{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", dictionaryEntry=" + dictionaryEntry +
                ", returnedAttributes=" + returnedAttributes +
                ", parameters=" + parameters +
                ", query='" + query + '\'' +
                ", criteria=" + criteria +
                ", privateFilter=" + privateFilter +
                ", type=" + filterType + '}';
    }

    // Builds each key from the entry's scheme-dot-type name, a dot and the filter name, and
    // compares the keys as strings. For example, with an entry yielding sales.Order, a filter
    // named byName sorts under sales.Order.byName.
    public static class FilterComparator implements Comparator<Filter>, Serializable
    {
        @Override
        public int compare(Filter o1, Filter o2)
        {
            String normalizedName1 = o1.getDictionaryEntry().getSchemeDotTypeName() + "." + o1.getName();
            String normalizedName2 = o2.getDictionaryEntry().getSchemeDotTypeName() + "." + o2.getName();
            return normalizedName1.compareTo(normalizedName2);
        }
    }

    // Field names whose values match the :name and :dictionaryEntryId parameters of the named
    // queries above.
    public interface Fields
    {
        String NAME = "name";
        String DICTIONARY_ENTRY_ID = "dictionaryEntryId";
    }

    // With a null map, the check passes only when the filter declares no parameters. Otherwise
    // every declared parameter name must be a key of the map; the value may be null or empty, and
    // extra keys are ignored. The first missing name throws ValidationException: BY_KEY filters
    // cite the parameter label and entry name, other types cite the parameter name.
    public void validate(Map<String, String> parameters)
    {
        if (parameters == null)
        {
            if (this.parameters.isEmpty()) return;
            else throw new ValidationException("No parameters were provided");
        }
        for (Parameter parameter : this.parameters)
        {
            if (!parameters.containsKey(parameter.getName()))
            {
                if (filterType == FilterType.BY_KEY) throw new ValidationException(
                        String.format("Missing value for natural key attribute '%s' of dictionary entry '%s'.", parameter.getLabel(), dictionaryEntry.getName()));
                else
                    throw new ValidationException("Missing filter parameter '" + parameter.getName() + "'");
            }
        }
    }

    // Runs before insert and update. After the inherited UUID step, any parameter still lacking a
    // UUID gets a random one, and existing UUIDs are kept.
    @Override
    @PrePersist
    @PreUpdate
    public void generateAndSetUuid()
    {
        super.generateAndSetUuid();
        for (Parameter parameter : parameters)
        {
            if (parameter.getUuid() == null) parameter.setUuid(UUID.randomUUID().toString());
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isPrivateFilter()
    {
        return privateFilter;
    }

    public void setPrivateFilter(boolean privateFilter)
    {
        this.privateFilter = privateFilter;
    }

    public FilterType getFilterType()
    {
        return filterType;
    }

    public void setFilterType(FilterType type)
    {
        this.filterType = type;
    }
}
