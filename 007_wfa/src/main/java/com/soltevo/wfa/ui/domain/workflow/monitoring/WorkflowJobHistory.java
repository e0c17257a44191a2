/*
 * Holds one history entry of a workflow job: when it happened, the job status at that point, a
 * message and the user involved.
 */
package com.soltevo.wfa.ui.domain.workflow.monitoring;

import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.users.User;

import java.util.Date;

/**
 * One entry of a workflow job's history, as shown in the monitoring view.
 */
public class WorkflowJobHistory {
	private Date time;
	/**
	 * This is the job model's JobStatus, not the web service class ws.model.JobStatus of the same
	 * simple name.
	 */
	private JobStatus status;
	private String message;
	private User user;

	public WorkflowJobHistory() {
	}

	public WorkflowJobHistory(Date time, JobStatus status, String message, User user) {
		this.time = time;
		this.status = status;
		this.message = message;
		this.user = user;
	}

	public Date getTime() {
		return time;
	}

	/**
	 * Stores the given Date itself, so later changes to that Date object show here too.
	 */
	public void setTime(Date time) {
		this.time = time;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
