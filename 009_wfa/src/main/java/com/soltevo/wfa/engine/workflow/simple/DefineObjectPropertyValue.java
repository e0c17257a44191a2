package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.engine.workflow.table.FindFunctionNamesBridge;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.search.annotations.ClassBridge;
import org.hibernate.search.annotations.Field;

/**
 * Base class for the value of a dictionary entry property within a DefineObject.
 * Subclasses are stored in a single table, distinguished by the "type" column.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_define_object_property_value")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
@XmlType
@XmlSeeAlso({ExpressionValue.class, ResourceSelectorValue.class, IncrementalNamingValue.class, ChildWorkflowValue.class})
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@ClassBridge(impl = FindFunctionNamesBridge.class)
public abstract class DefineObjectPropertyValue {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @ManyToOne
    @JoinColumn(name = "dictionary_entry_property_id")
    @XmlTransient
    private DictionaryEntryProperty dictionaryEntryProperty;

    @XmlIDREF
    @XmlElement(name = "dictionary-entry-property") // XML-only reference to the dictionary entry property; not persisted
    @Transient
    private Object property;

    @XmlAttribute
    @Field
    protected String value;


    public DefineObjectPropertyValue() {
    }

    protected DefineObjectPropertyValue(DictionaryEntryProperty dictionaryEntryProperty) {
        this.dictionaryEntryProperty = dictionaryEntryProperty;
    }

    /**
     * Returns the dictionary entry property of this DefineObjectPropertyValue object.
     * @return the dictionary entry property of this DefineObjectPropertyValue object.
     */
    public DictionaryEntryProperty getDictionaryEntryProperty() {
        return dictionaryEntryProperty;
    }

    /**
     * Sets the dictionary entry property of this DefineObjectPropertyValue object, also as its XML reference.
     */
    public void setDictionaryEntryProperty(DictionaryEntryProperty dictionaryEntryProperty) {
        this.dictionaryEntryProperty = dictionaryEntryProperty;
        // Both fields are set so the XML reference is written even when the object was never
        // loaded from the database.
        this.property = dictionaryEntryProperty;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefineObjectPropertyValue)) {
            return false;
        }

        DefineObjectPropertyValue that = (DefineObjectPropertyValue) o;

        // A value without a dictionary entry property is equal only to itself. The subclass is not
        // compared, so values of different subclasses with the same property and value are equal.
        if (dictionaryEntryProperty != null) {
            if (!dictionaryEntryProperty.equals(that.dictionaryEntryProperty)) {
                return false;
            }
            if (value != null ? !value.equals(that.value) : that.value != null) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null-safe hashing.
        int result = (dictionaryEntryProperty != null ? dictionaryEntryProperty.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @PostLoad
    public void setProperty() {
        // Copies the persisted reference into the XML field after loading, so marshalling emits
        // the dictionary-entry-property IDREF.
        this.property = this.dictionaryEntryProperty;
    }

    protected void setPropertyAfterMarshal() {
        // move the unmarshalled XML reference into the persisted field
        this.dictionaryEntryProperty = (DictionaryEntryProperty) this.property;
        // we have no use of this property anymore
        this.property = null;
    }

    @Override
    public String toString() {
        return "DefineObjectPropertyValue{" +
            "dictionaryEntryProperty=" + dictionaryEntryProperty +
            ", value='" + value + '\'' +
            '}';
    }

    // Orders by property name, so getName must not be null. A value without a property comes after
    // one with a property; two without never compare equal. Such a value never matches an existing
    // entry and is always kept.
    public static class DefineObjectPropertyValueComparator implements Comparator<DefineObjectPropertyValue>, Serializable {
        @Override
        public int compare(DefineObjectPropertyValue o1, DefineObjectPropertyValue o2) {
            if (o1.dictionaryEntryProperty != null && o2.dictionaryEntryProperty != null) {
                return o1.dictionaryEntryProperty.getName().compareTo(o2.dictionaryEntryProperty.getName());
            } else if (o1.dictionaryEntryProperty == null && o2.dictionaryEntryProperty != null) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
