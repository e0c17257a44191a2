package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.NoBodySupported;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Input passed when executing or scheduling a workflow.
 */
@XmlRootElement(name = "workflowInput")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowInput")
@NoBodySupported
@Data
public class WorkflowInput {

    /**
     * Used both to split and to join key and value.
     */
    private static final String EQUALS = "=";

    /**
     * List of user inputs in key and value pair for the workflow.
     */
    @XmlElement(name = "userInputEntry")
    @XmlElementWrapper(name = "userInputValues")
    @JsonProperty("userInputValues")
    @ApiModelProperty("List of user inputs in key and value pair for the workflow. ")
    private List<KeyAndValuePair> userInputKeyValues;

    /**
     * Workflow execution date and time.<br>
     * For example: 9/23/11 2:59 PM.<br>
     * Relevant only for executing or resuming jobs.<br>
     * If left empty, the job will be executed immediately.
     */
    @XmlElement
    @ApiModelProperty(value = "Workflow execution date and time.  For example: 9/23/11 2:59 PM. Relevant only for executing or resuming jobs. If left empty, the job will be executed immediately.")
    private String executionDateAndTime;

    /**
     * Schedule Id of the workflow.<br>
     * Used for schedule workflow executions.
     */
    @XmlElement
    @ApiModelProperty("Schedule Id of the workflow. Used for schedule workflow executions.")
    private Integer scheduleId;

    /**
     * A free form string that can be used to describe the action by the client.<br>
     * This comment is stored against the job and can be retrieved later by the client.
     */
    @XmlElement
    @ApiModelProperty(value = "A free form string that can be used to describe the action by the client. This comment is stored against the job and can be retrieved later by the client.")
    private String comments;

    /**
     * @return the userInputKeyValues
     */
    public List<KeyAndValuePair> getUserInputKeyValues() {
        return userInputKeyValues;
    }

    /**
     * Set the user input variables from key=value based array
     * 
     * @param userInputEqualsValue
     */
    public void setUserInputKeyValues(final String[] userInputEqualsValue) {
        // A null array clears the inputs to null, not to an empty list.
        if (userInputEqualsValue == null) {
            this.userInputKeyValues = null;
            return;
        }
        // Replaces any previous list rather than appending to it.
        this.userInputKeyValues = new ArrayList<KeyAndValuePair>();
        for (final String iev : userInputEqualsValue) {
            // A null element throws NullPointerException. The separator is a regex but has no
            // special meaning. Trailing empty parts are dropped, so "a=" yields one part.
            final String[] s = iev.split(EQUALS);
            // Entries without exactly one separator are skipped silently: "a=" and "a=b=c" are
            // lost, while "=b" is kept with an empty key.
            if (s.length == 2) {
                final KeyAndValuePair entry = new KeyAndValuePair();
                entry.setKey(s[0]);
                entry.setValue(s[1]);
                this.userInputKeyValues.add(entry);
            }
        }
    }

    /**
     * Get the user input values in an array of key=value
     * 
     * @return the userInputEqualsValue
     */
    @ApiModelProperty(hidden = true)
    public String[] getUserInputEqualsValue() {
        // Null stays null rather than becoming an empty array.
        if (userInputKeyValues == null) {
            return null;
        }
        final String[] userInputEqualsValues = new String[userInputKeyValues.size()];
        int i = 0;
        for (final KeyAndValuePair entry : userInputKeyValues) {
            // Null keys or values come out as the text "null". A value containing the separator
            // cannot be parsed back by setUserInputKeyValues.
            userInputEqualsValues[i++] = entry.getKey() + EQUALS + entry.getValue();
        }
        return userInputEqualsValues;
    }

    /**
     * Lombok skips its generated setUserInputKeyValues because a method with that name exists, so
     * this is the only List setter. It stores the caller's list itself, so later changes to that
     * list show here.
     */
    public void setUserInputKeyValuesList(final List<KeyAndValuePair> keyAndValuePairs) {
        this.userInputKeyValues = keyAndValuePairs;
    }

    /**
     * @return the executionDateAndTime
     */
    public String getExecutionDateAndTime() {
        return executionDateAndTime;
    }

    /**
     * @return the scheduleId
     */
    public Integer getScheduleId() {
        return scheduleId;
    }

    /**
     * @return the comments
     */
    public String getComments() {
        return comments;
    }

    /**
     * @param executionDateAndTime
     *            the executionDateAndTime to set
     */
    public void setExecutionDateAndTime(final String executionDateAndTime) {
        this.executionDateAndTime = executionDateAndTime;
    }

    /**
     * @param scheduleId
     *            the scheduleId to set
     */
    public void setScheduleId(final Integer scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * @param comments
     *            the comments to set
     */
    public void setComments(final String comments) {
        this.comments = comments;
    }

}
