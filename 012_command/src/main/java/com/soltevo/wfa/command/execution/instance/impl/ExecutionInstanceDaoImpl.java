/*
 * Persists and looks up execution instances and their log messages through a JPA EntityManager,
 * running as a stateless EJB. Each create method builds an instance, sets an expiry from
 * calculateExpirationDate using the global maximum and default session timeouts, and persists it.
 * The job variant first reuses any instance keyed by job, command cell and workflow execution
 * result. Logging methods resolve an instance, persist an ExecutionLogMessage and echo the text to
 * log4j with a header. Old rows are removed by running a SQL file over the raw data source.
 */
package com.soltevo.wfa.command.execution.instance.impl;

import com.soltevo.wfa.command.execution.instance.ApiExecutionInstance;
import com.soltevo.wfa.command.execution.instance.CommandExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceDao;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceStatus;
import com.soltevo.wfa.command.execution.instance.JobExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ScriptExecutionInstance;
import com.soltevo.wfa.command.execution.instance.log.ExecutionLogMessage;
import com.soltevo.wfa.command.log.Level;
import com.soltevo.wfa.common.MapUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.util.SqlShell;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The implementation of the interface of Data Access Object for Execution Instance class.
 */
@Stateless
public class ExecutionInstanceDaoImpl implements ExecutionInstanceDao {
    private static final Logger logger = Logger.getLogger(ExecutionInstanceDaoImpl.class);

    @PersistenceContext(unitName = "wfa-command")
    private EntityManager entityManager;

    /**
     * Used only by purgeExecutionInstances, which bypasses the EntityManager.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    /**
     * Source of the maximum and default session timeouts, which calculateExpirationDate treats as
     * minutes.
     */
    @EJB
    private GlobalConfigDao globalConfigDao;

    @Override
    public JobExecutionInstance createOrGetJobExecutionInstance(
            int jobId, int commandRow, int commandColumn, String commandName, String workflowName, String userName, int timeOutSeconds,
            int workflowId, int workflowExecutionResultId) {
        // A matching instance is reused, so repeated calls for the same job cell and result set it
        // back to IN_PROGRESS and renew its expiry instead of adding rows. JPA ignores persist on
        // an entity that is already managed.
        JobExecutionInstance executionInstance = getJobExecutionInstance(jobId, commandRow, commandColumn, workflowExecutionResultId);
        if (executionInstance == null) {
            executionInstance = new JobExecutionInstance(jobId, commandRow, commandColumn, commandName, workflowName, userName, workflowId,
                    workflowExecutionResultId);
        }
        executionInstance.setStatus(ExecutionInstanceStatus.IN_PROGRESS);
        // The base is the current time, not the creation date, so a reused instance's timeout
        // restarts from this call.
        executionInstance.setExpirationDate(
                calculateExpirationDate(new Date(), timeOutSeconds, globalConfigDao.getExecutionMaxSessionTimeOut()));
        entityManager.persist(executionInstance);
        return executionInstance;
    }

    @Override
    public CommandExecutionInstance createCommandExecutionInstance(String commandName, String userName, int timeOutSeconds) {
        CommandExecutionInstance executionInstance = new CommandExecutionInstance(commandName, userName);
        // Command and API instances count their timeout from the instance's own creation date.
        executionInstance.setExpirationDate(
                calculateExpirationDate(executionInstance.getCreationDate(), timeOutSeconds, globalConfigDao.getExecutionMaxSessionTimeOut()));
        entityManager.persist(executionInstance);
        return executionInstance;
    }

