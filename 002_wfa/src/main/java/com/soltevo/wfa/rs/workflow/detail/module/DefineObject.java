/*
 * JAXB and Swagger model of a defined object: an id, a policy and its property values, kept in a
 * set sorted by a comparator.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("defineObject")
public class DefineObject {

    @XmlElement
    private int id;

    @XmlElement(name = "policy")
    private PolicyDetail policy;

    /**
     * The TreeSet orders values, and their XML output, by DefineObjectPropertyValueComparator, and
     * it drops any value the comparator finds equal to one already present. Only the no-args
     * constructor creates it; the all-args constructor and the setter store whatever set they are
     * given.
     */
    @XmlElement(name = "define-object-property-value")
    @XmlElementWrapper(name = "define-object-property-values")
    Set<DefineObjectPropertyValue> defineObjectPropertyValues = new TreeSet<>(new DefineObjectPropertyValue.DefineObjectPropertyValueComparator());

}
