/*
 * JPA entity and JAXB type for a filter parameter, written to XML with its fields as attributes in
 * alphabetical order. Lombok's @Setter adds setters for name, type and description next to the
 * hand-written ones for id, uuid and label. Equality covers name, label and type, while the nested
 * comparator orders by name alone, so a sorted set and a hash set can treat two parameters
 * differently.
 */
package com.soltevo.wfa.finders.model.filter;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import lombok.Setter;

/**
 * A named value a filter query takes as ${name}. Owned by its filter through the column filter_id.
 * Every field has a setter, so GraniteDS' AMF carries it.
 */
@Setter
@Entity
@Table(catalog = "wfa", name = "parameter")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class Parameter
{
    /**
     * Generated by the database on insert and left out of XML.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    @XmlAttribute
    private String uuid;
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String label;
    /**
     * Stored as the constant's name, so renaming a ParameterType constant makes stored rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @XmlAttribute
    private ParameterType type;
    /**
     * The column holds up to 1024 characters.
     */
    @Column(length = 1024)
    @XmlAttribute
    private String description;

    public Parameter()
    {
    }

    /**
     * Same as the four-argument constructor with a null description.
     */
    public Parameter(String name, String label, ParameterType type)
    {
        this(name, label, type, null);
    }

    public Parameter(String name, String label, ParameterType type, String description)
    {
        this.name = name;
        this.label = label;
        this.type = type;
        this.description = description;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public ParameterType getType()
    {
        return type;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Compares name, label and type, but not id, uuid or description; type is an enum, so it is
     * compared by identity.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Parameter that = (Parameter) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;
        return type == that.type;
    }

    /**
     * Leaves type out, which still keeps equal parameters hashing alike, since equals also needs
     * equal name and label.
     */
    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Leaves out id, uuid and description.
        return "Parameter{" +
                "name='" + name + '\'' +
                ", label='" + label + '\'' +
                ", type=" + type +
                '}';
    }

    /**
     * Orders parameters by name, so a sorted set holds one parameter per name.
     */
    public static class ParameterComparator implements Comparator<Parameter>, Serializable
    {
        /**
         * Throws NullPointerException when either name is null. The comparison is case-sensitive,
         * so "Size" sorts before "size". Two parameters with the same name but different labels
         * compare as 0 though they are not equal, so a TreeSet keeps only the one added first.
         */
        @Override
        public int compare(Parameter o1, Parameter o2)
        {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
