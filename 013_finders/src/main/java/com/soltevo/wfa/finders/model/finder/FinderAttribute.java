/*
 * JPA entity and JAXB type for one column that a finder returns. In XML the filter it reads from
 * is written by reference rather than nested, and the sorting order is stored by constant name.
 * sortingOrder has no setter, so in code it is set only through the four-argument constructor,
 * while JPA and JAXB fill it through the field.
 */
package com.soltevo.wfa.finders.model.finder;

import com.soltevo.wfa.finders.model.filter.Filter;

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
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A column a finder returns: columnName of the filter's result, returned as alias and sorted by
 * sortingOrder.
 */
@Entity
@Table(catalog = "wfa", name = "finder_attribute")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class FinderAttribute
{
    /**
     * Generated by the database on insert and absent from XML.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    /**
     * Many attributes can point at one filter through filter_id. In XML only the filter's ID is
     * written, so unmarshalling resolves it only if a filter with that ID is in the same document.
     */
    @ManyToOne
    @JoinColumn(name = "filter_id")
    @XmlAttribute
    @XmlIDREF
    private Filter filter;
    /**
     * XML uses hyphenated attribute names here and for sorting-order.
     */
    @XmlAttribute(name = "column-name")
    private String columnName;
    @XmlAttribute
    private String alias;
    /**
     * Stored by name, so renaming a SortingOrderType constant makes stored rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @XmlAttribute(name = "sorting-order")
    private SortingOrderType sortingOrder;

    public FinderAttribute()
    {
    }

    public FinderAttribute(Filter filter, String columnName, String alias, SortingOrderType sortingOrder)
    {
        this.filter = filter;
        this.columnName = columnName;
        this.alias = alias;
        this.sortingOrder = sortingOrder;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public Filter getFilter()
    {
        return filter;
    }

    public void setFilter(Filter filter)
    {
        this.filter = filter;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public SortingOrderType getSortingOrder()
    {
        return sortingOrder;
    }

    /**
     * Leaves out id and filter. No equals or hashCode is defined, so two attributes are equal only
     * when they are the same object.
     */
    @Override
    public String toString()
    {
        return "FinderAttribute{" +
                "columnName='" + columnName + '\'' +
                ", alias='" + alias + '\'' +
                ", sortingOrder=" + sortingOrder +
                '}';
    }
}
