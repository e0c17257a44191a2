/*
 * Describes one property of a dictionary entry, either an attribute or a reference, for XML and
 * JSON. The constructor from the stored property copies only the shared fields and leaves the
 * attribute and reference fields to later setters.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("dictionaryEntryPropertyDetail")
public class DictionaryEntryPropertyDetail {

    @XmlElement
    private int id;

    @XmlElement
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    /**
     * Set for attributes; references carry referenceTypeUuid instead.
     */
    @XmlElement
    private AttributeType attributeType;

    @XmlElement
    private String referenceTypeUuid;

    @XmlElement
    private String enumValues;

    @XmlElement
    private Integer stringLength;

    /**
     * A plain boolean defaults to false, so a body that omits cacheable, naturalKey or nullable
     * reads as false. In the hidden-model DictionaryEntryProperty, by contrast, cacheable and
     * nullable start true.
     */
    @XmlElement
    private boolean cacheable;

    @XmlElement
    private boolean naturalKey;

    @XmlElement
    private boolean nullable;

    /**
     * Takes the fields common to attributes and references.
     */
    public DictionaryEntryPropertyDetail(DictionaryEntryProperty dictionaryEntryProperty) {
        // After this constructor, attributeType, referenceTypeUuid, enumValues and stringLength
        // all stay null.
        this.id = dictionaryEntryProperty.getId();
        this.uuid = dictionaryEntryProperty.getUuid();
        this.name = dictionaryEntryProperty.getName();
        this.description = dictionaryEntryProperty.getDescription();
        this.cacheable = dictionaryEntryProperty.isCacheable();
        this.naturalKey = dictionaryEntryProperty.isNaturalKey();
        this.nullable = dictionaryEntryProperty.isNullable();
    }
}
