/*
 * Pairs a command parameter definition with the expression a row supplies for it, stored in its
 * own table and written to XML with the definition nested as an element and the value as an
 * attribute. The definition is only referenced, many values to one definition. Equality, hashing
 * and the text form identify the parameter by its definition's name, not by the definition entity.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.command.model.ParameterDefinition;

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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.Field;

/**
 * The value (an expression) a row gives a command parameter that no mapped object supplies.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_command_parameter_value")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class CommandParameterValue {

    /**
     * Generated key kept out of XML and out of equality.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    /**
     * No cascade: the definition must already exist in the database when this value is saved.
     */
    @ManyToOne
    @JoinColumn(name = "parameter_definition_id")
    @XmlElement(name = "parameter-definition")
    private ParameterDefinition parameterDefinition;

    /**
     * Up to 4096 characters, indexed for full-text search.
     */
    @Column(length = 4096)
    @XmlAttribute
    @Field
    private String value;

    public CommandParameterValue() {
    }

    public CommandParameterValue(ParameterDefinition parameterDefinition, String value) {
        this.parameterDefinition = parameterDefinition;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ParameterDefinition getParameterDefinition() {
        return parameterDefinition;
    }

    public void setParameterDefinition(ParameterDefinition parameterDefinition) {
        this.parameterDefinition = parameterDefinition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommandParameterValue that = (CommandParameterValue) o;
        // Comparing names rather than definitions lets two values match even when their
        // definitions are separate objects or separate rows with the same name.
        String name = parameterDefinition == null ? null : parameterDefinition.getName();
        String thatName = that.parameterDefinition == null ? null : that.parameterDefinition.getName();
        if (name != null ? !name.equals(thatName) : thatName != null) return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        // Uses the same name and value as equals, with 0 in place of a missing definition or name.
        int result = parameterDefinition == null || parameterDefinition.getName() == null ? 0 : parameterDefinition.getName().hashCode();
        return 31 * result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Example: a definition named volume with value $vol prints volume=$vol; with no
        // definition it prints null=$vol.
        return (parameterDefinition == null ? null : parameterDefinition.getName()) + "=" + value;
    }
}
