/*
 * Enumerates the ten status values a workflow execution job can take.
 */
package com.soltevo.wfa.ui.domain.workflow.monitoring;

public enum WorkflowExecutionJobStatus {
	ABORTING, CANCELED, COMPLETED, EXECUTION, FAILED, OBSOLETE, PAUSED, PENDING, PLANNING, SCHEDULED;
}
