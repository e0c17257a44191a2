/*
 * Holds one named user input and its value for a child workflow as a JPA entity. Both strings are
 * indexed for Hibernate Search and written as XML elements, while the generated id stays out of
 * the XML. The nested comparator orders instances by name, so sorted sets of them stay in name
 * order and keep one entry per name.
 */
package com.soltevo.wfa.engine.workflow.simple;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.search.annotations.Field;

@Entity
@Table(catalog = "wfa", name = "child_workflow_user_input_value")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ChildWorkflowUserInputValue {
    /**
     * Excluded from XML, so an unmarshalled instance keeps the default 0 until persistence assigns
     * an id.
     */
    @Id @GeneratedValue
    @XmlTransient
    private int id;

    @Field
    @XmlElement(name = "user-input-name")
    private String userInputName;
    @Field
    @XmlElement(name = "user-input-value")
    private String userInputValue;

    public ChildWorkflowUserInputValue() {
    }

    public ChildWorkflowUserInputValue(String userInputName, String userInputValue) {
        this.userInputName = userInputName;
        this.userInputValue = userInputValue;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserInputName() {
        return userInputName;
    }

    public void setUserInputName(String userInputName) {
        this.userInputName = userInputName;
    }

    public String getUserInputValue() {
        return userInputValue;
    }

    public void setUserInputValue(String userInputValue) {
        this.userInputValue = userInputValue;
    }

    /**
     * Serializable, so a sorted collection that holds this comparator can still be serialized.
     */
    public static class ChildWorkflowUserInputValueComparator implements Comparator<ChildWorkflowUserInputValue>, Serializable {

        @Override
        public int compare(ChildWorkflowUserInputValue o1, ChildWorkflowUserInputValue o2) {
            // A null name comes first and never compares equal, so such entries are never treated
            // as duplicates.
            if (null == o1.userInputName)
                return -1;
            // Reached only when o1 has a name, so a named entry sorts after an unnamed one.
            if (null == o2.userInputName)
                return 1;
            // Plain String order: "a" vs "b" gives a negative result, and equal names give 0, so a
            // TreeSet keeps only the first entry added under a name.
            return o1.userInputName.compareTo(o2.userInputName);
        }
    }
}
