/*
 * Describes a user input whose value is chosen from the rows of a stored SQL query, together with
 * a row selection mode, and reports QUERY_MULTI_SELECT as its kind. Both the query and the mode
 * are written as XML attributes and both take part in equality and hashing.
 */
package com.soltevo.wfa.engine.workflow;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One or more rows are picked from the rows an SQL query returns; the value joins the selected rows.
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class QueryMultiSelectUserInputType extends UserInputType {

    /**
     * The query text, up to 8192 characters.
     */
    @Column(length = 8192)
    @XmlAttribute
    private String query;

    /**
     * Stored by constant name, so renaming a RowSelectionType constant leaves already stored rows
     * unreadable; new instances start as Single.
     */
    @XmlAttribute
    @Enumerated(EnumType.STRING)
    private RowSelectionType rowSelectionType = RowSelectionType.Single;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public RowSelectionType getRowSelectionType() {
        return rowSelectionType;
    }

    public void setRowSelectionType(RowSelectionType rowSelectionType) {
        this.rowSelectionType = rowSelectionType;
    }

    @Override
    public UserInputType.Type getType() {
        return UserInputType.Type.QUERY_MULTI_SELECT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryMultiSelectUserInputType that = (QueryMultiSelectUserInputType) o;
        // Enum constants are singletons, so comparing references is enough here.
        if (rowSelectionType != that.rowSelectionType) return false;
        return query != null ? query.equals(that.query) : that.query == null;
    }

    @Override
    public int hashCode() {
        int result = query != null ? query.hashCode() : 0;
        return 31 * result + (rowSelectionType != null ? rowSelectionType.hashCode() : 0);
    }
}
