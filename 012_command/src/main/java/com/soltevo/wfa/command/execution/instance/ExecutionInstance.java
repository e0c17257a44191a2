package com.soltevo.wfa.command.execution.instance;

import com.soltevo.wfa.command.execution.instance.log.ExecutionLogMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A session in which a running script may call back into WFA: it logs, reads credentials and
 * reports progress under /rest/execution/&lt;kind&gt;/&lt;uuid&gt; until it completes or expires. All
 * kinds share one table.
 */
@Entity
@Table(catalog = "wfa", name = "execution_instance")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class ExecutionInstance {

    @Id
    @GeneratedValue
    private int id;
    private String uuid = UUID.randomUUID().toString();
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();
    @Temporal(TemporalType.TIMESTAMP)
    private Date expirationDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date completionDate;
    @Enumerated(EnumType.STRING)
    private ExecutionInstanceStatus status = ExecutionInstanceStatus.IN_PROGRESS;
    @OneToMany(mappedBy = "executionInstance")
    @OrderBy("id")
    private List<ExecutionLogMessage> messages = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public ExecutionInstanceStatus getStatus() {
        return status;
    }

    public void setStatus(ExecutionInstanceStatus status) {
        this.status = status;
    }

    public List<ExecutionLogMessage> getMessages() {
        return messages;
    }

    /**
     * The REST path of this instance below /rest, e.g. "/execution/command/&lt;uuid&gt;".
     */
    public String getUri() {
        return "/execution" + getSpecificUri() + "/" + uuid;
    }

    /**
     * The path segment of this kind of instance, e.g. "/command".
     */
    protected abstract String getSpecificUri();

    public abstract String getCommandName();

    /**
     * Prefix of this instance's lines in the log file; null for none.
     */
    public abstract String getLogMessageHeader();
}
