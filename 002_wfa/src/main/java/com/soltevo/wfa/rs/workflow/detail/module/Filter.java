/*
 * Describes one filter for transfer over the REST layer: its identity, certification name,
 * version, criteria, dictionary entry, query, parameters and returned attributes. JAXB maps each
 * field to an element, and Swagger documents it as filter.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;

import java.util.Date;
import java.util.List;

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
@ApiModel("filter")
public class Filter {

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

    @XmlElement
    private Criteria criteria;

    @XmlElement
    private DictionaryEntryDetail dictionaryEntry;

    /**
     * Name of the FilterType constant.
     */
    @XmlElement
    private String filterType;

    @XmlElement
    private String query;

    /**
     * Written as a parameters element that wraps one parameter element per entry; no list is
     * created here, so the field stays null until it is set.
     */
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    private List<Parameter> parameters;

    @XmlElement(name = "returnedAttribute")
    @XmlElementWrapper(name = "returnedAttributes")
    private List<String> returnedAttributes;

    @XmlElement
    private String lockedBy;

    @XmlElement
    private String updatedBy;

    /**
     * Converted to and from text by JAXBCustomDateAdapter when written and read.
     */
    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    /**
     * A primitive, so a filter read without this element is not private.
     */
    @XmlElement
    private boolean privateFilter;
}
