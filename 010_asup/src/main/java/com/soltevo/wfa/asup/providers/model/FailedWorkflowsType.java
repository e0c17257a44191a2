/*
 * Wrapper for the failed_workflows section, whose entries are written as workflow elements named
 * after the field.
 */
package com.soltevo.wfa.asup.providers.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "failed_workflowsType", propOrder = {
        "workflow"
})
public class FailedWorkflowsType {

    protected List<WorkflowType> workflow;

    // Creates the list on first use so callers never get null, and returns the live list for
    // adding workflows.
    public List<WorkflowType> getWorkflow() {
        if (workflow == null) {
            workflow = new ArrayList<WorkflowType>();
        }
        return this.workflow;
    }

}
