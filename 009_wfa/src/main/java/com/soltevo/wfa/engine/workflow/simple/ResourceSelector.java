/*
 * Persistent, XML-serializable and search-indexed description of how a resource is picked at a
 * workflow step. It holds either a finder with filter parameter values or a dictionary entry with
 * natural key values, plus an execution condition, a fallback type and an optional error message.
 * The first constructor builds the finder form and copies the dictionary entry from the finder.
 * The second builds the dictionary form and leaves the finder null. getCriteria reads the finder's
 * filters, and equals and hashCode cover every field except id.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.finder.Finder;

import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * Holds information about the resource selection at some point in the workflow. This would contain which finder to use, what filter
 * parameters to use, what the "natural key"s are, in some cases what error message to report when the resource can't be selected and
 * what kind of resource selector it is.
 *
 */
@Entity
@Table(catalog = "wfa", name = "workflow_resource_selector")
@XmlType
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceSelector {
    /**
     * The key is generated on insert and is XmlTransient, so it never appears in the XML. equals
     * and hashCode ignore it, so an unsaved copy and its stored twin can compare equal.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    /**
     * XmlIDREF writes only the ID of a finder serialized elsewhere in the XML document, not a
     * nested finder. The field stays null for selectors built with the dictionary-entry
     * constructor.
     */
    @OneToOne
    @JoinColumn(name = "finder_id")
    @XmlElement(name = "finder")
    @XmlIDREF
    @IndexedEmbedded
    private Finder finder;

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "workflow_resource_selector_id", referencedColumnName = "id")
    @Sort(type = SortType.COMPARATOR, comparator = FilterParameterValue.FilterParameterValueComparator.class)
    @XmlElement(name = "filter-parameter-value")
    @XmlElementWrapper(name = "filter-parameter-values")
    @IndexedEmbedded
    private Set<FilterParameterValue> filterParamValues = new TreeSet<FilterParameterValue>(
            new FilterParameterValue.FilterParameterValueComparator());

    /**
     * Mapped like filterParamValues but ordered by NaturalKeyValueComparator. The dictionary-entry
     * constructor fills it, while the finder constructor leaves it as the empty default set.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "workflow_resource_selector_id", referencedColumnName = "id")
    @Sort(type = SortType.COMPARATOR, comparator = NaturalKeyValue.NaturalKeyValueComparator.class)
    @XmlElement(name = "natural-key-value")
    @XmlElementWrapper(name = "natural-key-values")
    @IndexedEmbedded
    private Set<NaturalKeyValue> naturalKeyValues = new TreeSet<NaturalKeyValue>(
            new NaturalKeyValue.NaturalKeyValueComparator());

    @XmlAttribute
    @Field
    private String errorMessage;

    /**
     * Stored as the enum constant's name, so renaming a ResourceSelectorType constant leaves rows
     * holding the old name unmapped. It starts as CONTINUE unless setType changes it, since
     * neither constructor sets it.
     */
    @XmlAttribute
    @Enumerated(EnumType.STRING)
    private ResourceSelectorType type = ResourceSelectorType.CONTINUE;

    /**
     * Cascade ALL saves and deletes the condition together with the selector. It starts as a fresh
     * AlwaysCondition, which the dictionary-entry constructor replaces with its argument,
     * including null.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "workflow_execution_condition_id")
    @XmlElement(name = "execution-condition")
    @IndexedEmbedded
    private ExecutionCondition executionCondition = new AlwaysCondition();

    /**
     * Many selectors may share one dictionary entry. Like finder, it is written to XML as an ID
     * reference.
     */
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_id")
    @XmlElement(name = "dictionary-entry")
    @XmlIDREF
    @IndexedEmbedded
    private DictionaryEntry dictionaryEntry;

    public ResourceSelector() {

    }

    /**
     * Creates a new ResourceSelector with a finder, parameter values and a message to be shown if a resource cannot be found.
     * It will also initialize the dictionary entry based on the given finder.
     */
    public ResourceSelector(Finder finder, Set<FilterParameterValue> filterParamValues, String errorMessage) {
        this.finder = finder;
        // The caller's set replaces the comparator-ordered default TreeSet as given. A null
        // argument leaves the field null, which equals and hashCode accept.
        this.filterParamValues = filterParamValues;
        this.errorMessage = errorMessage;

        // With a null finder the dictionary entry simply stays null. Otherwise it copies the
        // finder's entry at construction time, and a later setFinder does not update it.
        if (finder != null) {
            this.dictionaryEntry = finder.getDictionaryEntry();
        }
    }

    /**
     * Creates a new ResourceSelector from a dictionary entry, a set of natural key values and an execution condition.
     */
    public ResourceSelector(DictionaryEntry dictionaryEntry, Set<NaturalKeyValue> naturalKeyValues, ExecutionCondition executionCondition) {
        // The finder stays null, so getCriteria returns null for selectors built here, and
        // filterParamValues stays the empty default set.
        this.dictionaryEntry = dictionaryEntry;
        this.naturalKeyValues = naturalKeyValues;
        this.executionCondition = executionCondition;
    }

    public Finder getFinder() {
        return finder;
    }

    public void setFinder(Finder finder) {
        this.finder = finder;
    }

    public Set<FilterParameterValue> getFilterParamValues() {
        return filterParamValues;
    }

    public void setFilterParamValues(Set<FilterParameterValue> filterParamValues) {
        this.filterParamValues = filterParamValues;
    }

    public Set<NaturalKeyValue> getNaturalKeyValues() {
        return naturalKeyValues;
    }

    public void setNaturalKeyValues(Set<NaturalKeyValue> naturalKeyValues) {
        this.naturalKeyValues = naturalKeyValues;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Defines the behavior of the ResourceSelector in case it cannot select an object.
     */
    public ResourceSelectorType getType() {
        return type;
    }

    /**
     * Defines the behavior of the resource selector when an object is not found
     */
    public void setType(ResourceSelectorType type) {
        this.type = type;
    }

    /**
     * An execution condition defines a block of code that determines if the resource selector should be executed or not
     */
    public ExecutionCondition getExecutionCondition() {
        return executionCondition;
    }

    /**
     * Sets the execution condition for this resource selector
     */
    public void setExecutionCondition(ExecutionCondition executionCondition) {
        this.executionCondition = executionCondition;
    }

    public DictionaryEntry getDictionaryEntry() {
        return dictionaryEntry;
    }

    public void setDictionaryEntry(DictionaryEntry dictionaryEntry) {
        this.dictionaryEntry = dictionaryEntry;
    }

    /**
     * If this ResourceSelector is using a finder then this returns the private criteria of the finder
     */
    public Criteria getCriteria() {
        // Returns the criteria of the first filter, in the finder's iteration order, that is both
        // of type CRITERIA and private. For filters [public CRITERIA, private CRITERIA c2], the
        // first is skipped and c2's criteria is returned. With no finder, no filters or no match,
        // the result is null.
        if (finder != null) {
            for (Filter filter : finder.getFilters()) {
                if (filter.getFilterType() == FilterType.CRITERIA && filter.isPrivateFilter()) {
                    return filter.getCriteria();
                }
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ResourceSelector that = (ResourceSelector) o;

        // Each field is compared null-safely: both null counts as equal, and exactly one null
        // counts as different. Because the class check uses getClass rather than instanceof, a
        // subclass instance never equals a ResourceSelector.
        if (dictionaryEntry != null ? !dictionaryEntry.equals(that.dictionaryEntry) : that.dictionaryEntry != null) {
            return false;
        }
        if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null) {
            return false;
        }
        if (executionCondition != null ? !executionCondition.equals(that.executionCondition) : that.executionCondition != null) {
            return false;
        }
        if (filterParamValues != null ? !filterParamValues.equals(that.filterParamValues) : that.filterParamValues != null) {
            return false;
        }
        if (finder != null ? !finder.equals(that.finder) : that.finder != null) {
            return false;
        }
        if (naturalKeyValues != null ? !naturalKeyValues.equals(that.naturalKeyValues) : that.naturalKeyValues != null) {
            return false;
        }
        if (type != that.type) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields that equals compares, with each null counting as 0.
        // Because the result depends on mutable fields and set contents, a selector changed while
        // it is a HashSet member or HashMap key is no longer found there.
        int result = finder != null ? finder.hashCode() : 0;
        result = 31 * result + (filterParamValues != null ? filterParamValues.hashCode() : 0);
        result = 31 * result + (naturalKeyValues != null ? naturalKeyValues.hashCode() : 0);
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (executionCondition != null ? executionCondition.hashCode() : 0);
        result = 31 * result + (dictionaryEntry != null ? dictionaryEntry.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Includes id and the nested toString of the finder, the condition, the dictionary entry
        // and every set element, so the output grows with the collections.
        return "ResourceSelector{" +
                "id=" + id +
                ", finder=" + finder +
                ", filterParamValues=" + filterParamValues +
                ", naturalKeyValues=" + naturalKeyValues +
                ", errorMessage='" + errorMessage + '\'' +
                ", type=" + type +
                ", executionCondition=" + executionCondition +
                ", dictionaryEntry=" + dictionaryEntry +
                '}';
    }
}
