/*
 * Stores and reads workflow execution results and their statuses through a JPA entity manager,
 * with a few native SQL queries and one SQL script. A result forms a tree: each command's
 * arguments may hold a child result. Saving walks the tree depth-first and persists children
 * before parents. Each parent's arguments can then record the child ids before its fields are
 * turned into byte arrays. Reading loads all rows for an execution, turns the bytes back into
 * objects and relinks the children by id, then overwrites statuses with the job execution's
 * status.
 */
package com.soltevo.wfa.engine.monitoring.dao;

import com.soltevo.wfa.common.MapUtils;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.ProjectionToResultTransformer;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.engine.job.WorkflowJobExecution;
import com.soltevo.wfa.engine.monitoring.dto.FailedWorkflowDto;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus;
import com.soltevo.wfa.engine.monitoring.model.command.CommandExecutionProgress;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.monitoring.model.table.MonitoringTable;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.util.SearchUtils;
import com.soltevo.wfa.util.SqlShell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;

/**
 * Stateless session bean; the container injects the entity manager and data source, so no instance
 * state is kept between calls.
 */
@Stateless
public class WorkflowMonitoringDaoImpl implements WorkflowMonitoringDao {

    private static final Logger logger = Logger.getLogger(WorkflowMonitoringDaoImpl.class);

    /**
     * Every JPA query, find, persist and merge in this class goes through this persistence unit.
     */
    @PersistenceContext(unitName = "wfa-workflow")
    private EntityManager entityManager;

