/*
 * Holds one parameter of a script data source type, stored in the wfa table
 * data_provider_type_parameter and written to XML field by field. The allowed values of an enum
 * parameter are kept as a single comma-separated string, which getEnumValuesSet splits into an
 * ordered set. ParameterComparator compares by name alone, so a sorted set built on it holds at
 * most one parameter per name.
 */
package com.soltevo.wfa.cache.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A parameter that the script of a script data source type takes; each data source gives it a
 * value.
 */
@Entity
@Table(catalog = "wfa", name = "data_provider_type_parameter")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataProviderTypeParameter {

    /**
     * The generated key is marked XmlTransient, so exported XML has no id and the parameter is
     * written only through its attributes and elements, such as uuid and name.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @XmlAttribute
    private String uuid;

    @XmlAttribute
    private String name;

    @Column(length = 1024)
    @XmlElement
    private String description;

    @XmlAttribute
    private boolean mandatory;

    @Enumerated(EnumType.STRING)
    @XmlAttribute
    private DataProviderTypeParameterType type;

    /**
     * Up to 1024 characters, written as the XML attribute "default-value"; a data source parameter
     * left empty falls back to this value.
     */
    @Column(length = 1024)
    @XmlAttribute(name = "default-value")
    private String defaultValue;

    /**
     * A comma-separated list such as "fast,slow", up to 1024 characters; getEnumValuesSet turns it
     * into a set.
     */
    @Column(length = 1024)
    @XmlAttribute(name = "enum-values")
    private String enumValues;

    public DataProviderTypeParameter() {
    }

    /**
     * Leaves id and uuid unset: id stays 0 until the entity is persisted, and uuid stays null.
     */
    public DataProviderTypeParameter(String name, String description, boolean mandatory,
                                     DataProviderTypeParameterType type, String defaultValue, String enumValues) {
        this.name = name;
        this.description = description;
        this.mandatory = mandatory;
        this.type = type;
        this.defaultValue = defaultValue;
        this.enumValues = enumValues;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public DataProviderTypeParameterType getType() {
        return type;
    }

    public void setType(DataProviderTypeParameterType type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(String enumValues) {
        this.enumValues = enumValues;
    }

    /**
     * The comma separated enum values, each trimmed; empty when there are none.
     */
    public Set<String> getEnumValuesSet() {
        // A null or all-blank string gives the shared immutable empty set, so callers must not add
        // to the result.
        if (enumValues == null || enumValues.trim().isEmpty()) {
            return Collections.emptySet();
        }
        // A LinkedHashSet keeps the listed order and drops repeats: " fast, slow,fast" gives
        // [fast, slow], and "a,,b" gives [a, "", b].
        Set<String> values = new LinkedHashSet<>();
        for (String value : enumValues.split(",")) {
            values.add(value.trim());
        }
        return values;
    }

    @Override
    public String toString() {
        return "DataProviderTypeParameter{name='" + name + "', type=" + type + ", mandatory=" + mandatory + "}";
    }

    /**
     * Orders parameters by name.
     */
    public static class ParameterComparator implements Comparator<DataProviderTypeParameter>, Serializable {
        @Override
        public int compare(DataProviderTypeParameter p1, DataProviderTypeParameter p2) {
            // Only names are compared, with null names sorting first; two parameters with equal
            // names compare as 0 even when their other fields differ.
            return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(p1.getName(), p2.getName());
        }
    }
}
