/*
 * JPA entity, JAXB root element and Hibernate Search indexed type for a template tied to one
 * dictionary entry. Its property values sit in a set kept in PolicyPropertyComparator order, both
 * in new objects and when loaded. The template owns them: saving or deleting it saves or deletes
 * them, and a property removed from the set is deleted. getValues and getPolicyPropertyValueByUuid
 * read values from that set, by property name and by property uuid. A named query fetches a
 * dictionary entry's templates by the entry's id.
 */
package com.soltevo.wfa.finders.model.policies;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.DisplayName;
import com.soltevo.wfa.common.entity.RootSearchField;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.util.HashMap;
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
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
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

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;

/**
 * A template: preset values for the properties of one dictionary entry, used by define nodes and
 * define objects of workflows.
 */
@Entity
@Table(catalog = "wfa", name = "dictionary_entry_policy")
@NamedQueries({
        // Takes the entry id as the named parameter dictionaryEntryId.
        @NamedQuery(name = Policy.GET_POLICY_BY_DICTIONARY_ENTRY_ID,
                query = "SELECT p FROM Policy AS p WHERE p.dictionaryEntry.id = :dictionaryEntryId")
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@DisplayName("Template")
@Indexed
public class Policy extends BaseEntity
{
    // Serves both as the query's registered name and as the key callers use to look it up.
    public static final String GET_POLICY_BY_DICTIONARY_ENTRY_ID = "GET_POLICY_BY_DICTIONARY_ENTRY_ID";

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    // Must be non-null under Bean Validation; stored in the search index, so its value can be read
    // from search results.
    @XmlAttribute
    @NotNull
    @Field(store = Store.YES)
    private String name;

    // The column holds up to 1024 characters.
    @Column(length = 1024)
    @XmlAttribute
    @Field
    @RootSearchField
    private String description;

    // In XML the dictionary-entry element holds only the entry's ID, resolved against an entry in
    // the same document; the entry's indexed fields are embedded in this template's search
    // document.
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_id")
    @XmlElement(name = "dictionary-entry")
    @XmlIDREF
    @NotNull
    @RootSearchField
    @IndexedEmbedded
    private DictionaryEntry dictionaryEntry;

    // Properties load eagerly with the template, and the foreign key dictionary_entry_policy_id
    // sits in the property table, pointing at this template's id. The field starts as a TreeSet
    // with the same comparator that @Sort applies to loaded sets, so iteration follows comparator
    // order before the template is saved too.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "dictionary_entry_policy_id", referencedColumnName = "id")
    @Sort(type = SortType.COMPARATOR, comparator = PolicyProperty.PolicyPropertyComparator.class)
    @XmlElement(name = "policy-property")
    @XmlElementWrapper(name = "policy-properties")
    private Set<PolicyProperty> policyProperties = new TreeSet<>(new PolicyProperty.PolicyPropertyComparator());

    public Policy()
    {
    }

    // Leaves description null and the property set empty.
    public Policy(DictionaryEntry dictionaryEntry, String name)
    {
        this.dictionaryEntry = dictionaryEntry;
        this.name = name;
    }

    @Override
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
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

    public Set<PolicyProperty> getPolicyProperties()
    {
        return policyProperties;
    }

    // Stores the given set itself, so iteration order is whatever that set gives.
    public void setPolicyProperties(Set<PolicyProperty> policyProperties)
    {
        this.policyProperties = policyProperties;
    }

    /**
     * Property name to value. The map is a copy: changing it does not change the template.
     */
    public Map<String, String> getValues()
    {
        // Keys are property names; if two policy properties share a property name, the one later
        // in comparator order wins. Example: size=10 and mode=thin give {mode=thin, size=10}.
        Map<String, String> values = new HashMap<>();
        for (PolicyProperty policyProperty : policyProperties)
        {
            values.put(policyProperty.getDictionaryEntryProperty().getName(), policyProperty.getValue());
        }
        return values;
    }

    /**
     * The value given to the dictionary entry property with this uuid, or null if there is none.
     */
    public String getPolicyPropertyValueByUuid(String dictionaryEntryPropertyUuid)
    {
        // A linear scan in comparator order that returns the first match. The argument must be
        // non-null whenever the set is non-empty, since equals is called on it; a property whose
        // uuid is null just does not match.
        for (PolicyProperty policyProperty : policyProperties)
        {
            if (dictionaryEntryPropertyUuid.equals(policyProperty.getDictionaryEntryProperty().getUuid()))
            {
                return policyProperty.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        // Prints only the entry's name, or "null" when no entry is set, rather than the whole
        // entry.
        return "Policy{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", dictionaryEntry=" + (dictionaryEntry != null ? dictionaryEntry.getName() : "null") +
                '}';
    }
}
