package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.job.model.JobStatus;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;

/**
 * One row of the execution list: a workflow job execution with its latest status, read by the
 * native query WorkflowDaoQueries.LATEST_WORKFLOW_EXECUTION_HEADERS (a column per field), or a
 * future execution of a recurring schedule computed in memory (id 0). Read-only: no table of its
 * own.
 */
@Entity
@Immutable
@Subselect("SELECT * FROM wfa.job_execution WHERE 1 = 0")
public class WorkflowExecution implements Serializable {

    @Id
    @Column(name = "id")
    public int id;

    @Column(name = "next_planned_execution")
    public long nextPlannedExecution;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    public JobStatus status;

    @Enumerated(EnumType.STRING)
    @Column(name = "phase")
    public Phase phase;

    @Column(name = "reservation_cleaned")
    public Boolean reservationCleaned;

    @Column(name = "workflow_name")
    public String workflowName;

    @Column(name = "workflow_id")
    public int workflowId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created")
    public Date created;

    @Column(name = "workflow_execution_comment")
    public String workflowExecutionComment;

    @Column(name = "current_command_index")
    public Integer currentCommandIndex;

    @Column(name = "commands_number")
    public Integer commandsNumber;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_update_time")
    public Date lastUpdateTime;

    @Column(name = "user_name")
    public String userName;

    @Column(name = "schedule_type")
    public String scheduleType;

    @Column(name = "max_id")
    public Integer maxId;

    @Column(name = "min_id")
    public Integer minId;

    @Column(name = "association_id")
    public Integer associationId;

    @Column(name = "schedule_name")
    public String scheduleName;

    // Epoch milliseconds of the job history.
    @Column(name = "latest_status_change")
    public Long latestStatusChange;

    @Column(name = "breakpoint_comment")
    public String breakpointComment;

    @Column(name = "start_time")
    public Long startTime;

    @Column(name = "end_time")
    public Long endTime;

    public WorkflowExecution() {
    }

    /**
     * A future execution of a schedule association: scheduled at executionDate, created by
     * updatedBy.
     */
    public WorkflowExecution(String workflowName, int workflowId, Date executionDate, String scheduleType,
                             int associationId, String scheduleName, String comment, String updatedBy) {
        this.workflowName = workflowName;
        this.workflowId = workflowId;
        this.nextPlannedExecution = executionDate.getTime();
        this.created = executionDate;
        this.scheduleType = scheduleType;
        this.associationId = associationId;
        this.scheduleName = scheduleName;
        this.workflowExecutionComment = comment;
        this.userName = updatedBy;
        this.status = JobStatus.SCHEDULED;
        this.phase = Phase.PENDING_PLANNING;
    }

    /**
     * Orders executions by planned time, then by schedule association; two executions of one
     * association at the same time count as one.
     */
    public static class WorkflowExecutionScheduleComparator implements Comparator<WorkflowExecution>, Serializable {
        @Override
        public int compare(WorkflowExecution o1, WorkflowExecution o2) {
            int result = Long.compare(o1.nextPlannedExecution, o2.nextPlannedExecution);
            if (result == 0) {
                result = Integer.compare(o1.associationId == null ? 0 : o1.associationId, o2.associationId == null ? 0 : o2.associationId);
            }
            return result;
        }
    }
}
