package com.soltevo.wfa.engine.workflow.simple;

import java.io.Serializable;
import java.util.Comparator;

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
 * The value (an expression) a resource selector gives one natural key attribute (a path such as
 * "cluster.name") of its dictionary entry. Owned by the selector through
 * workflow_resource_selector_id.
 */
@Entity
@Table(catalog = "wfa", name = "natural_key_value")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class NaturalKeyValue {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @XmlAttribute
    private String attribute;

    @Column(length = 4096)
    @XmlAttribute
    @Field
    private String value;

    public NaturalKeyValue() {
    }

    public NaturalKeyValue(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return attribute + "=" + value;
    }

    /**
     * Orders the values by attribute path, so a selector holds one value per attribute.
     */
    public static class NaturalKeyValueComparator implements Comparator<NaturalKeyValue>, Serializable {
        @Override
        public int compare(NaturalKeyValue o1, NaturalKeyValue o2) {
            return o1.getAttribute().compareTo(o2.getAttribute());
        }
    }
}
