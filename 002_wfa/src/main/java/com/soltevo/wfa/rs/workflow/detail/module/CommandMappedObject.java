/*
 * Data holder for a command's mapped object, bound to XML by JAXB and described to Swagger as
 * commandMappedObject. It carries an id, two names written as XML attributes, and nested
 * dictionary-entry, define-object and resource-selector elements. Lombok generates the accessors,
 * equals/hashCode and both constructors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
@ApiModel("commandMappedObject")
public class CommandMappedObject {

    @XmlElement
    private int id;

    /**
     * Written as an attribute on the root element, not as a child element, as is objectName below.
     */
    @XmlAttribute(name = "variableName")
    private String variableName;

    @XmlElement(name = "dictionary-entry")
    private DictionaryEntryDetail dictionaryEntry;

    @XmlElement(name = "define-object")
    private DefineObject defineObject;

    @XmlElement(name = "resource-selector")
    private ResourceSelector resourceSelector;

    @XmlAttribute(name = "objectName")
    private String objectName;
}
