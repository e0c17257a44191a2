/*
 * JPA entity holding one log line of an execution instance, with its level and the time it was
 * created. The named queries join each message to a JobExecutionInstance by id and filter by job.
 * They can also filter by workflow execution result and by command row and column. Results come
 * back in ascending generated-id order.
 */
package com.soltevo.wfa.command.execution.instance.log;

import com.soltevo.wfa.command.execution.instance.ExecutionInstance;
import com.soltevo.wfa.command.log.Level;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(catalog = "wfa", name = "execution_log_message")
@NamedQueries({
    // Each query is a theta join: the message's executionInstance id must equal a
    // JobExecutionInstance id, so a message whose instance has no matching JobExecutionInstance
    // row never appears in these results.
    @NamedQuery(name = ExecutionLogMessage.GET_EXECUTION_LOG_MESSAGES_BY_JOBID, query = "SELECT elm FROM ExecutionLogMessage AS elm, JobExecutionInstance jei WHERE jei.jobId =:jobId AND elm.executionInstance.id = jei.id ORDER BY elm.id ASC"),
    @NamedQuery(name = ExecutionLogMessage.GET_EXECUTION_LOG_MESSAGES_BY_JOBID_AND_WERID, query = "SELECT elm FROM ExecutionLogMessage AS elm, JobExecutionInstance jei WHERE jei.jobId =:jobId AND elm.executionInstance.id = jei.id AND jei.workflowExecutionResultId = :workflowExecutionResultId ORDER BY elm.id ASC"),
    @NamedQuery(name = ExecutionLogMessage.GET_EXECUTION_LOG_MESSAGES_BY_COMMAND, query = "SELECT elm FROM ExecutionLogMessage AS elm, JobExecutionInstance jei WHERE jei.jobId =:jobId AND jei.commandRow =:commandRow AND jei.commandColumn =:commandColumn AND elm.executionInstance.id = jei.id AND jei.workflowExecutionResultId = :workflowExecutionResultId ORDER BY elm.id ASC"),
})
public class ExecutionLogMessage {

    // Query names used to look up the declarations above; each must match a name attribute
    // exactly.
    public static final String GET_EXECUTION_LOG_MESSAGES_BY_JOBID = "GET_EXECUTION_LOG_MESSAGES_BY_JOBID";
    public static final String GET_EXECUTION_LOG_MESSAGES_BY_JOBID_AND_WERID = "GET_EXECUTION_LOG_MESSAGES_BY_JOBID_AND_WERID";
    public static final String GET_EXECUTION_LOG_MESSAGES_BY_COMMAND = "GET_EXECUTION_LOG_MESSAGES_BY_COMMAND";

    @Id
    @GeneratedValue
    private int id;
    // Owning side of the link; the foreign key is the execution_instance_id column of this table.
    @ManyToOne
    @JoinColumn(name = "execution_instance_id")
    private ExecutionInstance executionInstance;
    // Stored through the custom Hibernate type named here instead of a standard temporal mapping.
    @Type(type = "com.soltevo.wfa.common.persistence.DateAsBigInt")
    private Date date;
    @Enumerated(EnumType.STRING)
    private Level level;
    // a line of a script's output or log, as long as the script wrote it
    @Column(columnDefinition = "text")
    private String message;

    // Stamps the date at construction, not at persist, so a message keeps its creation time even
    // if it is saved later.
    public ExecutionLogMessage(ExecutionInstance executionInstance, Level level, String message) {
        this.executionInstance = executionInstance;
        this.date = new Date();
        this.level = level;
        this.message = message;
    }

    // No-argument constructor for JPA; all fields stay unset until loaded or set.
    public ExecutionLogMessage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ExecutionInstance getExecutionInstance() {
        return executionInstance;
    }

    public void setExecutionInstance(ExecutionInstance executionInstance) {
        this.executionInstance = executionInstance;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date timestamp) {
        this.date = timestamp;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
