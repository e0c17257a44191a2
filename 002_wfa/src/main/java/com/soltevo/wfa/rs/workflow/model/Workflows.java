/*
 * JAXB root wrapper that marshals workflow representations as a "workflows" element, built either
 * empty or from a web-service Workflow array converted element by element.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.soltevo.wfa.common.ArrayToListConverter;
import com.soltevo.wfa.ws.model.Workflow;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "workflows")
@XmlAccessorType(XmlAccessType.FIELD)
public class Workflows {
    /**
     * Field access binds this list directly, so each entry becomes a repeated "workflow" child.
     */
    @XmlElement(name = "workflow")
    List<WorkflowRepresentation> workflows;

    /**
     * JAXB needs this no-argument constructor when unmarshalling.
     */
    public Workflows() {
    }

    public Workflows(Workflow[] workflows) {
        setWorkflows(new ArrayToListConverter().convert(workflows, WorkflowRepresentation.class));
    }

    public List<WorkflowRepresentation> getWorkflows() {
        return workflows;
    }

    public void setWorkflows(List<WorkflowRepresentation> workflows) {
        this.workflows = workflows;
    }
}
