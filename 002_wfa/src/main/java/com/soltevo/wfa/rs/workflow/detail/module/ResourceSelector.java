/*
 * Groups a finder with its filter parameter values, natural key values, an optional execution
 * condition and a dictionary entry, and binds all of them to XML through the fields rather than
 * the Lombok accessors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel( value = "resourceSelector" )
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResourceSelector
{
    @XmlElement
    private int id;

    @XmlElement( name = "finder" )
    private Finder finder;

    /**
     * Each value becomes a "filter-parameter-value" child inside one "filter-parameter-values"
     * wrapper. The list starts empty, so a no-argument instance has no null here, though the
     * setter or the all-arguments constructor can still pass null.
     */
    @XmlElement( name = "filter-parameter-value" )
    @XmlElementWrapper( name = "filter-parameter-values" )
    private List< FilterParameterValue > filterParamValues = new ArrayList<>();

    /**
     * Uses the same wrapped layout: two keys give one "natural-key-values" element holding two
     * "natural-key-value" children.
     */
    @XmlElement( name = "natural-key-value" )
    @XmlElementWrapper( name = "natural-key-values" )
    private List< NaturalKeyValue > naturalKeyValues = new ArrayList<>();

    @XmlElement( name = "errorMessage" )
    private String errorMessage;

    @XmlElement( name = "resourceSelectorType" )
    private String resourceSelectorType;

    @XmlElement( name = "execution-condition" )
    private ExecutionCondition executionCondition;

    @XmlElement( name = "dictionary-entry" )
    private DictionaryEntryDetail dictionaryEntry;
}
