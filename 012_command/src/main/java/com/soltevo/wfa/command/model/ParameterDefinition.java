/*
 * Stores one command parameter: its name, description, mandatory flag, type, default and allowed
 * values. All of these but the id are written to XML as attributes. Equality and hash code use
 * only the name, so a HashSet of parameters keeps one per name. The nested comparator orders by
 * name, which is the order the reservation procedure's TreeSet uses. getEnumValuesSet splits the
 * stored comma separated list into a set.
 */
package com.soltevo.wfa.command.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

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

/**
 * One input parameter of a command definition. Within a command the name identifies it, and the
 * name order is also the argument order of the command's reservation procedure.
 */
@Entity
@Table(catalog = "wfa")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ParameterDefinition {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    /**
     * Neither constructor sets the uuid; it stays null until setUuid is called.
     */
    @XmlAttribute
    private String uuid;
    @XmlAttribute
    private String name;
    @Column(length = 1024)
    @XmlAttribute
    private String description;
    @XmlAttribute
    private boolean mandatory;
    @Enumerated(EnumType.STRING)
    @XmlAttribute
    private CommandParameterType type;
    @Column(length = 1024)
    @XmlAttribute
    private String defaultValue;
    // Comma separated, e.g. "thin,thick"
    @Column(length = 1024)
    @XmlAttribute
    private String enumValues;

    public ParameterDefinition() {
    }

    /**
     * Leaves uuid null and id 0 until the setters are called or the entity is saved.
     */
    public ParameterDefinition(String name, String description, boolean mandatory, CommandParameterType type,
                               String defaultValue, String enumValues) {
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

    public CommandParameterType getType() {
        return type;
    }

    public void setType(CommandParameterType type) {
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
     * The distinct comma separated enum values; empty when none are set.
     */
    public Set<String> getEnumValuesSet() {
        // Both null and "" give an immutable empty set. Callers cannot add to it, while they can
        // add to the HashSet returned in the other cases.
        if (enumValues == null || enumValues.isEmpty()) {
            return Collections.emptySet();
        }
        // split drops trailing empty strings and trims nothing, so "thin, thick," gives "thin" and
        // " thick". Duplicates collapse, and the written order is lost.
        return new HashSet<>(Arrays.asList(enumValues.split(",")));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because getClass is compared, an instance of a subclass never equals a plain
        // ParameterDefinition, even with the same name.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParameterDefinition that = (ParameterDefinition) o;
        // Only the name counts. Two parameters with equal names but different types are equal, and
        // so are two with null names.
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        // This agrees with equals: a null name hashes to 0, and equal names give equal hashes.
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Description, default value and enum values are left out of this text.
        return "ParameterDefinition{name='" + name + "', type=" + type + ", mandatory=" + mandatory + '}';
    }

    /**
     * Orders parameters by name; a null name comes first.
     */
    public static class ParameterDefinitionComparator implements Comparator<ParameterDefinition>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(ParameterDefinition first, ParameterDefinition second) {
            // This agrees with equals on names, null names included, so sorted and hashed sets
            // built from the same parameters drop the same duplicates.
            return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(first.getName(), second.getName());
        }
    }
}
