/*
 * Holds the name, value expression and description shared by ReturnParameter and WorkflowConstant.
 * As a mapped superclass its columns land in each subclass's own table, and JAXB writes them as
 * attributes of the subclass element. Equality and hashing use the three texts but never the
 * generated id, and the exact-class check keeps a return parameter from equalling a constant with
 * the same texts.
 */
package com.soltevo.wfa.engine.workflow;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.Field;

/**
 * What a workflow's return parameters and constants hold: a name, a value (an expression) and a description. Each
 * has its own table; in XML the fields are the subclass's attributes.
 */
@MappedSuperclass
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class NamedValue {

    /**
     * Database key, generated on insert and kept out of XML, so it stays 0 for an instance that
     * was never saved or that was read from XML.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @Column(nullable = false)
    @XmlAttribute
    private String name;

    /**
     * Up to 4096 characters, and indexed for full-text search through Hibernate Search.
     */
    @Column(length = 4096)
    @XmlAttribute
    @Field
    private String value;

    @Column(length = 1024)
    @XmlAttribute
    private String description;

    /**
     * No-argument constructor for JPA and JAXB, which create instances reflectively before filling
     * the fields.
     */
    protected NamedValue() {
    }

    protected NamedValue(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NamedValue that = (NamedValue) o;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        return description != null ? description.equals(that.description) : that.description == null;
    }

    @Override
    public int hashCode() {
        // Example: name "a" with value and description null gives 97, then 31*97 = 3007, then
        // 31*3007 = 93217.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return 31 * result + (description != null ? description.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints name=value; a null name or value shows as the word null.
        return name + "=" + value;
    }
}
