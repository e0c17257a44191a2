/*
 * Persists and exports, as XML, the expression a resource selector assigns to one filter
 * parameter: the row links to a Parameter through parameter_id and holds the expression text. The
 * nested comparator sorts instances by the linked parameter's name, and toString renders them as
 * name=value.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.finders.model.filter.Parameter;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.Field;

/**
 * The value (an expression) a resource selector gives one parameter of its finder's filters.
 * Owned by the selector through workflow_resource_selector_id.
 */
@Entity
@Table(catalog = "wfa", name = "filter_parameter_value")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class FilterParameterValue {

    /**
     * The persistence provider generates this key, and it is left out of the XML, so exported
     * values carry no database keys.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @ManyToOne
    @JoinColumn(name = "parameter_id")
    @XmlElement(name = "parameter")
    private Parameter parameter;

    /**
     * Holds up to 4096 characters and is full-text indexed through Hibernate Search, so searches
     * can match on the expression text.
     */
    @Column(length = 4096)
    @XmlAttribute
    @Field
    private String value;

    public FilterParameterValue() {
    }

    public FilterParameterValue(Parameter parameter, String value) {
        this.parameter = parameter;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // A value without a parameter prints as "null=...", so a missing parameter and "'vol1'"
        // give "null='vol1'", while parameter Size with the same value gives "Size='vol1'".
        return (parameter == null ? null : parameter.getName()) + "=" + value;
    }

    /**
     * Orders the values by parameter name, so a selector holds one value per parameter name.
     */
    public static class FilterParameterValueComparator implements Comparator<FilterParameterValue>, Serializable {
        @Override
        public int compare(FilterParameterValue o1, FilterParameterValue o2) {
            // Both sides need a parameter with a non-null name, or this throws
            // NullPointerException. String.compareTo is case-sensitive, so "Size" sorts before
            // "name" because uppercase letters come first.
            return o1.getParameter().getName().compareTo(o2.getParameter().getName());
        }
    }
}
