/*
 * Base entity for execution conditions: every subclass is stored in one shared table, told apart
 * by the string in its type column, and JAXB learns the three subclasses through XmlSeeAlso. The
 * base carries only the generated id. A new subclass needs an entry in XmlSeeAlso for JAXB to bind
 * it, and its columns must accept null, since rows of the other kinds leave them empty.
 */
package com.soltevo.wfa.engine.workflow.simple;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * When a row, a command or a resource selector runs, or when an approval point stops the
 * execution. ExecutionConditionEvaluator decides it for each subclass.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_execution_condition")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
@XmlType
@XmlSeeAlso({AlwaysCondition.class, ExistenceCondition.class, ExpressionCondition.class})
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class ExecutionCondition {

    // Shared by all subclasses and kept out of XML.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
