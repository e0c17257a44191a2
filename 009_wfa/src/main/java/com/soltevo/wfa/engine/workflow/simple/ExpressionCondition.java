/*
 * Models a condition given as expression text, stored in the shared condition table in up to 4096
 * characters, indexed for full-text search and written as an XML attribute. Equality and hashing
 * compare the text exactly.
 */
package com.soltevo.wfa.engine.workflow.simple;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.search.annotations.Field;

/**
 * True when the MVEL expression resolves to "true".
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ExpressionCondition extends ExecutionCondition {

    @Column(length = 4096)
    @XmlAttribute
    @Field
    private String expression;

    public ExpressionCondition() {
    }

    public ExpressionCondition(String expression) {
        this.expression = expression;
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
        if (o == null || getClass() != o.getClass()) return false;
        ExpressionCondition that = (ExpressionCondition) o;
        // Plain text comparison, so "a==b" and "a == b" are different conditions.
        return expression != null ? expression.equals(that.expression) : that.expression == null;
    }

    @Override
    public int hashCode() {
        return expression != null ? expression.hashCode() : 0;
    }

    @Override
    public String toString() {
        // The text form is the expression itself, so it is null when none is set.
        return expression;
    }
}
