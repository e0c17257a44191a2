/*
 * Describes a finder for transfer: its identity, certification name and version, the filters it
 * combines, the attributes it returns, its dictionary entry and its parameters, plus lock and
 * update details. JAXB maps each field, and Lombok adds accessors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("finder")
public class Finder {

    @XmlElement
    private int id;

    @XmlElement
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    /**
     * Name of the Certification constant.
     */
    @XmlElement
    private String certification;

    @XmlElement
    private Version version;

    /**
     * Starts empty, so callers can add filters to the list the getter returns.
     */
    @XmlElement(name = "filter")
    @XmlElementWrapper(name = "filters")
    private List<Filter> filters = new ArrayList<>();

    /**
     * Starts empty, like filters; each entry is written as an attribute element inside attributes.
     */
    @XmlElement(name = "attribute")
    @XmlElementWrapper(name = "attributes")
    private List<FinderAttribute> attributes = new ArrayList<>();

    @XmlElement
    private DictionaryEntryDetail dictionaryEntry;

    /**
     * Not initialized, so it is null until set. As a Set it relies on Parameter's Lombok equality
     * over all six fields, so two parameters that differ only in id are both kept.
     */
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    private Set<Parameter> parameters;

    @XmlElement
    private String lockedBy;

    @XmlElement
    private String updatedBy;

    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    /**
     * A primitive, so it defaults to false when absent.
     */
    @XmlElement
    private boolean privateFinder;
}
