package com.soltevo.wfa.job.model;

import com.soltevo.wfa.users.User;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Type;

/**
 * One status change of a job execution: when, by whom, to which status, with an optional message.
 * The queue is the execution's queue at the time of the change; time is stored in epoch
 * milliseconds, as the native SQL on job_history compares it.
 */
@NamedQueries({
        @NamedQuery(name = JobHistory.GET_BY_EXEC_ID,
                query = "SELECT jh FROM JobHistory AS jh " +
                        "WHERE jh.jobExecution.id = :jobExecutionId ORDER BY jh.time, jh.id")
})
@Entity
@Table(catalog = "wfa")
public class JobHistory {

    // History of one execution, oldest first.
    public static final String GET_BY_EXEC_ID = "GET_BY_EXEC_ID";

    @Id
    @GeneratedValue
    private int id;

    @ManyToOne
    @JoinColumn(name = "job_execution_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private JobExecution jobExecution;

    @Type(type = "com.soltevo.wfa.common.persistence.DateAsBigInt")
    private Date time;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @Enumerated(EnumType.STRING)
    private JobStatus status;

    // Up to 0xFFFF characters, as JobsDaoImpl caps it.
    @Lob
    private String message;

    private String queue;

    public JobHistory() {
    }

    public JobHistory(JobExecution jobExecution, Date time, User user, JobStatus status, String message) {
        this.jobExecution = jobExecution;
        this.time = time;
        this.user = user;
        this.status = status;
        this.message = message;
        this.queue = jobExecution.getExecutionQueueName();
    }

    public Date getTime() {
        return time;
    }

    public User getUser() {
        return user;
    }

    public JobStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getQueue() {
        return queue;
    }
}
