/*
 * Carries one workflow job's status to web service callers as flat data: a status text, an error
 * message, the workflow and schedule names, three time texts, a comment, the return-parameter and
 * user-input-value arrays, and the execution progress. No field is checked or converted here. The
 * status and times stay plain strings exactly as the caller supplies them, so their format is
 * entirely the caller's choice.
 */
package com.soltevo.wfa.ws.model;

/**
 * Status of a workflow job for the web service. Times are formatted dates; the progress is set apart.
 */
public class JobStatus {
    /**
     * Holds the status as text rather than the job model's status type, so its spelling is
     * whatever the caller passes.
     */
    private String jobStatus;
    private String errorMessage;
    private String workflowName;
    private String scheduleName;
    private String startTime;
    private String endTime;
    private String plannedExecutionTime;
    private String comment;
    /**
     * Both arrays stay null until set, and they are stored and returned without copying, so a
     * caller that changes an element changes this object.
     */
    private ReturnParameter[] returnParameters;
    private UserInputValue[] userInputValues;
    private WorkflowExecutionProgress workflowExecutionProgress;

    /**
     * Leaves every field null, the progress included.
     */
    public JobStatus() {
    }

    /**
     * Leaves the progress unset: callers add it with setWorkflowExecutionProgress.
     */
    @Deprecated
    public JobStatus(String jobStatus, String errorMessage, String workflowName, String scheduleName, String startTime, String endTime, String plannedExecutionTime, String comment, ReturnParameter[] returnParameters, UserInputValue[] userInputValues) {
        // Copies the ten arguments one to one, in the order the fields are declared; none is
        // checked.
        this.jobStatus = jobStatus;
        this.errorMessage = errorMessage;
        this.workflowName = workflowName;
        this.scheduleName = scheduleName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.plannedExecutionTime = plannedExecutionTime;
        this.comment = comment;
        this.returnParameters = returnParameters;
        this.userInputValues = userInputValues;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getPlannedExecutionTime() {
        return plannedExecutionTime;
    }

    public void setPlannedExecutionTime(String plannedExecutionTime) {
        this.plannedExecutionTime = plannedExecutionTime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ReturnParameter[] getReturnParameters() {
        return returnParameters;
    }

    public void setReturnParameters(ReturnParameter[] returnParameters) {
        this.returnParameters = returnParameters;
    }

    public UserInputValue[] getUserInputValues() {
        return userInputValues;
    }

    public void setUserInputValues(UserInputValue[] userInputValues) {
        this.userInputValues = userInputValues;
    }

    public WorkflowExecutionProgress getWorkflowExecutionProgress() {
        return workflowExecutionProgress;
    }

    public void setWorkflowExecutionProgress(WorkflowExecutionProgress workflowExecutionProgress) {
        this.workflowExecutionProgress = workflowExecutionProgress;
    }

}
