/*
 * Carries one child-workflow user input (an id, a name and a value) for XML and JSON responses,
 * with Lombok generating accessors, equals and hashCode, plus a nested comparator that sorts such
 * values by name.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.io.Serializable;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("childWorkflowUserInputValue")
public class ChildWorkflowUserInputValue {
    @XmlElement
    private int id;
    @XmlElement(name = "user-input-name")
    private String userInputName;
    @XmlElement(name = "user-input-value")
    private String userInputValue;
    
    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public ChildWorkflowUserInputValue() {
    }
    
    /**
     * Orders by user input name. Null names are placed before non-null names and never compare
     * equal, so a sorted set keeps each of them.
     */
    public static class ChildWorkflowUserInputValueComparator implements Comparator<ChildWorkflowUserInputValue>, Serializable {
        @Override
        public int compare(ChildWorkflowUserInputValue o1, ChildWorkflowUserInputValue o2) {
            // String.compareTo is case-sensitive and compares char codes, so "Zone" sorts before
            // "alpha".
            if (o1.userInputName != null && o2.userInputName != null) {
                return o1.userInputName.compareTo(o2.userInputName);
            } else if (o1.userInputName == null) {
                return -1;
            } else {
                return 1;
            }
        }
    }
    
    public ChildWorkflowUserInputValue(int id, String userInputName, String userInputValue) {
        this.id = id;
        this.userInputName = userInputName;
        this.userInputValue = userInputValue;
    }
    
}
