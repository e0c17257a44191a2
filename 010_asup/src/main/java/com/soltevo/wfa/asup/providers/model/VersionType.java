/*
 * One entry of the upgrade history: the element's text is held in value and every other field is
 * an XML attribute, all kept as plain strings with no parsing. Lombok supplies accessors and a
 * nine-argument constructor in field declaration order, value first and upgradedOn last.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "versionType", propOrder = {
    "value"
})
@Data
@AllArgsConstructor
public class VersionType {

    // Text content of the element, and the only name in propOrder, since attributes take no order.
    @XmlValue
    protected String value;

    @XmlAttribute(name = "description")
    protected String description;

    @XmlAttribute(name = "from_version")
    protected String fromVersion;

    @XmlAttribute(name = "original_from_version")
    protected String originalFromVersion;

    @XmlAttribute(name = "to_version")
    protected String toVersion;

    @XmlAttribute(name = "upgraded_cache_data")
    protected String upgradedCacheData;

    @XmlAttribute(name = "upgraded_content")
    protected String upgradedContent;

    @XmlAttribute(name = "upgraded_db_schema")
    protected String upgradedDbSchema;

    @XmlAttribute(name = "upgraded_on")
    protected String upgradedOn;

    // JAXB needs this no-argument constructor, which @AllArgsConstructor would otherwise suppress.
    public VersionType()
    {

    }
}
