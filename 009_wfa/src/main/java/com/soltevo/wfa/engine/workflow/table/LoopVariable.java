/*
 * Persists and exports a named loop variable with two expression strings, one for the first
 * iteration and one for the rest. Equality and hashing use only the three strings, so two
 * instances with equal name, initial value and expression match whatever their generated ids.
 */
package com.soltevo.wfa.engine.workflow.table;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.Field;

/**
 * A variable of a row loop: set to its initial value in the first iteration and to its expression
 * in each following one.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_loop_variable")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class LoopVariable {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @XmlAttribute
    private String name;

    /**
     * Both expressions hold up to 4096 characters and are full-text indexed.
     */
    @Column(length = 4096)
    @XmlAttribute
    @Field
    private String initialValue;

    @Column(length = 4096)
    @XmlAttribute
    @Field
    private String expression;

    public LoopVariable() {
    }

    public LoopVariable(String name, String initialValue, String expression) {
        this.name = name;
        this.initialValue = initialValue;
        this.expression = expression;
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

    public String getInitialValue() {
        return initialValue;
    }

    public void setInitialValue(String initialValue) {
        this.initialValue = initialValue;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the exact classes are compared, an instance of a subclass never equals a plain
        // LoopVariable, even when its strings are the same.
        if (o == null || getClass() != o.getClass()) return false;
        LoopVariable that = (LoopVariable) o;
        // A null field matches only null, so a variable with no name never equals a named one.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (initialValue != null ? !initialValue.equals(that.initialValue) : that.initialValue != null) return false;
        return expression != null ? expression.equals(that.expression) : that.expression == null;
    }

    @Override
    public int hashCode() {
        // Combines the three string hashes with factor 31 and takes null as 0. For example, name
        // "i" (hash 105) with both expressions null gives 105 * 31 * 31 = 100905. Leaving id out
        // keeps this consistent with equals.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (initialValue != null ? initialValue.hashCode() : 0);
        return 31 * result + (expression != null ? expression.hashCode() : 0);
    }
}