    /**
     * REQUIRES_NEW commits the script instance in its own transaction, independent of the
     * caller's.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ScriptExecutionInstance createScriptExecutionInstance(String dataSourceName, int timeOutSeconds) {
        ScriptExecutionInstance executionInstance = new ScriptExecutionInstance(dataSourceName);
        executionInstance.setExpirationDate(calculateExpirationDate(executionInstance.getCreationDate(), timeOutSeconds,
                globalConfigDao.getExecutionMaxSessionTimeOut() + 60));     // 60 minutes more than the configured max session time out.
        entityManager.persist(executionInstance);
        return executionInstance;
    }

    @Override
    public ApiExecutionInstance createApiExecutionInstance(int timeOutSeconds) {
        ApiExecutionInstance executionInstance = new ApiExecutionInstance();
        executionInstance.setExpirationDate(calculateExpirationDate(executionInstance.getCreationDate(), timeOutSeconds,
                globalConfigDao.getExecutionMaxSessionTimeOut()));
        entityManager.persist(executionInstance);
        return executionInstance;
    }

    @Override
    public ExecutionInstance getExecutionInstance(String uuid) {
        Query query = entityManager.createQuery("FROM ExecutionInstance AS ci WHERE ci.uuid = :uuid").setParameter("uuid", uuid);
        List<?> resultList = query.getResultList();
        // Only the first match is returned; no match yields null rather than an exception.
        return resultList.isEmpty() ? null : (ExecutionInstance) resultList.get(0);
    }

    @Override
    public void closeExecutionInstance(String uuid) {
        // The uuid must exist, since getExecutionInstance gives null for an unknown one. The
        // changes are saved through the managed entity when the transaction commits, with no
        // explicit merge.
        ExecutionInstance executionInstance = getExecutionInstance(uuid);
        executionInstance.setStatus(ExecutionInstanceStatus.COMPLETED);
        executionInstance.setCompletionDate(new Date());
    }

    /**
     * Runs in its own transaction, so the expiry is committed even if the caller's transaction
     * later rolls back; the expiration date is moved to now.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void expireExecutionInstance(String uuid) {
        ExecutionInstance executionInstance = getExecutionInstance(uuid);
        executionInstance.setStatus(ExecutionInstanceStatus.EXPIRED);
        executionInstance.setExpirationDate(new Date());
    }

    @Override
    public int log(String executionInstanceUuid, Level level, String message) {
        ExecutionInstance executionInstance = getExecutionInstance(executionInstanceUuid);
        // Unlike the instance-based overload, an unknown UUID is reported with the UUID in the
        // message.
        if (executionInstance == null) {
            throw new WfaException("No execution instance found for UUID: " + executionInstanceUuid);
        }
        return log(executionInstance, level, message);
    }

    @Override
    public int log(int jobId, int commandRow, int commandColumn, String commandName, int workflowExecutionResultId, Level level, String message) {
        return log(jobId, commandRow, commandColumn, commandName, workflowExecutionResultId, level, message, null);
    }

    private int log(int jobId, int commandRow, int commandColumn, String commandName, int workflowExecutionResultId, Level level, String message,
            String workflowName) {
        // When no job instance exists yet, one is created on the fly with no user, workflow id 0
        // and a zero timeout, which calculateExpirationDate turns into the default timeout.
        JobExecutionInstance jobExecutionInstance = getJobExecutionInstance(jobId, commandRow, commandColumn, workflowExecutionResultId);
        if (jobExecutionInstance == null) {
            jobExecutionInstance = createOrGetJobExecutionInstance(jobId, commandRow, commandColumn, commandName, workflowName, null, 0, 0,
                    workflowExecutionResultId);
        }
        return log(jobExecutionInstance, level, message, workflowName);
    }

    @Override
    public int log(int jobId, int workflowExecutionResultId, Level level, String message, String workflowName) {
        // Row and column -1 select the workflow-level instance, and the workflow name becomes the
        // log header.
        return log(jobId, -1, -1, null, workflowExecutionResultId, level, message, workflowName);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ExecutionLogMessage> getMessagesByJobId(int jobId) {
        Query namedQuery = entityManager.createNamedQuery("GET_EXECUTION_LOG_MESSAGES_BY_JOBID").setParameter("jobId",
                jobId);
        return HibernateUtils.getResultListAndCast(namedQuery);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ExecutionLogMessage> getMessagesByJobIdAndWorkflowExecutionResultId(int jobId, int workflowExecutionResultId) {
        Query namedQuery = entityManager.createNamedQuery("GET_EXECUTION_LOG_MESSAGES_BY_JOBID_AND_WERID")
                .setParameter("jobId", jobId).setParameter("workflowExecutionResultId", workflowExecutionResultId);
        return HibernateUtils.getResultListAndCast(namedQuery);
    }

    @Override
    public List<ExecutionLogMessage> getMessagesByUuid(String uuid) {
        ExecutionInstance executionInstance = getExecutionInstance(uuid);
        if (executionInstance == null) {
            throw new WfaException("No execution instance exists for UUID: " + uuid);
        }
        // Messages come from the entity's own collection rather than from a query.
        return executionInstance.getMessages();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ExecutionLogMessage> getMessagesByCommand(int jobId, int commandRow, int commandColumn, int workflowExecutionResultId) {
        Query namedQuery = entityManager.createNamedQuery("GET_EXECUTION_LOG_MESSAGES_BY_COMMAND")
                .setParameter("jobId", jobId).setParameter("commandRow", commandRow).setParameter("commandColumn", commandColumn)
                .setParameter("workflowExecutionResultId", workflowExecutionResultId);
        return HibernateUtils.getResultListAndCast(namedQuery);
    }

    @Override
    public void logToFile(Level level, String message) {
        // Only the four listed levels write anything; any other Level value, or null, is silently
        // dropped.
        if (level == Level.DEBUG) {
            logger.debug(message);
        } else if (level == Level.INFO) {
            logger.info(message);
        } else if (level == Level.WARN) {
            logger.warn(message);
        } else if (level == Level.ERROR) {
            logger.error(message);
        }
    }

    @Override
    public void purgeExecutionInstances(int limit) {
        // The limit is passed as a named value to the SQL file, and try-with-resources closes the
        // shell even when execution throws.
        try (SqlShell shell = new SqlShell(dataSource, true)) {
            shell.execFromFile("com/soltevo/wfa/command/execution/purgeExecutionInstances.sql", MapUtils.asMap("limit=" + limit));
        }
    }

    @Override
    public int log(ExecutionInstance executionInstance, Level level, String message) {
        return log(executionInstance, level, message, null);
    }

    private int log(ExecutionInstance executionInstance, Level level, String message, String messageHeader) {
        if (executionInstance == null) {
            throw new WfaException("No Execution instance for logging.");
        }
        // The message row is persisted before the log4j line is written, so a failed persist
        // leaves no file entry.
        ExecutionLogMessage executionLogMessage = new ExecutionLogMessage(executionInstance, level, message);
        entityManager.persist(executionLogMessage);
        // Header precedence is an explicit header, then the instance's own header, then none. An
        // empty header such as ApiExecutionInstance's still prints as empty brackets. Example:
        // header "wf1" and message "done" give "[wf1]   done".
        if (messageHeader != null) {
            logger.log(level.getLog4jLevel(), "[" + messageHeader + "]   " + message);
        } else if (executionInstance.getLogMessageHeader() != null) {
            logger.log(level.getLog4jLevel(), "[" + executionInstance.getLogMessageHeader() + "]   " + message);
        } else {
            logger.log(level.getLog4jLevel(), message);
        }
        return executionLogMessage.getId();
    }

    private JobExecutionInstance getJobExecutionInstance(int jobId, int commandRow, int commandColumn, int workflowExecutionResultId) {
        // Matches on all four keys and casts the first result to JobExecutionInstance; a row and
        // column of -1 pick out the workflow-level instance.
        Query query = entityManager.createQuery("FROM ExecutionInstance AS ci WHERE ci.jobId = '" + jobId + "'AND ci.commandRow = '" + commandRow
                + "'AND ci.commandColumn = '" + commandColumn + "'AND ci.workflowExecutionResultId = '" + workflowExecutionResultId + "'");
        List<?> resultList = query.getResultList();
        return resultList.isEmpty() ? null : (JobExecutionInstance) resultList.get(0);
    }

    private Date calculateExpirationDate(Date creationDate, int timeOutSeconds, int maxTimeOutValue) {
        // The timeout is split into whole minutes and leftover seconds. Example: 150 seconds gives
        // 2 minutes 30 seconds; with a maximum of 30, 3600 seconds becomes 30 minutes flat.
        int timeOutMinutes = timeOutSeconds / 60;
        int remainingSeconds = timeOutSeconds % 60;
        int defaultTimeOutValue = globalConfigDao.getExecutionDefaultSessionTimeOut();
        if (timeOutMinutes > maxTimeOutValue) {
            timeOutMinutes = maxTimeOutValue;
            remainingSeconds = 0;
        } else if (timeOutMinutes <= 0) {
            timeOutMinutes = defaultTimeOutValue;
            remainingSeconds = 0;
        }
        // Calendar.getInstance uses the default time zone; adding the minutes and then the seconds
        // to the base date yields the expiry.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(creationDate);
        calendar.add(Calendar.MINUTE, timeOutMinutes);
        calendar.add(Calendar.SECOND, remainingSeconds);
        return calendar.getTime();
    }

}
