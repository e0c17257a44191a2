/*
 * Describes a table user input whose columns are themselves UserInput entities, owned and cascaded
 * from this type, and reports TABLE as its kind. The columns load eagerly with a separate select,
 * keep their order through a position column, and appear in XML as column elements inside a
 * columns wrapper. Equality compares the column lists in order.
 */
package com.soltevo.wfa.engine.workflow;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A table of rows, each column a user input of its own.
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class TableUserInputType extends UserInputType {

    // The table's columns, each a user input of its own, in column order.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "parent_table_type_id")
    @IndexColumn(name = "column_position")
    @Fetch(FetchMode.SELECT)
    @XmlElement(name = "column")
    @XmlElementWrapper(name = "columns")
    private List<UserInput> columns = new ArrayList<UserInput>();

    public List<UserInput> getColumns() {
        // Returns the list held by this type, so changes made through it are what gets persisted,
        // with cascade and orphan removal deleting columns taken out of it.
        return columns;
    }

    public void setColumns(List<UserInput> columns) {
        this.columns = columns;
    }

    @Override
    public UserInputType.Type getType() {
        return UserInputType.Type.TABLE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TableUserInputType that = (TableUserInputType) o;
        // Order matters: the same columns in another order make the types unequal, as List.equals
        // compares position by position.
        return columns != null ? columns.equals(that.columns) : that.columns == null;
    }

    @Override
    public int hashCode() {
        return columns != null ? columns.hashCode() : 0;
    }
}
