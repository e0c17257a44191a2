/*
 * Carries one step's grid position and status text for the REST layer, converted from the engine's
 * step detail.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import io.swagger.annotations.ApiModel;

import lombok.Data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(value = XmlAccessType.FIELD)
@ApiModel(value = "workflowExecutionStatus")
@Data
public class StepExecutionDetail {

    @XmlElement(name = "rowNumber")
    private int rowNumber;
    @XmlElement(name = "columnNumber")
    private int columnNumber;
    @XmlElement(name = "executionInstanceStatus")
    private String executionInstanceStatus;

    /**
     * Copies the row and column unchanged and turns the engine status into text with toString, so
     * a null status throws. It ignores the instance it is called on.
     */
    public StepExecutionDetail transform(com.soltevo.wfa.engine.monitoring.model.StepExecutionDetail stepExecutionDetail){
        return new StepExecutionDetail(stepExecutionDetail.getRowNumber(),stepExecutionDetail.getColumnNumber(),stepExecutionDetail.getExecutionInstanceStatus().toString());
    }

    public StepExecutionDetail(int rowNumber, int columnNumber, String executionInstanceStatus) {
        this.rowNumber = rowNumber;
        this.columnNumber = columnNumber;
        this.executionInstanceStatus = executionInstanceStatus;
    }

    /**
     * Lets JAXB and Jackson create an instance before they fill its fields.
     */
    public StepExecutionDetail() {
    }
}
