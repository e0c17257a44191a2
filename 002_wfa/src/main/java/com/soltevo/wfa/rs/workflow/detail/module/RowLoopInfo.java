/*
 * Carries a row loop's settings as an XML- and Swagger-mapped data object: iterator and variable
 * names, a text expression for the iteration count, a ResourceSelector and the loop variables.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value="rowLoopInfo")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RowLoopInfo
{
    
    @XmlElement
    private int id;

    @XmlElement( name = "iteratorName" )
    private String iteratorName;

    @XmlElement( name = "memberVariable" )
    private String memberVariable;
    
    @XmlElement(name = "groupSizeVariable")
    private String groupSizeVariable;

    @XmlElement( name = "numberOfIterationsExpression" )
    private String numberOfIterationsExpression;

    @XmlElement( name = "resourceSelector" )
    private ResourceSelector resourceSelector;

    /**
     * Unlike the lists in ResourceSelector, this one has no wrapper, so each entry is written as
     * its own repeated "loopVariables" element. It starts empty for no-argument instances.
     */
    @XmlElement( name = "loopVariables" )
    private List< LoopVariable > loopVariables = new ArrayList< LoopVariable >();
}
