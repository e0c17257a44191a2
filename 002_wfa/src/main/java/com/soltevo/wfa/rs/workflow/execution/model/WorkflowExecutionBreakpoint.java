/*
 * Carries a breakpoint's display name and comment for the REST layer, and copies both from the
 * engine breakpoint model in transform.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType(value = XmlAccessType.FIELD)
@ApiModel(value = "workflowExecutionBreakpoint")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowExecutionBreakpoint {

    @XmlElement(name = "displayName")
    private String displayName;
    @XmlElement(name = "comment")
    private String comment;

    /**
     * Returns a new instance without touching this one; a null argument throws
     * NullPointerException.
     */
    public WorkflowExecutionBreakpoint transform(com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionBreakpoint workflowExecutionBreakpoint) {
        return new WorkflowExecutionBreakpoint(workflowExecutionBreakpoint.getDisplayName(), workflowExecutionBreakpoint.getComment());
    }
}
