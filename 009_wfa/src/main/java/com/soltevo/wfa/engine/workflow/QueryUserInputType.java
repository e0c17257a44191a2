/*
 * Describes a user input picked from the result of a stored SQL query, kept in an 8192-character
 * column and an XML attribute, and reports QUERY as its kind; equality and hashing depend on the
 * query text alone.
 */
package com.soltevo.wfa.engine.workflow;


import javax.persistence.Column;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The value is picked from the rows an SQL query returns (its first column).
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class QueryUserInputType extends UserInputType {

    @Column(length = 8192)
    @XmlAttribute
    private String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public UserInputType.Type getType() {
        return UserInputType.Type.QUERY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryUserInputType that = (QueryUserInputType) o;
        // Two inputs with no query are equal, while queries that differ only in whitespace or
        // letter case are not.
        return query != null ? query.equals(that.query) : that.query == null;
    }

    @Override
    public int hashCode() {
        return query != null ? query.hashCode() : 0;
    }
}
