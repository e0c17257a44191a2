/*
 * Holds a failed execution's name, time stamp and error message as plain strings with no checks.
 * The time stamp stays as text rather than a date type.
 */
package com.soltevo.wfa.engine.monitoring.dto;

/**
 * A failed workflow execution as the ASUP data lists it.
 */
public class FailedWorkflowDto {

    private String name;
    private String failedTimeStamp;
    private String errorMessage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFailedTimeStamp() {
        return failedTimeStamp;
    }

    public void setFailedTimeStamp(String failedTimeStamp) {
        this.failedTimeStamp = failedTimeStamp;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
