/*
 * Persists the link between one schedule and one workflow, along with the user inputs to pass when
 * it runs, an execution comment, a status and who last updated it. Plain inputs and passwords are
 * kept in two maps that are both mapped onto the same join table; one reads its value column and
 * the other its password column. The named queries load every association, those for a given
 * schedule id or workflow id, or only the ACTIVE ones. Reading the inputs merges both maps into
 * one string view in which passwords are masked.
 */
package com.soltevo.wfa.job.model;

import com.soltevo.wfa.common.MapPasswordWrapper;
import com.soltevo.wfa.common.MapValueWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Each query name is the string constant declared in the class, so a query is looked up by the
 * same constant it was registered under.
 */
@NamedQueries({
    @NamedQuery(name = ScheduleAssociation.GET_ALL_ASSOCIATIONS,
        query = "SELECT sa FROM ScheduleAssociation sa "),
    @NamedQuery(name = ScheduleAssociation.GET_ASSOCIATIONS_BY_SCHEDULE_ID,
        query = "SELECT sa FROM ScheduleAssociation sa WHERE sa.scheduleInfo.id = :scheduleId"),
    @NamedQuery(name = ScheduleAssociation.GET_ASSOCIATIONS_BY_WORKFLOW_ID,
        query = "SELECT sa FROM ScheduleAssociation sa WHERE sa.workflowId = :workflowId"),
    @NamedQuery(name = ScheduleAssociation.GET_ALL_ACTIVE_ASSOCIATIONS,
        query = "SELECT sa FROM ScheduleAssociation sa WHERE sa.status = 'ACTIVE'")
})
@Table(catalog = "wfa")
@Entity
public class ScheduleAssociation {

    public static final String GET_ALL_ASSOCIATIONS = "GET_ALL_ASSOCIATIONS";
    public static final String GET_ASSOCIATIONS_BY_SCHEDULE_ID = "GET_ASSOCIATIONS_BY_SCHEDULE_ID";
    public static final String GET_ASSOCIATIONS_BY_WORKFLOW_ID = "GET_ASSOCIATIONS_BY_WORKFLOW_ID";
    public static final String GET_ALL_ACTIVE_ASSOCIATIONS = "GET_ALL_ACTIVE_ASSOCIATIONS";

    @Id
    @GeneratedValue
    private int id;

    // Because of @NotNull, bean validation rejects an association that has no schedule.
    @OneToOne
    @JoinColumn(name = "schedule_id")
    @NotNull
    private JobScheduleInfo scheduleInfo;

