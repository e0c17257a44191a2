/*
 * Stores how one command parameter gets its value from an object named in the command. The
 * parameter and object names are indexed for search, and all four values are written to XML as
 * attributes. The type is a reference to a dictionary entry, so the XML holds that entry's id
 * rather than a nested element. The nested comparator orders mappings by parameter name.
 */
package com.soltevo.wfa.command.model;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.io.Serializable;
import java.util.Comparator;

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

import org.hibernate.search.annotations.Field;

/**
 * Binds a command parameter to an attribute of a named object. With a dictionary type the object
 * is a cache object of that type and the attribute a path in it, e.g. "vserver.name"; without one
 * the parameter is an "other" parameter.
 */
@Entity
@Table(catalog = "wfa", name = "command_parameter_mapping")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class CommandParameterMapping {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    @XmlAttribute
    @Field
    private String parameterName;
    @XmlAttribute
    @Field
    private String objectName;
    @XmlAttribute
    private String attribute;
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_id")
    @XmlAttribute
    @XmlIDREF
    private DictionaryEntry type;

    public CommandParameterMapping() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public DictionaryEntry getType() {
        return type;
    }

    public void setType(DictionaryEntry type) {
        this.type = type;
    }

    /**
     * Orders mappings by parameter name; a null name comes first.
     */
    public static class CommandParameterMappingComparator implements Comparator<CommandParameterMapping>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(CommandParameterMapping first, CommandParameterMapping second) {
            // Two mappings with the same parameter name compare equal, so a sorted set keeps only
            // the first one added.
            return Comparator.nullsFirst(Comparator.<String>naturalOrder())
                    .compare(first.getParameterName(), second.getParameterName());
        }
    }
}
