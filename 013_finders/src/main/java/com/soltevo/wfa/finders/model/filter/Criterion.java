/*
 * JPA entity and JAXB type for one filter rule, written to XML as attributes in alphabetical field
 * order. The two enums are stored by constant name. The link to the filter's parameter is kept
 * only in the database, and equality and hashing rest on the four rule fields alone.
 */
package com.soltevo.wfa.finders.model.filter;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * One rule of a criteria filter: the attribute at a dotted path compared by operator with value,
 * joined to the rule before it by sqlCondition.
 */
@Entity
@Table(catalog = "wfa", name = "criterion")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class Criterion
{
    /**
     * Generated by the database on insert and not written to XML.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    /**
     * Stored as the constant's name, so renaming an SQLOperator constant makes existing rows
     * unreadable, while reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    @XmlAttribute
    private SQLOperator sqlCondition;
    @XmlAttribute
    private String attribute;
    /**
     * Also stored by name, with the same rule for renaming Operator constants.
     */
    @Enumerated(EnumType.STRING)
    @XmlAttribute
    private Operator operator;
    @XmlAttribute
    private String value;
    // The filter parameter that carries this rule's value; it belongs to the filter, not to the rule.
    @ManyToOne
    @JoinColumn(name = "parameter_id")
    @XmlTransient
    private Parameter parameter;

    public Criterion()
    {
    }

    /**
     * Leaves parameter null until setParameter is called.
     */
    public Criterion(SQLOperator sqlCondition, String attribute, Operator operator, String value)
    {
        this.sqlCondition = sqlCondition;
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    public SQLOperator getSqlCondition()
    {
        return sqlCondition;
    }

    public void setSqlCondition(SQLOperator sqlCondition)
    {
        this.sqlCondition = sqlCondition;
    }

    public String getAttribute()
    {
        return attribute;
    }

    public void setAttribute(String attribute)
    {
        this.attribute = attribute;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public void setOperator(Operator operator)
    {
        this.operator = operator;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public Parameter getParameter()
    {
        return parameter;
    }

    public void setParameter(Parameter parameter)
    {
        this.parameter = parameter;
    }

    // id and parameter are not part of equality.
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Criterion that = (Criterion) o;

        // Enums are compared by identity, which also counts two null conditions as equal.
        if (sqlCondition != that.sqlCondition) return false;
        if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null) return false;
        if (operator != that.operator) return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    /**
     * Hashes the same four fields that equals compares, each null counting as 0, so changing any
     * of them changes the hash; a rule held in a hash set should not be altered.
     */
    @Override
    public int hashCode()
    {
        int result = sqlCondition != null ? sqlCondition.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (operator != null ? operator.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    /**
     * Leaves out id and parameter, so printing a rule does not reach the parameter.
     */
    @Override
    public String toString()
    {
        return "Criterion{" +
                "sqlCondition=" + sqlCondition +
                ", attribute='" + attribute + '\'' +
                ", operator=" + operator +
                ", value='" + value + '\'' +
                '}';
    }
}
