/*
 * JPA entity that records a request to run one workflow: which workflow, who asked, a debug flag,
 * an execution comment, an optional schedule association, and the user's inputs split into plain
 * values and passwords. Constructors wrap incoming string maps into wrapper objects, and the
 * getters rebuild plain string maps from them, with a masked variant that hides password values.
 * createJobExecution turns the configuration into a WorkflowJobExecution whose starting phase
 * depends on the schedule's name. The named queries count configurations per workflow, count
 * scheduled executions that have no schedule association, and list workflow executions newest
 * first.
 */
package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.common.MapPasswordWrapper;
import com.soltevo.wfa.common.MapValueWrapper;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobScheduleInfo;
import com.soltevo.wfa.job.model.ScheduleAssociation;
import com.soltevo.wfa.users.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * The model of workflow job.
 *
 */
@NamedQueries({
        // Only the first two queries take a workflowId parameter; the third filters on the
        // WorkflowJob subtype and orders by id, highest first, and is registered under the name
        // "ALL_WORKFLOW_EXECUTIONS", so callers must use the constant rather than guess the name.
        @NamedQuery(  name = WorkflowJob.COUNT_JOB_CONFIGURATION_BY_WORKFLOW_ID,
                      query = "SELECT COUNT( wej )" +
                        "FROM WorkflowJob AS wej " +
                        "WHERE wej.workflowId = :workflowId"),
        @NamedQuery(  name = WorkflowJob.COUNT_DELAYED_SCHEDULED_JOB_EXECUTIONS_BY_WORKFLOW_ID,
                      query = "SELECT COUNT(je) FROM JobExecution AS je " +
                        "WHERE je.status= 'SCHEDULED' AND je.jobConfiguration.workflowId = :workflowId " +
                        "AND je.jobConfiguration.scheduleAssociation IS NULL"),
        @NamedQuery(  name = WorkflowJob.LATEST_WORKFLOW_EXECUTIONS,
                      query = "SELECT je FROM JobExecution AS je " +
                        "WHERE je.jobConfiguration.class = WorkflowJob " +
                        "ORDER BY je.id DESC")
}
)
@Entity
public class WorkflowJob extends JobConfiguration {

    /**
     * Named query, counts the job configurations that use the specified workflow.
     * Required parameter: workflowId
     */
    public static final String COUNT_JOB_CONFIGURATION_BY_WORKFLOW_ID =
        "COUNT_JOB_CONFIGURATION_BY_WORKFLOW_ID";
    
    /**
     * Named query, checks if any delayed scheduled executions exist that use the specified workflow.
     * Required parameter: workflowId
     */
    public static final String COUNT_DELAYED_SCHEDULED_JOB_EXECUTIONS_BY_WORKFLOW_ID = 
        "COUNT_DELAYED_SCHEDULED_JOB_EXECUTIONS_BY_WORKFLOW_ID";
    
    /**
     * Named query, retrieves all workflow executions, latest first.
     */
    public static final String LATEST_WORKFLOW_EXECUTIONS =
        "ALL_WORKFLOW_EXECUTIONS";
    
    /**
     * The prefix used in generating names for WorkflowJob.
     */
    public static final String WORKFLOW_JOB_NAME_PREFIX = "Workflow Execution";

    /**
     * The identifier of the workflow to run.
     */
    private Integer workflowId;

    /**
     * The name of the workflow to run.
     */
    private String workflowName;

    // Set only by the constructors that take a User, otherwise null until setUser is called.
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    // Defaults to false; no constructor sets it, so only setDebugLogLevel changes it.
    private boolean debugLogLevel;

    // Plain inputs and passwords are both mapped to job_workflow_user_input, keyed by
    // job_configuration_id and user_input; this map reads the value column. Both maps load
    // eagerly, so they are filled as soon as the entity is loaded.
    @ElementCollection(fetch=FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "job_workflow_user_input", joinColumns = @JoinColumn(name = "job_configuration_id"))
    @MapKeyColumn(name = "user_input")
    @Column(name = "value")
    private Map<String, MapValueWrapper> userInputs;
    // Reads the password column of the same table as userInputs; it stays null when a constructor
    // without a password map is used.
    @ElementCollection(fetch=FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "job_workflow_user_input", joinColumns = @JoinColumn(name = "job_configuration_id"))
    @MapKeyColumn(name = "user_input")
    @Column(name = "password")
    private Map<String, MapPasswordWrapper> userPasswords;