    /**
     * Used only by the purge, which runs a SQL script directly instead of going through the entity
     * manager.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    /**
     * REQUIRES_NEW commits the whole result tree in its own transaction, apart from the caller's.
     * One timestamp is taken here and handed down, so the root and every child share the same last
     * update time.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public int addWorkflowExecutionResult(WorkflowExecutionResult workflowExecutionResult) {
        // using the current time as the last update time of all the parent and the same's child's status, so that it can be tracked for reference
        Date lastUpdateTime = new Date( System.currentTimeMillis() );
        return addWorkflowExecutionResultRecursive(workflowExecutionResult, lastUpdateTime,  false);
    }

    /**
     * Depth-first: children are persisted before their parent. For a parent P whose arguments [a,
     * b] have b holding child C, C is stored first and its id is written into b. Only then are P's
     * arguments serialized, so the stored bytes include C's id. The id read right after persist is
     * what the caller or parent records.
     */
    private int addWorkflowExecutionResultRecursive(WorkflowExecutionResult workflowExecutionResult, Date lastUpdateTime, boolean isChildResult) {
        workflowExecutionResult.getWorkflowExecutionStatus().setLastUpdateTime(lastUpdateTime);
        // The child flag lets getWorkflowExecutionResult tell root rows from child rows when it
        // assigns job status.
        workflowExecutionResult.setChild(isChildResult);
        for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult.getCommandExecutionArguments()) {
            if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
                int childWorkflowExecutionResultId = addWorkflowExecutionResultRecursive(commandExecutionArguments.getChildWorkflowExecutionResult(), lastUpdateTime, true);
                commandExecutionArguments.setChildWorkflowExecutionResultId(childWorkflowExecutionResultId);
            }
        }
        // Must come after the loop: serializing earlier would store arguments without the child
        // ids set in the loop.
        serializeWorkflowExecutionResult(workflowExecutionResult);
        entityManager.persist(workflowExecutionResult);
        return workflowExecutionResult.getId();
    }

    /**
     * Copies each object-valued field into its byte-array counterpart with Java serialization,
     * because those byte fields are what gets stored. The casts to Serializable require the
     * runtime collections to be serializable, or a ClassCastException is thrown. Call this before
     * every persist or merge so the bytes match the objects.
     */
    private void serializeWorkflowExecutionResult(WorkflowExecutionResult workflowExecutionResult) {
        workflowExecutionResult.setSerializableOverview(SerializationUtils.serialize(workflowExecutionResult.getOverview()));
        workflowExecutionResult.setSerializableCommandExecutionArguments(SerializationUtils.serialize((Serializable) workflowExecutionResult.getCommandExecutionArguments()));
        workflowExecutionResult.setSerializablePreview(SerializationUtils.serialize(workflowExecutionResult.getPreview()));
        workflowExecutionResult.setSerializableReturnParameters(SerializationUtils.serialize((Serializable) workflowExecutionResult.getReturnParameters()));
        workflowExecutionResult.setSerializableWorkflowConstants(SerializationUtils.serialize((Serializable) workflowExecutionResult.getWorkflowConstants()));
        workflowExecutionResult.setSerializableUserInput(SerializationUtils.serialize((Serializable) workflowExecutionResult.getUserInput()));
        workflowExecutionResult.setSerializableCommandsStatus(SerializationUtils.serialize((Serializable) workflowExecutionResult.getCommandsStatus()));
        workflowExecutionResult.setSerializableFailedCommands(SerializationUtils.serialize((Serializable) workflowExecutionResult.getFailedCommands()));
    }

    /**
     * Inverse of serializeWorkflowExecutionResult. Overview, command arguments and preview are
     * always deserialized. The other five fields are only set when their bytes are non-null, so a
     * null column leaves the object field as the entity already had it. The casts are unchecked
     * and trust that the bytes hold the expected types.
     */
    private void deserializeWorkflowExecutionResult(WorkflowExecutionResult workflowExecutionResult) {
        workflowExecutionResult.setOverview((MonitoringTable) SerializationUtils.deserialize(workflowExecutionResult.getSerializableOverview()));
        workflowExecutionResult.setCommandExecutionArguments((List<CommandExecutionArguments>) SerializationUtils.deserialize(
                workflowExecutionResult.getSerializableCommandExecutionArguments()));
        workflowExecutionResult.setPreview((MonitoringTable) SerializationUtils.deserialize(workflowExecutionResult.getSerializablePreview()));

        if (workflowExecutionResult.getSerializableReturnParameters() != null) {
            workflowExecutionResult.setReturnParameters((Map<String, String>) SerializationUtils.deserialize(workflowExecutionResult.getSerializableReturnParameters()));
        }
        if (workflowExecutionResult.getSerializableWorkflowConstants() != null) {
            workflowExecutionResult.setWorkflowConstants((Map<String, String>) SerializationUtils.deserialize(workflowExecutionResult.getSerializableWorkflowConstants()));
        }

        if (workflowExecutionResult.getSerializableUserInput() != null) {
            workflowExecutionResult.setUserInput((Map<String, String>) SerializationUtils.deserialize(workflowExecutionResult.getSerializableUserInput()));
        }
        if (workflowExecutionResult.getSerializableCommandsStatus() != null) {
            workflowExecutionResult.setCommandsStatus((List) SerializationUtils.deserialize(workflowExecutionResult.getSerializableCommandsStatus()));
        }

        if (workflowExecutionResult.getSerializableFailedCommands() != null) {
            workflowExecutionResult.setFailedCommands((List) SerializationUtils.deserialize(workflowExecutionResult.getSerializableFailedCommands()));
        }

        // accesses the status of the result while it is still attached
        workflowExecutionResult.getWorkflowExecutionStatus();
    }

    /**
     * Returns null when no row matches the execution id. The first row returned is taken as the
     * root of the tree. With a single row, that row's status comes from the job execution and its
     * bytes are deserialized. With several rows, all are deserialized and indexed by id, and then
     * the children are linked under the root.
     */
    @Override
    public WorkflowExecutionResult getWorkflowExecutionResult(int workflowExecutionId) {
        Query query = entityManager.createNamedQuery("GET_RESULT_BY_EXECUTION_ID").setParameter("workflowExecutionId", workflowExecutionId);

        // @SuppressWarnings("unchecked") to deal with the unchecked warning on the call to getResultList
        @SuppressWarnings("unchecked")
                List<WorkflowExecutionResult> results = query.getResultList();

        if (results.isEmpty()) {
            return null;
        } else {
            WorkflowExecutionResult parentWorkflowExecutionResult = results.get(0);
            if (results.size() == 1) {
                setJobStatusFromTheDatabase(workflowExecutionId, parentWorkflowExecutionResult.getWorkflowExecutionStatus());
                deserializeWorkflowExecutionResult(parentWorkflowExecutionResult);
            } else {
                Map<Integer, WorkflowExecutionResult> workflowExecutionResultMap = new HashMap<Integer, WorkflowExecutionResult>();
                for (WorkflowExecutionResult workflowExecutionResult : results) {
                    deserializeWorkflowExecutionResult(workflowExecutionResult);
                    workflowExecutionResultMap.put(workflowExecutionResult.getId(), workflowExecutionResult);
                    // Only root rows take their status from the job execution table; child rows
                    // keep the status stored with them.
                    if (!workflowExecutionResult.isChildWorkflowExecutionResult()) {
                        setJobStatusFromTheDatabase(workflowExecutionId, workflowExecutionResult.getWorkflowExecutionStatus());
                    }
                }
                // Linking waits until every row is in the map, because a child row may come after
                // its parent in the list.
                populateChildWorkflowExecutionResultInCommandExecutionArguments(workflowExecutionResultMap, parentWorkflowExecutionResult.getCommandExecutionArguments());
            }
            return parentWorkflowExecutionResult;
        }
    }

    /**
     * Replaces stored child ids with the loaded result objects, walking down the tree. A null or 0
     * id means no child. For example, arguments holding child id 17 get the map entry for 17, and
     * then the arguments of 17 are processed the same way. Each referenced id must be among the
     * loaded rows.
     */
    private void populateChildWorkflowExecutionResultInCommandExecutionArguments(Map<Integer, WorkflowExecutionResult> workflowExecutionResultMap, List<CommandExecutionArguments> commandExecutionArgumentsList) {
        for (CommandExecutionArguments commandExecutionArguments : commandExecutionArgumentsList) {
            if (commandExecutionArguments.getChildWorkflowExecutionResultId() != null && commandExecutionArguments.getChildWorkflowExecutionResultId() != 0) {
                commandExecutionArguments.setChildWorkflowExecutionResult(workflowExecutionResultMap.get(commandExecutionArguments.getChildWorkflowExecutionResultId()));
                populateChildWorkflowExecutionResultInCommandExecutionArguments(workflowExecutionResultMap, commandExecutionArguments.getChildWorkflowExecutionResult().getCommandExecutionArguments());
            }
        }
    }

    /**
     * Looks up the status by result id; when none exists the call does nothing. There is no merge:
     * the status comes from a query in this persistence context, so the progress written onto it
     * relies on the entity being managed when the transaction commits.
     */
    @Override
    public void reportProgress(int workflowExecutionId, int workflowExecutionResultId, String current, String total, int progressPercentage, String note) {
        WorkflowExecutionStatus workflowExecutionStatus = getWorkflowExecutionStatusByResultId(workflowExecutionId, workflowExecutionResultId);

        if (workflowExecutionStatus != null) {
            CommandExecutionProgress commandExecutionProgress = workflowExecutionStatus.getCommandExecutionProgress();
            // if first time adding
            if (commandExecutionProgress == null) {
                // The constructor takes total before current, the reverse of the method's
                // parameters.
                commandExecutionProgress = new CommandExecutionProgress(total, current, progressPercentage, note);
            } else {
                commandExecutionProgress.setCurrent(current);
                commandExecutionProgress.setNote(note);
                commandExecutionProgress.setProgressPercentage(progressPercentage);
                commandExecutionProgress.setTotal(total);
            }
            // Needed for the new-object case; for an existing progress object it sets the same
            // reference again.
            workflowExecutionStatus.setCommandExecutionProgress(commandExecutionProgress);
        }
    }

    /**
     * Zero rows give null, one row gives the status with its job status applied, and more than one
     * throws IllegalStateException.
     */
    @Override
    public WorkflowExecutionStatus getWorkflowExecutionStatus(int workflowExecutionId) {

        Query query = entityManager.createNamedQuery("GET_STATUS_BY_EXECUTION_ID").setParameter("workflowExecutionId",
                workflowExecutionId);
        @SuppressWarnings("unchecked") List<WorkflowExecutionStatus> result = query.getResultList();
        if (result.isEmpty()) {
            return null;
        } else if (result.size() == 1) {
            WorkflowExecutionStatus workflowExecutionStatus = result.get(0);
            setJobStatusFromTheDatabase(workflowExecutionId, workflowExecutionStatus);
            // Loads the result that owns this status and deserializes its command arguments; the
            // status object itself is returned unchanged apart from its job status.
            loadResultAndSetStepExecutionDetails(workflowExecutionStatus);
            return workflowExecutionStatus;
        } else {
            throw new IllegalStateException(
                    "Got unexpected number of results '" + result.size() + "' while fetching workflow execution status by workflow execution id '" +
                            workflowExecutionId + "'");
        }
    }

    /**
     * Rows are found by result id alone; the execution id is used only to look up the job status
     * and in the error text.
     */
    @Override
    public WorkflowExecutionStatus getWorkflowExecutionStatusByResultId(int workflowExecutionId, int workflowExecutionResultId) {
        Query query = entityManager.createNamedQuery("GET_STATUS_BY_WORKFLOW_EXECUTION_RESULT_ID").setParameter(
                "workflowExecutionResultId",
                workflowExecutionResultId);
        @SuppressWarnings("unchecked") List<WorkflowExecutionStatus> result = query.getResultList();
        if (result.isEmpty()) {
            return null;
        } else if (result.size() == 1) {
            WorkflowExecutionStatus workflowExecutionStatus = result.get(0);
            setJobStatusFromTheDatabase(workflowExecutionId, workflowExecutionStatus);
            return workflowExecutionStatus;
        } else {
            throw new IllegalStateException(
                    "Got unexpected number of results '" + result.size() + "' while fetching workflow execution status by workflow execution id '" +
                            workflowExecutionId + "'");
        }
    }

    /**
     * A status of PARTIALLY_SUCCESSFUL is kept. Any other status, or null, is replaced by the
     * status of the job execution with the same id. A job execution row with that id must exist,
     * since the found entity is dereferenced directly.
     */
    private void setJobStatusFromTheDatabase(int workflowExecutionId, WorkflowExecutionStatus workflowExecutionStatus) {
        // if the status of the workflow execution status is already PARTIALLY_SUCCESSFUL, do not set again
        if (workflowExecutionStatus.getStatus() == null || !workflowExecutionStatus.getStatus().equals(JobStatus.PARTIALLY_SUCCESSFUL)) {
            // the job status is filled from the job_execution table and not from the workflow_execution_status.
            JobExecution jobExecution = entityManager.find(JobExecution.class, workflowExecutionId);
            workflowExecutionStatus.setStatus(jobExecution.getStatus());
        }
    }

    /**
     * Serializes first so the merged byte fields match the current object fields. merge copies the
     * state onto the managed instance in a new transaction, which commits on its own when the
     * method returns.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateWorkflowExecutionResult(WorkflowExecutionResult workflowExecutionResult) {
        if (logger.isDebugEnabled()) {
            logger.debug("Updating workflow execution result '" + workflowExecutionResult + "'");
        }
        serializeWorkflowExecutionResult(workflowExecutionResult);
        entityManager.merge(workflowExecutionResult);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateWorkflowExecutionStatus(WorkflowExecutionStatus status) {
        if (logger.isDebugEnabled()) {
            logger.debug("Updating workflow execution status '" + status + "'");
        }
        // using System.currentTimeMillis() to get the current time
        status.setLastUpdateTime(new Date( System.currentTimeMillis() ));
        entityManager.merge(status);
    }

    /**
     * Throws NoObjectFoundException when there is no such job execution. The phase set on the
     * found entity is written when this method's new transaction commits.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void setWorkflowExecutionJobPhase(int workflowExecutionId, Phase phase) {
        WorkflowJobExecution workflowJobExecution = entityManager.find(WorkflowJobExecution.class, workflowExecutionId);
        if (workflowJobExecution == null) {
            throw new NoObjectFoundException("Could not find a WorkflowJobExecution with id: '" + workflowExecutionId + "'");
        }
        workflowJobExecution.setPhase(phase);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Phase getWorkflowExecutionJobPhaseByWorkflowExecutionStatusId(int workflowExecutionStatusId) {
        // Walks from status to result to job execution through the two joins to reach the phase
        // column of the owning job.
        Query nativeQuery = entityManager.createNativeQuery("SELECT\n" +
                "  je.phase\n" +
                "FROM wfa.job_execution AS je\n" +
                "  JOIN wfa.workflow_execution_result AS wer\n" +
                "    ON wer.job_execution_id = je.id\n" +
                "  JOIN wfa.workflow_execution_status AS wes\n" +
                "    ON wer.workflow_execution_status_id = wes.id\n" +
                "WHERE wes.id = :wfexecStatusId");
        nativeQuery.setParameter("wfexecStatusId", workflowExecutionStatusId);
        List<String> resultList = HibernateUtils.getResultListAndCast(nativeQuery);

        // Exactly one row is required; no match or several matches both give WfaException.
        if (resultList.size() != 1) {
            throw new WfaException("Could not find Phase for WorkflowExecutionStatus with id: ' " + workflowExecutionStatusId + "'");
        }
        // valueOf needs the stored text to match a Phase constant name exactly, including case. A
        // mismatch is rethrown as WfaException with the cause attached.
        try {
            return Phase.valueOf(resultList.get(0));
        } catch (IllegalArgumentException e) {
            throw new WfaException("Could not find Phase for WorkflowExecutionStatus with id: ' " + workflowExecutionStatusId + "'", e);
        }
    }

    @Override
    public List<FailedWorkflowDto> getFailedWorkflows() {
        // end_time is held in milliseconds, hence the division by 1000 for FROM_UNIXTIME. The
        // cutoff is converted the other way, to seconds five days back times 1000, so both sides
        // of the comparison are in milliseconds. For example, an end_time of 86,400,000 becomes
        // 86,400 seconds.
        Query nativeQuery = entityManager.createNativeQuery("SELECT  jc.workflow_name, FROM_UNIXTIME(je.end_time/1000) AS last_failed_time, je.message\n"
                + "FROM  wfa.job_execution je, wfa.job_configuration jc\n"
                + "WHERE \n"
                + "je.job_configuration_id = jc.id\n"
                + "AND je.type = 'WorkflowJobExecution'\n"
                + "AND je.status = 'FAILED'\n"
                + "AND jc.type = 'WorkflowJob'\n"
                + "AND je.end_time >= (UNIX_TIMESTAMP(DATE_SUB( NOW() ,INTERVAL 5 DAY)) * 1000)");

        @SuppressWarnings("unchecked") final List<Object> data = nativeQuery.getResultList();

        List<FailedWorkflowDto> failedWorkflows = new ArrayList<FailedWorkflowDto>();
        for (Object row : data) {
            // Each row is an Object[] of the three selected columns; rows of any other shape are
            // skipped. A null message becomes an empty string, while the name and time must be
            // non-null.
            if (row.getClass().isArray()) {
                Object[] rowData = (Object[]) row;

                FailedWorkflowDto workflow = new FailedWorkflowDto();
                workflow.setName(rowData[0].toString());
                workflow.setFailedTimeStamp(rowData[1].toString());
                workflow.setErrorMessage(rowData[2] != null ? rowData[2].toString() : "");
                failedWorkflows.add(workflow);
            }
        }

        return failedWorkflows;
    }

    /**
     * Pages through all results: firstResult is the offset and maxResults the page size. For
     * example, 200 and 100 return rows 201 to 300. The query has no ORDER BY, so the row order is
     * up to the database.
     */
    @Override
    public List<WorkflowExecutionResult> getAllWorkflowExecutionResultsForContentUpgrade(int firstResult, int maxResults) {
        Query query = entityManager.createQuery(" FROM WorkflowExecutionResult AS wer");
        query.setFirstResult(firstResult);
        query.setMaxResults(maxResults);

        List<WorkflowExecutionResult> workflowExecutionResults = HibernateUtils.getResultListAndCast(query);
        // Only the command arguments are deserialized; the other object fields of these results
        // stay as loaded.
        for (WorkflowExecutionResult workflowExecutionResult : workflowExecutionResults) {
            workflowExecutionResult.setCommandExecutionArguments((List<CommandExecutionArguments>) SerializationUtils.deserialize(
                    workflowExecutionResult.getSerializableCommandExecutionArguments()));
        }

        return workflowExecutionResults;
    }

    /**
     * Projection attributes passed to the generic search, which maps matching
     * WorkflowExecutionResult entities to SearchResult items.
     */
    protected String[] getReturnedAttributes() {
        return new String[]{"workflowExecutionId", "workflowName", WorkflowExecutionResult.class.getSimpleName(), "", ""};
    }

    @Override
    public List<SearchResult> search(String criteria) {
        // No extra filter is passed, so only the criteria string limits the matches.
        return SearchUtils.searchEntitiesFromType(criteria, WorkflowExecutionResult.class, entityManager, getReturnedAttributes(), new ProjectionToResultTransformer(), null);
    }

    @Override
    public void purgeWorkflowExecutionResults(int limit) {
        // try-with-resources closes the shell, and with it its connection, even when the script
        // fails.
        try (SqlShell shell = new SqlShell(dataSource, true)) {
            // The script is loaded from the classpath, and the limit value is handed to it as a
            // key=value map entry.
            shell.execFromFile("com/soltevo/wfa/engine/monitoring/purgeWorkflowExecutionResults.sql", MapUtils.asMap("limit=" + limit));
        }
    }

    @Override
    public void addWorkflowReturnParameter(int workflowExecutionId, String parameterName, String parameterValue) {
        // Loads the whole tree, so the result for this execution must exist and its return
        // parameters map must be non-null. An existing parameter name is overwritten by put.
        WorkflowExecutionResult workflowExecutionResult = getWorkflowExecutionResult(workflowExecutionId);
        workflowExecutionResult.getReturnParameters().put(parameterName, parameterValue);
        // This is a direct call inside the bean, so it runs in this method's transaction rather
        // than starting a new one.
        updateWorkflowExecutionResult(workflowExecutionResult);
    }

    /**
     * Sets the same execution id on the root and on every nested child result, in memory only;
     * nothing is persisted here.
     */
    @Override
    public void setWorkflowExecutionIdInResult(int workflowExecutionId, WorkflowExecutionResult workflowExecutionResult) {
        workflowExecutionResult.setWorkflowExecutionId(workflowExecutionId);
        for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult.getCommandExecutionArguments()) {
            if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
                setWorkflowExecutionIdInResult(workflowExecutionId, commandExecutionArguments.getChildWorkflowExecutionResult());
            }
        }
    }

    /**
     * Sets the flag down the whole result tree in memory; the change is stored only when the tree
     * is later persisted or merged.
     */
    @Override
    public void setPlannedConsideringReservations(WorkflowExecutionResult workflowExecutionResult, boolean plannedConsideringReservations) {
        workflowExecutionResult.setPlannedConsideringReservations(plannedConsideringReservations);
        for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult.getCommandExecutionArguments()) {
            if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
                setPlannedConsideringReservations(commandExecutionArguments.getChildWorkflowExecutionResult(), plannedConsideringReservations);
            }
        }
    }

    @Override
    public void initializeCurrentCommandInWorkflowExecutionStatus(WorkflowExecutionResult workflowExecutionResult) {
        // commandsNumber counts all arguments, including those holding a child. A root with three
        // arguments, one of them holding a child with two, gets 3, and the child gets 2.
        workflowExecutionResult.getWorkflowExecutionStatus().setCommandsNumber(workflowExecutionResult.getCommandExecutionArguments().size());
        workflowExecutionResult.getWorkflowExecutionStatus().setCurrentCommand(null);
        for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult.getCommandExecutionArguments()) {
            if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
                initializeCurrentCommandInWorkflowExecutionStatus(commandExecutionArguments.getChildWorkflowExecutionResult());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getReturnParameterOfExecutionResult(int workflowExecutionResultId) {
        // Reads only the return-parameter bytes without loading the entity. getSingleResult throws
        // when no row has this id, and the column must hold a serialized Map.
        Query query = entityManager.createNativeQuery("SELECT serializable_return_parameters FROM wfa.workflow_execution_result WHERE id = :workflowExecutionResultId");
        query.setParameter("workflowExecutionResultId", workflowExecutionResultId);
        return (Map<String, String>) SerializationUtils.deserialize((byte[]) query.getSingleResult());
    }

    /**
     * When setting the details (stepExecution) on the WorkflowExecutionStatus we need to load the Result.
     */
    private void loadResultAndSetStepExecutionDetails(WorkflowExecutionStatus workflowExecutionStatus) {
        // The native query is mapped to the entity class, so the row comes back as a
        // WorkflowExecutionResult. Exactly one result per status is expected.
        Query query = entityManager.createNativeQuery("SELECT * FROM wfa.workflow_execution_result WHERE workflow_execution_status_id = :statusId",
                WorkflowExecutionResult.class);
        query.setParameter("statusId", workflowExecutionStatus.getId());

        WorkflowExecutionResult workflowExecutionResult = HibernateUtils.getSingleResultAndCast(query);

        List<CommandExecutionArguments> serializedCommandExecutionArguments = (List<CommandExecutionArguments>) SerializationUtils.deserialize(workflowExecutionResult.getSerializableCommandExecutionArguments());
        workflowExecutionResult.setCommandExecutionArguments(serializedCommandExecutionArguments);
        // Same access to the status as at the end of deserializeWorkflowExecutionResult; the
        // returned value is not used.
        workflowExecutionResult.getWorkflowExecutionStatus();
    }

}
