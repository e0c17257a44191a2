/*
 * Persistent, XML-serialisable Finder that binds a name and a dictionary entry to a sorted set of
 * shared filters and an ordered list of owned FinderAttribute rows. The privateFinder flag splits
 * the named queries into public and private ones, and FinderInterceptor uses it when Hibernate
 * Search indexes the name, description and the embedded entry and filters. validate() checks bean
 * constraints first, then consistency between the entry, filters, attributes, parameters, aliases
 * and natural keys, throwing on the first failure. Equality and hashing depend only on name and
 * dictionary entry.
 */
package com.soltevo.wfa.finders.model.finder;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.RootSearchField;
import com.soltevo.wfa.common.validation.BasicValidator;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.NaturalKeyCalculator;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.ConstraintViolation;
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

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;

/**
 * Finder is an entity combining filters and attributes over a dictionary entry
 */
@Entity
@Table(uniqueConstraints = {@UniqueConstraint(columnNames = {"name", "dictionary_entry_id"})},
        catalog = "wfa")
@NamedQueries({
        // All queries except the last return only non-private finders; QUERY_FINDERS_BY_NAMES
        // ignores the flag and limits results to one scheme.
        @NamedQuery(name = Finder.QUERY_FINDER_BY_NAME, query = "SELECT f FROM Finder AS f WHERE f.name = :name AND f.privateFinder = false"),
        @NamedQuery(name = Finder.QUERY_FINDER_BY_DICTIONARY_ENTRY_ID, query = "SELECT f FROM Finder AS f WHERE f.dictionaryEntry.id = :dictionaryEntryId AND f.privateFinder = false"),

        @NamedQuery(name = Finder.QUERY_ALL_FINDERS, query = "SELECT f FROM Finder AS f WHERE f.privateFinder = false"),
        @NamedQuery(name = Finder.QUERY_ALL_FINDER_NAMES, query = "SELECT f.name FROM Finder AS f WHERE f.privateFinder = false"),

        @NamedQuery(name = Finder.QUERY_ALL_PRIVATE_FINDERS, query = "SELECT f FROM Finder AS f WHERE f.privateFinder = true"),
        @NamedQuery(name = Finder.QUERY_ALL_PRIVATE_FINDERS_NAMES, query = "SELECT f.name FROM Finder AS f WHERE f.privateFinder = true"),
        @NamedQuery(name = Finder.QUERY_FINDERS_BY_NAMES, query = "SELECT f FROM Finder AS f WHERE f.name IN (:finderNames) AND f.dictionaryEntry.scheme.id = :schemeId")
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@Indexed(interceptor = FinderInterceptor.class)
public class Finder extends BaseEntity {

    // Callers should refer to the named queries through these constants; note that
    // QUERY_FINDERS_BY_NAMES holds a string that differs from the constant's own name.
    public static final String QUERY_FINDER_BY_NAME = "FINDER_BY_NAME";
    public static final String QUERY_FINDER_BY_DICTIONARY_ENTRY_ID =
            "FINDER_BY_DICTIONARY_ENTRY_ID";
    public static final String QUERY_ALL_FINDERS = "QUERY_ALL_FINDERS";
    public static final String QUERY_ALL_FINDER_NAMES = "QUERY_ALL_FINDER_NAMES";
    public static final String QUERY_ALL_PRIVATE_FINDERS = "QUERY_ALL_PRIVATE_FINDERS";
    public static final String QUERY_ALL_PRIVATE_FINDERS_NAMES = "QUERY_ALL_PRIVATE_FINDERS_NAMES";
    public static final String QUERY_FINDERS_BY_NAMES = "QUERY_ALL_FINDERS_BY_NAMES";

    // The database generates the id, and it is left out of the XML form.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @XmlAttribute
    @NotNull
    @Field(store = Store.YES)
    private String name;

    @Column(length = 1024)
    @XmlAttribute
    @Field
    @RootSearchField
    private String description;

    @SuppressWarnings("UnusedDeclaration")
    public interface Fields {
        String DICTIONARY_ENTRY_ID = "dictionaryEntryId";
    }

    // In XML the entry is written as a reference to its XML ID, not as a nested element.
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_id")
    @XmlElement(name = "dictionary-entry")
    @XmlIDREF
    @NotNull
    @RootSearchField
    @IndexedEmbedded
    private DictionaryEntry dictionaryEntry;

    // Filters are loaded eagerly through the finder_filter join table and kept in a TreeSet
    // ordered by FilterComparator, with @Sort keeping that order on load. No cascade is declared,
    // so filters are shared rather than owned. While the set is a TreeSet, the contains check in
    // validate matches filters by the comparator.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa",
            name = "finder_filter",
            joinColumns = {
                    @JoinColumn(name = "finder_id")
            },
            inverseJoinColumns = {
                    @JoinColumn(name = "filter_id")
            })
    @Sort(type = SortType.COMPARATOR, comparator = Filter.FilterComparator.class)
    @XmlElement(name = "filter")
    @XmlElementWrapper(name = "filters")
    @XmlIDREF
    @IndexedEmbedded
    @Fetch(FetchMode.SELECT)
    private Set<Filter> filters = new TreeSet<>(new Filter.FilterComparator());

    // Attributes are owned by the finder: cascade ALL with orphanRemoval deletes a row dropped
    // from the list. The 1-based position column stores list order.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "finder_id", referencedColumnName = "id")
    @IndexColumn(name = "position", base = 1)
    @XmlElement(name = "attributes")
    @XmlElementWrapper(name = "attributes")
    private List<FinderAttribute> attributes = new ArrayList<>();

    // Defaults to false. It decides which named queries see the finder and how FinderInterceptor
    // treats it in the index.
    @XmlAttribute
    private boolean privateFinder;

    /**
     * Empty constructor
     */
    public Finder() {
        // needed by JAXB
    }

    /**
     * Lightweight constructor
     *
     * @param name            the name of the Finder
     * @param description     a short optional description
     * @param dictionaryEntry the DictionaryEntry to be used
     * @param filters         Filter's to be used by the Finder
     * @param attributes      Attribute definitions to be used by the Finder
     */
    public Finder(String name,
                  String description,
                  DictionaryEntry dictionaryEntry,
                  Set<Filter> filters,
                  List<FinderAttribute> attributes) {
        // The collections are stored as passed, not copied, and privateFinder stays false.
        this.name = name;
        this.description = description;
        this.dictionaryEntry = dictionaryEntry;
        this.filters = filters;
        this.attributes = attributes;
    }

    /**
     * Setter for Finder ID
     *
     * @param id of the Finder, OPTIONAL, There will be auto increment generator in the DB
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Getter for Finder ID
     *
     * @return the current ID of the Finder
     */
    public int getId() {
        return id;
    }

    /**
     * Getter for the Finder name
     *
     * @return the name of the Finder
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for the description of the Finder
     *
     * @return the Finder's description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Setter for the description of the Finder
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Getter for the DictionaryEntry of the Finder
     *
     * @return the DictionaryEntry
     */
    public DictionaryEntry getDictionaryEntry() {
        return dictionaryEntry;
    }

    /**
     * Setter for the DictionaryEntry of the Finder
     */
    public void setDictionaryEntry(DictionaryEntry dictionaryEntry) {
        this.dictionaryEntry = dictionaryEntry;
    }

    /**
     * Setter for the set of filters of the Finder
     */
    public void setFilters(Set<Filter> filters) {
        this.filters = filters;
    }

    /**
     * Getter for the set of filters of the Finder
     *
     * @return Set of Filters
     */
    public Set<Filter> getFilters() {
        return this.filters;
    }

    /**
     * Setter for the list of attributes of the Finder
     */
    public void setAttributes(List<FinderAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Getter for the list of attributes of the Finder
     *
     * @return List of attributes (A FinderAttribute Identify an ObjectAttribute OR ObjectReference)
     */
    public List<FinderAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Gets the all parameters of all the filters.
     *
     * @return set of all parameters of the filters.
     */
    public Set<Parameter> getParameters() {
        // Merges parameters across all filters; a parameter appearing in two filters is kept once
        // only when Parameter equality says so. A null filter set yields an empty set.
        Set<Parameter> allParameters = new HashSet<>();
        if (filters != null) {
            for (Filter filter : filters) {
                allParameters.addAll(filter.getParameters());
            }
        }
        return allParameters;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Finder finder = (Finder) o;

        // Only the dictionary entry and name are compared; id, description, filters, attributes
        // and the private flag are ignored.
        if (dictionaryEntry != null ? !dictionaryEntry.equals(finder.dictionaryEntry) : finder.dictionaryEntry != null) {
            return false;
        }
        if (name != null ? !name.equals(finder.name) : finder.name != null) {
            return false;
        }

        return true;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, combined as 31 * hash(name) + hash(dictionaryEntry),
        // with 0 for null.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (dictionaryEntry != null ? dictionaryEntry.hashCode() : 0);
        return result;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "Finder{" + "id=" + id +
                ", name='" + name + '\'' +
                ", dictionaryEntry=" + (dictionaryEntry != null ? dictionaryEntry.getName() : "null") +
                '}';
    }

    // Matches on column name, not alias, and returns the first match or null when none matches.
    public FinderAttribute getAttributeByName(String name) {
        for (FinderAttribute finderAttribute : this.attributes) {
            if (finderAttribute.getColumnName().equals(name)) {
                return finderAttribute;
            }
        }
        return null;
    }

    // Bean validation runs first, so a null name or entry is reported as a constraint violation
    // before dictionaryEntry is dereferenced below.
    public void validate() {
        Set<ConstraintViolation<Finder>> constraintViolations = BasicValidator.validate(this);
        if (!constraintViolations.isEmpty()) {
            throw new ValidationException(constraintViolations);
        }

        if (!dictionaryEntry.isCacheable()) {
            throw new ValidationException("Finders cannot be created for dictionary entries that are not cached.");
        }

        // Every filter must belong to the finder's own dictionary entry.
        for (Filter filter : filters) {
            if (!dictionaryEntry.equals(filter.getDictionaryEntry())) {
                throw new ValidationException("Finder's dictionary entry '" + dictionaryEntry + "' does not match " +
                        "filter's dictionary entry '" + filter + "'");
            }
        }

        // Each attribute must point to a filter that is in this finder's set.
        for (FinderAttribute attribute : attributes) {
            if (!filters.contains(attribute.getFilter())) {
                throw new ValidationException("Finder's filter does not match attribute '" + attribute + "'");
            }
        }

        verifyFilterParametersNamesAndLabels();

        // A repeated alias makes add return false, e.g. two attributes both aliased "name" fail on
        // the second one.
        Set<String> aliases = new HashSet<>();
        for (FinderAttribute attribute : attributes) {
            if (!aliases.add(attribute.getAlias())) {
                throw new ValidationException("Aliases must be unique in attribute of finder '" + this + "'");
            }
        }

        // Natural keys are checked against aliases, not column names. Example: keys {name} with
        // aliases {name, size} pass, while aliases {size} fail.
        Set<String> attributeAliases = new HashSet<>();
        for (FinderAttribute attribute : attributes) {
            attributeAliases.add(attribute.getAlias());
        }

        if (!attributeAliases.containsAll(new NaturalKeyCalculator().calculateNaturalKeys(dictionaryEntry))) {
            throw new ValidationException("Finder '" + name +
                    "' returned attributes do not contain all natural keys. " +
                    "Finder's returned attributes '" + attributeAliases + "' , dictionary entry natural keys '" + new NaturalKeyCalculator().calculateNaturalKeys(dictionaryEntry) + "'");
        }
    }

    // Passes the same map to every filter, so any one filter can reject the supplied values.
    public void validate(Map<String, String> parameters) {
        for (Filter filter : filters) {
            filter.validate(parameters);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPrivateFinder() {
        return privateFinder;
    }

    public void setPrivateFinder(boolean privateFinder) {
        this.privateFinder = privateFinder;
    }

    // Across each pair of different filters, a parameter name must always come with the same label
    // and a label with the same name. Example: filter A has (vm, "VM name") and filter B has (vm,
    // "Virtual machine"), which throws. Parameters inside one filter are not compared with each
    // other, and filters with null parameter sets are skipped.
    private void verifyFilterParametersNamesAndLabels() throws ValidationException {
        Filter[] filtersArray = filters.toArray(new Filter[filters.size()]);
        // Stopping at length - 1 and starting j at i + 1 visits each unordered pair of filters
        // exactly once.
        for (int i = 0; i < filtersArray.length - 1; i++) {
            Filter filter1 = filtersArray[i];
            if (filter1.getParameters() != null) {
                for (int j = i + 1; j < filtersArray.length; j++) {
                    Filter filter2 = filtersArray[j];
                    if (filter2.getParameters() != null) {
                        Set<Parameter> parameters1 = filter1.getParameters();
                        Set<Parameter> parameters2 = filter2.getParameters();
                        for (Parameter parameter1 : parameters1) {
                            for (Parameter parameter2 : parameters2) {
                                if (parameter1.getName().equals(parameter2.getName()) && !parameter1.getLabel().equals(parameter2.getLabel())) {
                                    throw new ValidationException("Filters '" + filter1.getName() + "' and '" + filter2.getName() +
                                            "' have a parameter with the same name ('" + parameter1.getName() +
                                            "') but with different labels");
                                } else if (parameter1.getLabel().equals(parameter2.getLabel()) && !parameter1.getName().equals(parameter2.getName())) {
                                    throw new ValidationException("Filters '" + filter1.getName() + "' and '" + filter2.getName() +
                                            "' have a parameter with the same label ('" + parameter1.getLabel() + "') but " +
                                            "with different names");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
