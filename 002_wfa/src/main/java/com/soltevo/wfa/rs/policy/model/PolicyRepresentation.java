/*
 * Carries one policy between the REST layer and its clients. It is written both as XML, with JAXB
 * reading the fields directly, and as JSON through Jackson. Lombok generates the getters, setters,
 * equals, hashCode, toString and the empty and all-field constructors. Jackson leaves out any
 * field that is null, so unset values are absent from JSON rather than written as null.
 */
package com.soltevo.wfa.rs.policy.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.workflow.detail.module.DictionaryEntryDetail;
import com.soltevo.wfa.rs.workflow.detail.module.PolicyProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * This class represents a Policy object in the REST Resource layer.
 *
 * A policy is an instance of a dictionary type and it is composed of multiple policy properties.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PolicyRepresentation {
    @XmlElement
    private int id;

    @XmlElement
    private String uuid;

    @XmlElement
    @ApiModelProperty("Name of the policy.")
    private String name;

    @XmlElement
    @ApiModelProperty("Description of policy.")
    private String description;

    @XmlElement
    @ApiModelProperty("Dictionary entry data.")
    private DictionaryEntryDetail dictionaryEntryDetail;

    /**
     * In XML each property becomes a policy-property element nested inside one policy-properties
     * wrapper, while JSON names the array policy-properties. Because it is a Set, entries that
     * PolicyProperty.equals judges equal collapse into one.
     */
    @XmlElement(name = "policy-property")
    @XmlElementWrapper(name = "policy-properties")
    @JsonProperty("policy-properties")
    @ApiModelProperty("List of policy property")
    private Set<PolicyProperty> policyProperties;

    @XmlElement
    private Certification certification;

    @XmlElement
    private Version version;

    @XmlElement
    private String updatedBy;

    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String lockedBy;

    /**
     * JAXBCustomDateAdapter converts this date for XML in place of JAXB's default date mapping.
     */
    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    /**
     * The discovery links go into XML as a referenced element, and JsonIgnore keeps them out of
     * JSON entirely.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
