/*
 * Persistent, XML-bound group of criteria tagged with an SQLOperator value. The criteria belong to
 * their group: they are fetched eagerly, cascaded on every operation, and deleted when removed
 * from the list. A one-based position column keeps them in order. Equality and hashing use the
 * operator and the list but not the generated id.
 */
package com.soltevo.wfa.finders.model.filter;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.IndexColumn;

@Entity
@Table(catalog = "wfa", name = "criterion_group")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class CriterionGroup
{
    /**
     * Generated by the database and not written to XML, so a group read from XML has id 0 until it
     * is saved.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    /**
     * Stored as the constant's name and written as the XML attribute sqlCondition.
     */
    @Enumerated(EnumType.STRING)
    @XmlAttribute
    private SQLOperator sqlCondition;
    /**
     * Has no initial list, so a group made with the no-argument constructor holds null here until
     * a list is set or unmarshalled.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "criterion_group_id", referencedColumnName = "id")
    @IndexColumn(name = "position", base = 1)
    @XmlElement(name = "criterion")
    @XmlElementWrapper(name = "criterion-list")
    private List<Criterion> criterionList;

    /**
     * Uses the given list object as it is, not a copy.
     */
    public CriterionGroup(SQLOperator condition, List<Criterion> criterionList)
    {
        this.sqlCondition = condition;
        this.criterionList = criterionList;
    }

    public CriterionGroup()
    {
    }

    /**
     * A null list equals only another null list; non-null lists are compared element by element,
     * in order.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CriterionGroup that = (CriterionGroup) o;

        if (sqlCondition != that.sqlCondition) return false;
        if (criterionList != null ? !criterionList.equals(that.criterionList) : that.criterionList != null) return false;

        return true;
    }

    /**
     * Combines the operator hash with the list hash in the usual multiply-by-31 form, using 0 for
     * either null.
     */
    @Override
    public int hashCode()
    {
        int result = sqlCondition != null ? sqlCondition.hashCode() : 0;
        result = 31 * result + (criterionList != null ? criterionList.hashCode() : 0);
        return result;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public SQLOperator getSqlCondition()
    {
        return sqlCondition;
    }

    public void setSqlCondition(SQLOperator condition)
    {
        this.sqlCondition = condition;
    }

    public List<Criterion> getCriterionList()
    {
        return criterionList;
    }

    public void setCriterionList(List<Criterion> criterionList)
    {
        this.criterionList = criterionList;
    }

    @Override
    public String toString()
    {
        return "CriterionGroup{" +
                "id=" + id +
                ", condition=" + sqlCondition +
                ", criterionList=" + criterionList +
                '}';
    }
}
