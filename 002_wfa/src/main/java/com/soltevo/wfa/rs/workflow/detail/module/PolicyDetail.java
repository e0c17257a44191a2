/*
 * Describes a policy by name and description, with its dictionary entry and the property values
 * set for it, as a JAXB and Swagger data object with Lombok accessors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import java.util.HashSet;
import java.util.Set;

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
@ApiModel("policyDetail")
public class PolicyDetail {

    @XmlElement
    private int id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private DictionaryEntryDetail dictionaryEntry;

    /**
     * A HashSet that finds entries through PolicyProperty's Lombok equals and hashCode, so
     * changing a property after adding it can make that property unfindable.
     */
    @XmlElement(name = "policyProperty")
    @XmlElementWrapper(name = "policyProperties")
    private Set<PolicyProperty> policyProperties = new HashSet<>();
}
