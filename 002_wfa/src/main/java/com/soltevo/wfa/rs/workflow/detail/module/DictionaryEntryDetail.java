/*
 * Describes a dictionary entry with its scheme, certification, natural keys and properties for XML
 * and JSON. Only the version comes from the stored-entry constructor. The other fields are set
 * through the Lombok setters, and RESTEasy link data goes into rest.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;
import org.jboss.resteasy.links.ResourceID;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("dictionaryEntryDetail")
public class DictionaryEntryDetail {

    @XmlElement
    private int id;

    /**
     * Marked as the RESTEasy resource id, so generated links use the UUID to identify this entry.
     */
    @XmlElement
    @ResourceID
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private String type;

    @XmlElement
    private SchemeDetail scheme;

    @XmlElement
    private Certification certification;

    @XmlElement
    private Version version;

    /**
     * A set, so duplicate key names collapse into one. In XML, each naturalKey element sits inside
     * a naturalKeys wrapper.
     */
    @XmlElement(name = "naturalKey")
    @XmlElementWrapper(name = "naturalKeys")
    private Set<String> naturalKeys;

    @XmlElement
    private boolean naturalKeyCaseSensitive;

    /**
     * Starts empty, so a detail with no properties serializes an empty wrapper rather than
     * nothing. In XML, each item is a dictionaryEntryProperty element.
     */
    @XmlElement(name = "dictionaryEntryProperty")
    @XmlElementWrapper(name = "dictionaryEntryProperties")
    private List<DictionaryEntryPropertyDetail> dictionaryEntryPropertiesList = new ArrayList<>();

    /**
     * "true" or "false" for cacheable entries, "Not Applicable" for the others.
     */
    @XmlElement
    private String acquitionEnabled;

    @XmlElement
    private String lockedBy;

    /**
     * No entry has a domain: the entry resource's lock and acquisition links are offered to those without one.
     */
    @XmlTransient
    @JsonIgnore
    private String domain;

    @XmlElement
    private String updatedBy;

    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    /**
     * Excluded from the Lombok equals and hashCode, so two details with the same data compare
     * equal whatever links are attached.
     */
    @XmlElementRef
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    private RESTServiceDiscovery rest;

    /**
     * Takes the version of the stored entry; the converter fills in the other fields.
     */
    public DictionaryEntryDetail(DictionaryEntry dictionaryEntry) {
        // The Version constructor dereferences the stored version object, so a stored entry
        // without one fails here. Every other field keeps its default: null, zero, false or the
        // empty list.
        this.version = new Version(dictionaryEntry.getVersionObject());
    }
}
