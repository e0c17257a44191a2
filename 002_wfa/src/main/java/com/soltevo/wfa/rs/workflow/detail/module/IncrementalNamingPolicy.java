/*
 * Holds one naming policy's settings as a data object that JAXB maps to and from XML through its
 * fields, with Lombok supplying accessors, equality and both constructors; the all-arguments
 * constructor takes the fields in the order declared here.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value="incrementalNamingPolicy")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class IncrementalNamingPolicy
{
    @XmlElement
    private int id;

    /**
     * The nested selector is written as "resource-selector", while RowLoopInfo maps the same type
     * as "resourceSelector".
     */
    @XmlElement(name="resource-selector")
    private ResourceSelector resourceSelector;
    
    @XmlElement(name="ifNotFound")
    private String ifNotFound;
    
    @XmlElement(name="ifFound")
    private String ifFound;
    
    @XmlElement(name="attributeName")
    private String attributeName;
    
    @XmlElement (name="incrementBy")
    private String incrementBy;
    
    @XmlElement(name = "suffix")
    private String suffix;
}
