/*
 * Lists the six execution states tracked by the monitoring model.
 */
package com.soltevo.wfa.engine.monitoring.model;

public enum Status {
	SCHEDULED, EXECUTING, FAILURE, COMPLETED, CANCELED, PAUSED
}
