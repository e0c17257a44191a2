/*
 * Describes a property of a dictionary entry that points at another dictionary entry. It is
 * persisted as a many-to-one link through the referred_type_id column and written to XML as an ID
 * reference to that entry. getReferredColumn derives a foreign-key column name from the property
 * name, and equality compares the target entry by its name.
 */
package com.soltevo.wfa.finders.model.dictionary;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * Atribut, ktory odkazuje na iny objekt. Je polozkou dictionary entry.
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ObjectReference extends DictionaryEntryProperty
{
    /**
     * Serialized with XmlIDREF, so when unmarshalling, the target entry must carry a matching XML
     * ID in the same document.
     */
    @ManyToOne
    @JoinColumn(name = "referred_type_id")
    @XmlElement(name = "reference-type")
    @XmlIDREF
    private DictionaryEntry referenceType; // typ, na ktory tento atribut odkazuje

    public ObjectReference()
    {
    }

    public ObjectReference(int id, String name, DictionaryEntry referenceType, boolean naturalKey)
    {
        super(id, name, naturalKey);
        this.referenceType = referenceType;
    }

    /**
     * Shorthand for a reference that is not part of the natural key.
     */
    public ObjectReference(String name, DictionaryEntry referenceType)
    {
        this(name, referenceType, false);
    }

    public ObjectReference(String name, DictionaryEntry referenceType, boolean naturalKey)
    {
        super(name, naturalKey);
        this.referenceType = referenceType;
    }

    public DictionaryEntry getReferenceType()
    {
        return referenceType;
    }

    public void setReferenceType(DictionaryEntry type)
    {
        this.referenceType = type;
    }

    /**
     * Lower-cases the property name and appends _id, so a property named Customer maps to
     * customer_id.
     */
    public String getReferredColumn()
    {
        return getName().toLowerCase() + "_id";
    }

    /**
     * Uses getClass, so instances of different classes are never equal. Targets are compared by
     * name only, two null targets match, and the inherited check runs last.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectReference that = (ObjectReference) o;

        if (referenceType == null && that.referenceType != null) return false;
        if (referenceType != null && that.referenceType == null) return false;
        if (referenceType != null && !referenceType.getName().equals(that.referenceType.getName())) return false;

        return super.equals(o);
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (referenceType != null && referenceType.getType() != null ? referenceType.getType().hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ObjectReference{" +
                "referenceType=" + (referenceType == null ? "null" : referenceType.getType()) +
                "} " + super.toString();
    }
}