    // Shares its join table and key column with userPasswordsMap below, and this map reads the
    // value column of each row.
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "schedule_association_user_input", joinColumns = @JoinColumn(name = "schedule_association_id"))
    @MapKeyColumn(name = "user_input")
    @Column(name = "value")
    private Map<String, MapValueWrapper> userInputsMap;

    // Uses the same join table and user_input key as userInputsMap but maps the password column,
    // so the two fields are separate mappings over one table.
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "schedule_association_user_input", joinColumns = @JoinColumn(name = "schedule_association_id"))
    @MapKeyColumn(name = "user_input")
    @Column(name = "password")
    private Map<String, MapPasswordWrapper> userPasswordsMap;

    private int workflowId;

    private String workflowName;

    private String executionComment;

    // Stored as the enum name rather than the ordinal, and a new association starts as ACTIVE, so
    // the active-associations query returns it.
    @Enumerated(EnumType.STRING)
    private ScheduleAssociationStatus status = ScheduleAssociationStatus.ACTIVE;

    private String updatedBy;

    private Date updatedOn;

    public ScheduleAssociation() {
    }

    // Accepts only a CronJobSchedule and keeps the given maps by reference, so later changes the
    // caller makes to them are seen here; workflowName stays null and status stays ACTIVE.
    public ScheduleAssociation(CronJobSchedule schedule, int workflowId,
                               Map<String, MapValueWrapper> userInputsMap,
                               Map<String, MapPasswordWrapper> userPasswordsMap,
                               String executionComment) {
        this.scheduleInfo = schedule;
        this.workflowId = workflowId;
        this.userInputsMap = userInputsMap;
        this.userPasswordsMap = userPasswordsMap;
        this.executionComment = executionComment;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getExecutionComment() {
        return executionComment;
    }

    public void setExecutionComment(String executionComment) {
        this.executionComment = executionComment;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public int getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(int workflowId) {
        this.workflowId = workflowId;
    }

    /**
     * Returns a <b>Map</b> with user inputs to display. Any passwords will be
     * returned with '******' pattern.
     *
     * @return {@code Map<String, String>} of workflow user inputs;
     * {@code null} if no user inputs was specified.
     */
    public Map<String, String> getUserInputsMap() {
        // Null comes back only when both maps are missing, and if either one is present the result
        // is a new map, which may be empty.
        if (userInputsMap == null && userPasswordsMap == null) {
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();
        if (userInputsMap != null) {
            for (Map.Entry<String, MapValueWrapper> entry : userInputsMap.entrySet()) {
                // Unwraps each plain value into its string.
                result.put(entry.getKey(), entry.getValue().getValue());
            }
        }

        // Passwords are added after plain inputs, so a key found in both maps ends up masked:
        // inputs {host=a, pwd=x} and passwords {pwd} give {host=a, pwd=******}.
        if (userPasswordsMap != null) {
            for (Map.Entry<String, MapPasswordWrapper> entry : userPasswordsMap.entrySet()) {
                result.put(entry.getKey(), "******");
            }
        }

        return result;
    }

    /**
     * Sets the {@code userInputsMap} and converts it into {@code Map<String,
     * MapValueWrapper>}.
     *
     * @param userInputsMap {@code Map<String, String>} of workflow user input
     *                      values
     */
    public void setUserInputsMap(Map<String, String> userInputsMap) {
        // Replaces only the plain-input map and leaves userPasswordsMap as it was; the argument
        // must not be null, because convert iterates it directly.
        this.userInputsMap = convert(userInputsMap);
    }

    public JobScheduleInfo getScheduleInfo() {
        return scheduleInfo;
    }

    public void setScheduleInfo(JobScheduleInfo scheduleInfo) {
        this.scheduleInfo = scheduleInfo;
    }

    public ScheduleAssociationStatus getStatus() {
        return status;
    }

    public void setStatus(ScheduleAssociationStatus status) {
        this.status = status;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    // Builds a new HashMap with each value wrapped in a new MapValueWrapper, so later changes to
    // the caller's map do not reach this entity.
    private Map<String, MapValueWrapper> convert(Map<String, String> input) {
        Map<String, MapValueWrapper> result = new HashMap<String, MapValueWrapper>();
        for (Map.Entry<String, String> entry : input.entrySet()) {
            result.put(entry.getKey(), new MapValueWrapper(entry.getValue()));
        }

        return result;
    }

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ScheduleAssociation that = (ScheduleAssociation) o;

		// Compares every persisted field except id, updatedBy and updatedOn, so two rows with the
		// same content are equal even if they were saved separately.
		if (workflowId != that.workflowId) return false;
		if (executionComment != null ? !executionComment.equals(that.executionComment) : that.executionComment != null)
			return false;
		if (scheduleInfo != null ? !scheduleInfo.equals(that.scheduleInfo) : that.scheduleInfo != null) return false;
		if (status != that.status) return false;
		if (userInputsMap != null ? !userInputsMap.equals(that.userInputsMap) : that.userInputsMap != null)
			return false;
		if (userPasswordsMap != null ? !userPasswordsMap.equals(that.userPasswordsMap) : that.userPasswordsMap != null)
			return false;
		if (workflowName != null ? !workflowName.equals(that.workflowName) : that.workflowName != null) return false;

		return true;
	}

	@Override
    public int hashCode() {
        // Combines the same seven fields that equals compares in a multiply-by-31 chain, which
        // keeps the hash consistent with equality.
        int result = scheduleInfo != null ? scheduleInfo.hashCode() : 0;
        result = 31 * result + (userInputsMap != null ? userInputsMap.hashCode() : 0);
        result = 31 * result + (userPasswordsMap != null ? userPasswordsMap.hashCode() : 0);
        result = 31 * result + workflowId;
        result = 31 * result + (workflowName != null ? workflowName.hashCode() : 0);
        result = 31 * result + (executionComment != null ? executionComment.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }
}