    // Part of equals, hashCode and toString, unlike user and debugLogLevel.
    private String workflowExecutionComment;

    // A schedule_association_id that matches no row loads as null instead of failing the load: the column keeps
    // the id of a removed association, so the schema holds no foreign key for it.
    @OneToOne
    @JoinColumn(name = "schedule_association_id", nullable = true, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotFound(action= NotFoundAction.IGNORE)
    private ScheduleAssociation scheduleAssociation;

    // JPA needs this to build the entity on load; it leaves every field at its default, with both
    // input maps null.
    public WorkflowJob() {
    }

    // Passwords stay null here, so getPasswordInputs returns null and getUserInputs returns only
    // the plain values.
    public WorkflowJob(
            JobScheduleInfo jobScheduleInfo,
            int workflowId,
            Map<String, String> userInputs,
            User user) {
        super(jobScheduleInfo);
        this.workflowId = workflowId;
        this.userInputs = convert(userInputs);
        this.user = user;
    }

    // Same as the form above but leaves user null.
    public WorkflowJob(JobScheduleInfo jobScheduleInfo, int workflowId, Map<String, String> userInputs) {
        super(jobScheduleInfo);
        this.workflowId = workflowId;
        this.userInputs = convert(userInputs);
    }

    // Both maps must be non-null because the converters iterate them; a key present in both ends
    // up with its password value in getUserInputs.
    public WorkflowJob(
            JobScheduleInfo jobScheduleInfo,
            int workflowId,
            Map<String, String> userInputs,
            Map<String, String> userPasswords,
            User user) {
        super(jobScheduleInfo);
        this.workflowId = workflowId;
        this.userInputs = convert(userInputs);
        this.userPasswords = convertToPasswordMap(userPasswords);
        this.user = user;
    }

    public WorkflowJob(
            JobScheduleInfo jobScheduleInfo,
            int workflowId,
            Map<String, String> userInputs,
            Map<String, String> userPasswords) {
        super(jobScheduleInfo);
        this.workflowId = workflowId;
        this.userInputs = convert(userInputs);
        this.userPasswords = convertToPasswordMap(userPasswords);
    }

    /**
     * @see com.soltevo.wfa.job.model.JobConfiguration
     */
    @Override
    public String getName() {
        // No constructor sets workflowName, so this gives "Workflow Execution - null" until
        // setWorkflowName runs; with "Backup" it gives "Workflow Execution - Backup".
        return WORKFLOW_JOB_NAME_PREFIX + " - " + workflowName;
    }

    /**
     * @return The identifier of the workflow to execute.
     */
    public int getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Integer workflowId) {
        this.workflowId = workflowId;
    }

    public Map<String, String> getUserInputs() {
        // Null only when both maps are null; two empty maps give an empty result.
        if (this.userInputs == null && this.userPasswords == null) {
            return null;
        }

        // A new HashMap is built on every call, so changes to the result do not reach the stored
        // wrappers.
        Map<String, String> result = new HashMap<String, String>();
        if (this.userInputs != null) {
            for (Entry<String, MapValueWrapper> entry : this.userInputs.entrySet()) {
                result.put(entry.getKey(), entry.getValue().getValue());
            }
        }
        // Passwords are copied after plain values, so for a key in both maps the password wins:
        // host=a as input and host=b as password give host=b.
        if (this.userPasswords != null) {
            for (Entry<String, MapPasswordWrapper> entry : this.userPasswords.entrySet()) {
                result.put(entry.getKey(), entry.getValue().getPassword());
            }
        }
        return result;
    }

