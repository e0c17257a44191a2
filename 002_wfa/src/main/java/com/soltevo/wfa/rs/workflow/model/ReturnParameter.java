/*
 * Carries one return parameter of a workflow (its id, name, value and description) as the XML root
 * element returnParameter, filled from the engine model by transform.
 */
package com.soltevo.wfa.rs.workflow.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "returnParameter")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "returnParameter")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReturnParameter {

    @XmlElement
    private int id;

    @XmlElement
    @ApiModelProperty("Name of the return parameter.")
    private String name;

    @XmlElement
    @ApiModelProperty("Value of the return parameter.")
    private String value;

    @XmlElement
    @ApiModelProperty("Description of the return parameter.")
    private String description;

    /**
     * Copies the engine parameter into this instance and returns it.
     */
    public ReturnParameter transform(com.soltevo.wfa.engine.workflow.ReturnParameter returnParameter) {
        // Unlike the transform methods of WorkFlowJobHistory and WorkflowExecutionBreakpoint, this
        // one overwrites the fields of this instance. A null argument throws here, before any
        // field changes.
        this.id = returnParameter.getId();
        this.name = returnParameter.getName();
        this.value = returnParameter.getValue();
        this.description = returnParameter.getDescription();
        // Returns this, so new ReturnParameter().transform(p) builds a copy in one expression.
        return this;
    }
}
