/*
 * Persists one string value, up to 1024 characters, against one dictionary entry property in table
 * dictionary_entry_policy_property of catalog wfa. JAXB writes the value and the property as
 * attributes in alphabetical order, with the property written as its XML ID rather than as a
 * nested element, and leaves out the generated id. The nested comparator lets sorted sets key
 * these rows by property name.
 */
package com.soltevo.wfa.finders.model.policies;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The value a template gives one property of its dictionary entry.
 */
@Entity
@Table(catalog = "wfa", name = "dictionary_entry_policy_property")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class PolicyProperty
{
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    @Column(length = 1024)
    @XmlAttribute
    private String value;
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_property_id")
    @XmlAttribute(name = "dictionary-entry-property")
    @XmlIDREF
    private DictionaryEntryProperty dictionaryEntryProperty;

    public PolicyProperty()
    {
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public DictionaryEntryProperty getDictionaryEntryProperty()
    {
        return dictionaryEntryProperty;
    }

    public void setDictionaryEntryProperty(DictionaryEntryProperty dictionaryEntryProperty)
    {
        this.dictionaryEntryProperty = dictionaryEntryProperty;
    }

    /**
     * Orders properties by the name of their dictionary entry property, so a sorted set holds one
     * value per property.
     */
    public static class PolicyPropertyComparator implements Comparator<PolicyProperty>, Serializable
    {
        @Override
        public int compare(PolicyProperty o1, PolicyProperty o2)
        {
            // Two rows whose properties share a name compare as 0 even when their values differ. A
            // row with no property, or whose property has a null name, throws NullPointerException
            // here.
            return o1.getDictionaryEntryProperty().getName().compareTo(o2.getDictionaryEntryProperty().getName());
        }
    }
}
