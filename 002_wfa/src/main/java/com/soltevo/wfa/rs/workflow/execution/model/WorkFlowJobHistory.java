/*
 * Carries one entry of a job's history (its time, status, message and user name) and builds that
 * entry from the UI-domain WorkflowJobHistory through transform. It has no XmlRootElement, so JAXB
 * marshals it only as part of an enclosing type or a JAXBElement.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowJobHistory;

import io.swagger.annotations.ApiModel;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType(value = XmlAccessType.FIELD)
@ApiModel(value = "workflowJobHistory")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkFlowJobHistory {

    @XmlElement(name = "time")
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date time;
    @XmlElement(name = "status")
    private JobStatus status;
    @XmlElement(name = "message")
    private String message;
    /**
     * Name of the user who changed the job's state, or null when no user is recorded.
     */
    @XmlElement(name = "user")
    private String user;

    /**
     * Reads nothing from this instance and returns a new one. The user object is reduced to its
     * name, or to null when absent, and a null argument throws NullPointerException.
     */
    public WorkFlowJobHistory transform(WorkflowJobHistory workflowJobHistory) {
        return new WorkFlowJobHistory(workflowJobHistory.getTime(), workflowJobHistory.getStatus(), workflowJobHistory.getMessage(),
                workflowJobHistory.getUser() == null ? null : workflowJobHistory.getUser().getName());
    }
}