    public Map<String, String> getMaskedUserInputs() {
        if (this.userInputs == null && this.userPasswords == null) {
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();
        if (this.userInputs != null) {
            for (Entry<String, MapValueWrapper> entry : this.userInputs.entrySet()) {
                result.put(entry.getKey(), entry.getValue().getValue());
            }
        }
        if (this.userPasswords != null) {
            for (Entry<String, MapPasswordWrapper> entry : this.userPasswords.entrySet()) {
                // Every password is replaced by six asterisks whatever its length, keeping its
                // key; a key shared with userInputs therefore shows the mask.
                result.put(entry.getKey(), "******");
            }
        }
        return result;
    }

    // Depends only on userPasswords: it returns null when that map is null even if plain inputs
    // exist.
    public Map<String, String> getPasswordInputs() {
        if (this.userPasswords == null) {
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();
        for (Entry<String, MapPasswordWrapper> entry : this.userPasswords.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getPassword());
        }
        return result;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Not supported for workflow jobs.
     */
    public String getQueueName() {
        // Always throws; WorkflowJobExecution.getExecutionQueueName chooses the queue from the
        // execution phase instead.
        throw new WfaException("com.soltevo.wfa.engine.job.WorkflowJob.getQueueName() should not be called");
    }

    public boolean isDebugLogLevel() {
        return debugLogLevel;
    }

    public void setDebugLogLevel(boolean debugLogLevel) {
        this.debugLogLevel = debugLogLevel;
    }

      /**
     * @return The comment associated with the workflow job
     */
    public String getWorkflowExecutionComment() {
        return workflowExecutionComment;
    }

    /**
     * Sets the comment associated with the execution of the workflow job
     *
     * @param workflowExecutionComment The comment
     */
    public void setWorkflowExecutionComment(String workflowExecutionComment) {
        this.workflowExecutionComment = workflowExecutionComment;
    }

    public ScheduleAssociation getScheduleAssociation() {
        return scheduleAssociation;
    }

    public void setScheduleAssociation(ScheduleAssociation scheduleAssociation) {
        this.scheduleAssociation = scheduleAssociation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass state must match first; workflowName, user, debugLogLevel and
        // scheduleAssociation are not compared.
        if (!super.equals(o)) return false;

        WorkflowJob that = (WorkflowJob) o;

        if (!workflowId.equals(that.workflowId)) return false;
        if (userInputs != null ? !userInputs.equals(that.userInputs) : that.userInputs != null) return false;
        if (userPasswords != null ? !userPasswords.equals(that.userPasswords) : that.userPasswords != null) return false;
        if (workflowExecutionComment != null ? !workflowExecutionComment.equals(that.workflowExecutionComment) : that.workflowExecutionComment != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same fields as equals, so equal jobs hash alike; the maps contribute through
        // their own hashCode, which depends on the wrapper values.
        result = 31 * result + workflowId.intValue();
        result = 31 * result + (userInputs != null ? userInputs.hashCode() : 0);
        result = 31 * result + (userPasswords != null ? userPasswords.hashCode() : 0);
        result = 31 * result + (workflowExecutionComment != null ? workflowExecutionComment.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The maps print through their wrappers' toString, and the superclass text follows after a
        // space.
        return "WorkflowJob{" +
                "workflowId=" + workflowId +
                ", workflowName='" + workflowName + '\'' +
                ", userInputs=" + userInputs +
                ", userPasswords=" + userPasswords +
                ", executionComment=" + workflowExecutionComment +
                '}' + " " + super.toString();
    }

    // Each value is wrapped under the same key in a new HashMap; input must not be null, and an
    // empty map gives an empty map.
    private Map<String, MapValueWrapper> convert(Map<String, String> input) {
        Map<String, MapValueWrapper> result = new HashMap<String, MapValueWrapper>();
        for (Entry<String, String> entry : input.entrySet()) {
            result.put(entry.getKey(), new MapValueWrapper(entry.getValue()));
        }
        return result;
    }

    // Same pattern as convert, wrapping each value in a MapPasswordWrapper instead.
    private Map<String, MapPasswordWrapper> convertToPasswordMap(Map<String, String> input) {
        Map<String, MapPasswordWrapper> result = new HashMap<String, MapPasswordWrapper>();
        for (Entry<String, String> entry : input.entrySet()) {
            result.put(entry.getKey(), new MapPasswordWrapper(entry.getValue()));
        }
        return result;
    }

    /**
     * Create a JobExecution from this.
     *
     * @param runNow Whether the job should be run now.
     *
     * @return The created JobExecution.
     */
    public JobExecution createJobExecution(boolean runNow) {
        // A schedule named exactly "Cron" starts the execution in DELAYED_PLANNING; any other name
        // uses the two-argument constructor, whose phase defaults to PENDING_PLANNING. Both
        // branches take the planned time from getNextExecutionTime.
        if(super.getScheduleInfo().getName().equals("Cron")) {
            return new WorkflowJobExecution(getScheduleInfo().getNextExecutionTime(), this, Phase.DELAYED_PLANNING);
        } else {
            return new WorkflowJobExecution(getScheduleInfo().getNextExecutionTime(), this);
        }
    }
}
