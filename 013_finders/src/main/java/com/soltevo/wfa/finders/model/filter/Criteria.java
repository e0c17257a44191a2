/*
 * Persistent, XML-bound container holding an ordered list of criterion groups. The criteria own
 * their groups: groups are loaded eagerly and saved and deleted with the criteria. A group dropped
 * from the list is removed as an orphan. A position column keeps the list order in the database,
 * and equality and hashing look only at the list, never at the generated id.
 */
package com.soltevo.wfa.finders.model.filter;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.IndexColumn;

@Entity
@Table(catalog = "wfa", name = "criteria")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class Criteria
{
    /**
     * Generated by the database and left out of XML, so unmarshalled criteria start with id 0.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    /**
     * The first group is stored with position 1, and later ones count up from there.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "criteria_id", referencedColumnName = "id")
    @IndexColumn(name = "position", base = 1)
    @XmlElement(name = "criterion-group")
    @XmlElementWrapper(name = "criterion-group-list")
    private List<CriterionGroup> criterionGroupList = new ArrayList<CriterionGroup>();

    /**
     * Keeps the caller's list object itself, so later changes to that list show up here.
     */
    public Criteria(List<CriterionGroup> criterionGroupList)
    {
        this.criterionGroupList = criterionGroupList;
    }

    public Criteria()
    {
    }

    /**
     * Two criteria with equal group lists are equal even when their ids differ.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Criteria criteria = (Criteria) o;

        if (criterionGroupList != null ? !criterionGroupList.equals(criteria.criterionGroupList) : criteria.criterionGroupList != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return criterionGroupList != null ? criterionGroupList.hashCode() : 0;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public List<CriterionGroup> getCriterionGroupList()
    {
        return criterionGroupList;
    }

    public void setCriterionGroupList(List<CriterionGroup> criterionGroupList)
    {
        this.criterionGroupList = criterionGroupList;
    }

    @Override
    public String toString()
    {
        return "Criteria{" +
                "id=" + id +
                ", criterionGroupList=" + criterionGroupList +
                '}';
    }
}
