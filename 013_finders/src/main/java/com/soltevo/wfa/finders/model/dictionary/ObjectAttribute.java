/*
 * Describes one plain attribute of a dictionary entry. To the inherited name and natural-key flag
 * it adds an attribute type, a string length and a comma-separated list of enum values. Both
 * naming constructors set the length to 255 only for String attributes. getEnumValuesSet and
 * isStringEnumValue derive their answers from the stored type and list. XML binding reads the
 * fields directly, in alphabetical order.
 */
package com.soltevo.wfa.finders.model.dictionary;

import com.soltevo.wfa.common.SetUtils;

import java.util.Collections;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Atribut pravi atribut objektu v bazi. Je to teda polozka dictionary entry. Ta moze byt naturalKeyPart.
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ObjectAttribute extends DictionaryEntryProperty
{
    /**
     * Length given to String attributes by both naming constructors; for other types stringLength
     * stays null.
     */
    private static final int DEFAULT_STRING_LENGTH = 255;
    @XmlAttribute(name = "attribute-type")
    @Enumerated(EnumType.STRING)
    private AttributeType attributeType;
    @XmlAttribute(name = "string-length")
    private Integer stringLength; // cize len pre string datatype
    @XmlAttribute(name = "enum-values")
    private String enumValues;

    public ObjectAttribute()
    {
    }

    public ObjectAttribute(int id, String name, AttributeType attributeType, boolean naturalKey)
    {
        super(id, name, naturalKey);
        this.attributeType = attributeType;
        if (attributeType == AttributeType.String) stringLength = DEFAULT_STRING_LENGTH;
    }

    public ObjectAttribute(String name, AttributeType attributeType, boolean naturalKey)
    {
        super(name, naturalKey);
        this.attributeType = attributeType;
        if (attributeType == AttributeType.String) stringLength = DEFAULT_STRING_LENGTH;
    }

    public AttributeType getAttributeType()
    {
        return attributeType;
    }

    public void setAttributeType(AttributeType attributeType)
    {
        this.attributeType = attributeType;
    }

    public Integer getStringLength()
    {
        return stringLength;
    }

    public void setStringLength(Integer stringLength)
    {
        this.stringLength = stringLength;
    }

    public String getEnumValues()
    {
        return enumValues;
    }

    public void setEnumValues(String enumValues)
    {
        this.enumValues = enumValues;
    }

    /**
     * Splits enumValues on bare commas with no trimming, so "a, b" yields the pieces "a" and " b".
     * For any type other than Enum it returns an empty set, whatever enumValues holds.
     */
    public Set<String> getEnumValuesSet()
    {
        if (attributeType == AttributeType.Enum)
            return SetUtils.asSet(enumValues.split(","));
        else
            return Collections.emptySet();
    }

    public boolean isBooleanType()
    {
        return attributeType == AttributeType.Boolean;
    }

    /**
     * Looks the value up in getEnumValuesSet, so it is false for any value when the type is not
     * Enum.
     */
    public boolean isStringEnumValue(String value)
    {
        return getEnumValuesSet().contains(value);
    }

    /**
     * Adds the type and enumValues to the inherited check but ignores stringLength, so two
     * attributes that differ only in length are equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ObjectAttribute)) return false;
        if (!super.equals(o)) return false;

        ObjectAttribute that = (ObjectAttribute) o;

        if (attributeType != that.attributeType) return false;
        if (enumValues != null ? !enumValues.equals(that.enumValues) : that.enumValues != null) return false;

        return true;
    }

    /**
     * Hashes only the inherited state and the type; leaving enumValues out still keeps equal
     * objects hashing equal.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (attributeType != null ? attributeType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ObjectAttribute{" +
                "attributeType='" + attributeType + '\'' +
                "} " + super.toString();
    }
}
