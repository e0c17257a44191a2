/*
 * Stores, reads and deletes reservation entities, and saves or loads the reservation settings
 * through the global configuration. Reads use JPA named queries. Deletions take the
 * AcquisitionReservationLocker write lock, release it in a finally block, and time both the wait
 * for the lock and the critical section. For a failed job, it walks the workflow execution result
 * and its child workflows and deletes the reservations of commands that did not complete, then
 * marks the job as cleaned. For executing workflows, it counts the commands that ran before the
 * current one to decide how many leading reservations are already completed.
 */
package com.soltevo.wfa.engine.reservations;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceStatus;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.AcquisitionReservationLocker;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.util.SqlShell;
import com.seldania.util.MapOfLists;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of {@link ReservationsDao}
 */
@Stateless
public class ReservationsDaoImpl implements ReservationsDao {

	/** Logger */
	private static final Logger logger = Logger.getLogger(ReservationsDaoImpl.class);

	/**
	 * Serves the named queries, finds and removals; removals inside the locked sections go through
	 * this same context.
	 */
	@PersistenceContext(unitName="wfa-workflow")
	private EntityManager entityManager;

	/**
	 * Used only by the purge, which runs raw JDBC statements through SqlShell instead of JPA.
	 */
	@Resource(mappedName = "java:/jboss-mysql-ds")
	private DataSource dataSource;

	@EJB
	private GlobalConfigDao globalConfigDao;

	@EJB
	private WorkflowMonitoringDao workflowMonitoringDao;

	@EJB
	private CommandDao commandDao;

	@EJB
	private JobsDao jobsDao;

	/** Query to remove obsolete reservations base on their status and TTL */
	private static final String DELETE_RESERVATIONS_BY_JOB_EXECUTION_STATUS_AND_TTL =
			"DELETE wfa.reservation\n" +
					"FROM wfa.reservation, wfa.job_execution\n" +
					"WHERE\n" +
					"   wfa.job_execution.id = wfa.reservation.job_execution_id AND\n" +
					"   wfa.job_execution.status = ? AND\n" +
					"   wfa.job_execution.end_time + ? < ?";

	/** The command parameters of the reservations that the query above removes, which hold a foreign key to them */
	private static final String DELETE_RESERVATION_PARAMETERS_BY_JOB_EXECUTION_STATUS_AND_TTL =
			"DELETE rcp FROM wfa.reservation_command_parameter AS rcp\n" +
					"JOIN wfa.reservation AS r ON r.id = rcp.reservation_id\n" +
					"JOIN wfa.job_execution AS je ON je.id = r.job_execution_id\n" +
					"WHERE je.status = ? AND je.end_time + ? < ?";

	/** Query getting the number of reservations that are waiting for verification */
	private static final String GET_PENDING_RESERVATIONS_COUNT = "SELECT COUNT(*) FROM wfa.reservation WHERE verified = FALSE";


	/**
	 * True only when the command's reservation script is neither null nor empty. Each call does
	 * its own lookup through the command DAO, so walking a workflow costs one lookup per command
	 * visited.
	 */
	@Override
	public boolean isReservationDefinedForCommand(String commandUuid) {
		CommandDefinition cmdDefinition = commandDao.getByUuid(commandUuid);
		String reservationScript = cmdDefinition.getReservationScript();
		return StringUtils.isNotEmpty(reservationScript);
	}

	@Override
	public List<Reservation> getExecutedAndExecutingWorkflowsReservations() {
		// Executed workflows' reservations come first, followed by the completed prefix of each
		// executing workflow's reservations.
		List<Reservation> executedAndExecutingWorkflowsReservations = new ArrayList<>();

		// add executed workflows reservations
		Query query = entityManager.createNamedQuery("QUERY_EXECUTED_WORKFLOWS_RESERVATIONS");
		List<Reservation> executedWorkflowsReservations = HibernateUtils.getResultListAndCast(query);

		// get executing workflows reservations that are completed
		List<Reservation> executingWorkflowsReservations = getCompletedReservationsForExecutingWorkflows();

		// merge all lists
		executedAndExecutingWorkflowsReservations.addAll(executedWorkflowsReservations);
		executedAndExecutingWorkflowsReservations.addAll(executingWorkflowsReservations);
		return executedAndExecutingWorkflowsReservations;
	}

	@Override
	public List<Reservation> getAllReservations(int resultLimit) {
		Query query = entityManager.createNamedQuery("QUERY_ALL_RESERVATIONS");
		// A limit of zero or below leaves the query unbounded and returns every row.
		if (resultLimit > 0) {
			query.setMaxResults(resultLimit);
		}
		return HibernateUtils.getResultListAndCast(query);
	}

	/**
	 * REQUIRES_NEW runs the query in its own transaction and suspends any transaction the caller
	 * has.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<Reservation> getReservations(int workflowJobId) {
		Query query = entityManager.createNamedQuery("QUERY_RESERVATIONS_BY_WORKFLOW_JOB_EXECUTION_ID");
		query.setParameter("workflowJobExecutionId", workflowJobId);
		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void saveReservations(List<Reservation> reservations) {
		// An id of 0 means the entity has never been stored, so it is persisted; any other id is
		// merged. The merged copy is not returned, so the caller's object stays detached.
		for (Reservation reservation : reservations) {
			if (reservation.getId() == 0) {
				entityManager.persist(reservation);
			} else {
				entityManager.merge(reservation);
			}
		}
	}

	@Override
	public void saveConfiguration(ReservationConfiguration reservationConfiguration) {
		// Expiration is stored in hours and failed expiration in days; getConfiguration reads the
		// same three keys back in this order.
		globalConfigDao.setValue("reservation.enabled", reservationConfiguration.isEnable());
		globalConfigDao.setValue("reservation.expiration", reservationConfiguration
				.getReservationExpirationInHours());
		globalConfigDao.setValue("failed.reservation.expiration", reservationConfiguration
				.getFailedReservationExpirationInDays());
	}

	@Override
	public ReservationConfiguration getConfiguration() {
		return new ReservationConfiguration(globalConfigDao.getBooleanValue("reservation.enabled"),
				globalConfigDao.getIntValue("reservation.expiration"), globalConfigDao
						.getIntValue("failed.reservation.expiration"));
	}


	@Override
	public void removeReservation(int reservationId) {
		// The reservation is looked up before the lock is taken. A missing id throws WfaException
		// before any removal happens.
		MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
		Reservation reservation = entityManager.find(Reservation.class, reservationId);
		try {
			if (reservation == null) {
				throw new WfaException("No Reservation found for id: '" + reservationId + "'");
			} else {
				// The wait for the lock is capped at 30; the first timer stop records that wait,
				// and the restart measures only the removal.
				AcquisitionReservationLocker.tryWriteLock(30);
				invocationTimer.stop(true, "tryWriteLock", reservation);
				invocationTimer.start();
				entityManager.remove(reservation);
			}
		} finally {
			AcquisitionReservationLocker.releaseWriteLock();
			invocationTimer.stop(true, "Critical Section", reservation);
		}
	}

	@Override
	public void purgeObsoleteReservationsByJobStatusAndTTL(JobStatus jobStatus, long ttl) {
		// TTL is added to end_time and the sum is compared with System.currentTimeMillis(), so ttl
		// must use end_time's unit, with now in milliseconds. Example: end_time 1000 plus ttl 500
		// is 1500, which is less than a now of 1600, so that job's reservations are purged.
		logger.info( "Purging obsolete reservations for jobs with execution status: '"+jobStatus + "' , TTL '" + ttl + "'");
		MethodInvocationTimer invocationTimer = new MethodInvocationTimer();

		try (SqlShell sqlShell = new SqlShell(dataSource, true);
			 PreparedStatement parameters = sqlShell.getConnection().prepareStatement(DELETE_RESERVATION_PARAMETERS_BY_JOB_EXECUTION_STATUS_AND_TTL);
			 PreparedStatement ps = sqlShell.getConnection().prepareStatement(DELETE_RESERVATIONS_BY_JOB_EXECUTION_STATUS_AND_TTL)) {

			invocationTimer.start();
			// Both statements are prepared before the lock is taken, so only binding and execution
			// run inside the critical section.
			AcquisitionReservationLocker.tryWriteLock(120);
			invocationTimer.stop(true, "tryWriteLock", jobStatus);
			invocationTimer.start();
			// A single timestamp is bound to both statements so that both match the same set of
			// jobs; with two separate clock reads, a job could expire between the two deletes.
			long now = System.currentTimeMillis();
			// Both statements have the same three placeholders in the same order (status, ttl,
			// now), so one loop binds them alike.
			for (PreparedStatement statement : new PreparedStatement[] { parameters, ps }) {
				statement.setString(1, jobStatus.toString());
				statement.setLong(2, ttl);
				statement.setLong(3, now);
			}
			// Parameter rows must go first because they reference the reservations; the reported
			// count covers only the reservation rows.
			parameters.executeUpdate();
			int affectedRows = ps.executeUpdate();
			logger.info(affectedRows + " rows purged");

		} catch (SQLException e){
			throw new WfaException("Could not purge obsolete reservations for job execution status: " + jobStatus.toString(), e);
		}
		finally {
			AcquisitionReservationLocker.releaseWriteLock();
			invocationTimer.stop(true, "Critical Section", jobStatus);
		}

	}

	@Override
	public void removeWorkflowReservations(int workflowExecutionId) {
		// All reservations of the execution are loaded before the lock is taken; only their
		// removal runs under it, with a wait capped at 120.
		Query query = entityManager.createNamedQuery("QUERY_RESERVATIONS_BY_WORKFLOW_JOB_EXECUTION_ID");
		query.setParameter("workflowJobExecutionId", workflowExecutionId);
		List<Reservation> results = HibernateUtils.getResultListAndCast(query);
		MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
		try {
			AcquisitionReservationLocker.tryWriteLock(120);
			invocationTimer.stop(true, "tryWriteLock", results);
			invocationTimer.start();
			for(Reservation reservation : results){
				entityManager.remove(reservation);
			}
		}
		finally {
			AcquisitionReservationLocker.releaseWriteLock();
			invocationTimer.stop(true, "Critical Section", results);
		}

	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void removeWorkflowReservationsForFailedCommands(int jobExecutionId) {

		// Meant to run once per failed job: the reservationCleaned flag on the job execution is
		// set after cleanup, so later calls find it set and remove nothing.
		final Query query = entityManager.createNamedQuery("QUERY_RESERVATIONS_BY_WORKFLOW_JOB_EXECUTION_ID");
		query.setParameter("workflowJobExecutionId", jobExecutionId);
		final List<Reservation> reservationsList = HibernateUtils.getResultListAndCast(query);

		MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
		try {
			AcquisitionReservationLocker.tryWriteLock(30);
			invocationTimer.stop(true, "tryWriteLock", reservationsList);

			invocationTimer.start();

			final JobExecution jobExecution = jobsDao.getJobExecutionById(jobExecutionId);
			// A missing job execution or one already cleaned leaves everything untouched, even
			// though the lock was taken.
			if (jobExecution != null && !jobExecution.getReservationCleaned()) {
				removeReservationsOfSingleExecution(jobExecutionId, reservationsList);
			}
		}
		finally {
			AcquisitionReservationLocker.releaseWriteLock();
			invocationTimer.stop(true, "Critical Section", reservationsList);
		}

	}


	/**
	 * Get a list of reservations for the executing workflow.
	 * @return list of completed workflow reservations.
	 */
	private List<Reservation> getCompletedReservationsForExecutingWorkflows() {
		// Only top-level command arguments are counted for each job; child workflow results are
		// not walked here.
		List<Reservation> completedReservations = new ArrayList<>();

		// get reservations for executing workflows
		Query query = entityManager.createNamedQuery("QUERY_EXECUTING_WORKFLOWS_RESERVATIONS");
		List<Reservation> reservationsFromDb = HibernateUtils.getResultListAndCast(query);

		// arrange reservations by job execution id
		MapOfLists<Integer, Reservation> reservationsByJobId = new MapOfLists<>();
		for (Reservation reservation : reservationsFromDb) {
			// Groups the rows by job execution; the prefix taken later relies on each list keeping
			// the order the named query returned.
			reservationsByJobId.add(reservation.getWorkflowJobExecution().getId(), reservation);
		}

		// collect completed workflows reservation for each job execution
		for (Map.Entry<Integer, List<Reservation>> reservationsByJobEntry : reservationsByJobId.entrySet()) {
			Integer jobExecutionId = reservationsByJobEntry.getKey();
			List<Reservation> reservationsList = reservationsByJobEntry.getValue();
			completedReservations
					.addAll(getCompletedReservationsForJobExecution(jobExecutionId.intValue(), reservationsList));
		}

		return completedReservations;
	}

	/**
	 * Get list of completed reservations for a job execution. The completed reservations are the reservations of
	 * workflows' commands who get executed before the currently executing command.
	 * @param jobExecutionId job execution id.
	 * @param reservations job execution reservations
	 * @return completed job execution reservations.
	 */
	private List<Reservation> getCompletedReservationsForJobExecution(int jobExecutionId,
			List<Reservation> reservations) {
		// With no execution result yet, the job has no completed reservations.
		WorkflowExecutionResult result = workflowMonitoringDao.getWorkflowExecutionResult(jobExecutionId);
		// null when job is just submitted and no workflow arguments is created
		if (result == null) {
			return new ArrayList<>();
		}

		int currentCommandIndex = 0;
		int currentReservationIndex = 0;
		int reservationsArraySize = reservations.size();
		WorkflowExecutionStatus status = result.getWorkflowExecutionStatus();
		int executingCommandIndex = status.getCurrentCommandIndex();
		for (CommandExecutionArguments commandExecutionArguments : result.getCommandExecutionArguments()) {
			// Counting stops at the executing command or once every reservation is accounted for.
			// Example: current index 3 and commands A (script), B (none), C (script), D (script)
			// give the indexes 1, 2, 3 and a count of 2, so the result is the first two
			// reservations.
			if (currentCommandIndex >= executingCommandIndex || currentReservationIndex >= reservationsArraySize) {
				break;
			}
			currentCommandIndex++;
			String cmdDefinitionUuid = commandExecutionArguments.getCommandDefinitionUuid();
			if (isReservationDefinedForCommand(cmdDefinitionUuid)) {
				currentReservationIndex++;
			}
		}

		// subList returns a view backed by the grouped list, not a copy.
		return reservations.subList(0, currentReservationIndex);
	}


	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<Reservation> getPendingReservations() {
		Query query = entityManager.createNamedQuery("QUERY_PENDING_RESERVATIONS");
		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	public int getPendingReservationsCount() {
		// The native count is cast to BigInteger, the type this code expects the driver to return
		// for COUNT; intValue keeps only the low 32 bits.
		final Query nativeQuery = entityManager.createNativeQuery(GET_PENDING_RESERVATIONS_COUNT);
		final List resultList = nativeQuery.getResultList();
		// The count query should return one row; an empty list raises WfaException instead of
		// returning 0.
		if(resultList.isEmpty()){
			throw new WfaException("Error getting pending reservations count");
		} else {
			return ((BigInteger) resultList.get(0)).intValue();

		}
	}

	/**
	 * Remove reservations related to single job execution when the job has failed
	 * @param jobExecutionId job execution id
	 * @param reservations - sorted list of Reservations of the job execution
	 */
	private void removeReservationsOfSingleExecution(int jobExecutionId, final List<Reservation> reservations) {
		// Both early returns leave reservationCleaned unset, so a later call retries the cleanup.
		WorkflowExecutionResult result = workflowMonitoringDao.getWorkflowExecutionResult(jobExecutionId);
		if (result == null) {
			return; // null when job is just submitted and no workflow arguments is created
		}

		if (reservations.size() == 0) {
			return;
		}

		// a reservation id of -1 marks an old style execution
		if (result.getCommandExecutionArguments().get(0).getReservationId() == -1) {
			removeReservationsBasedOnIndex(result, 0, reservations);
		} else {
			removeReservationsBasedOnId(result);
		}

		// Setting this flag makes later calls of removeWorkflowReservationsForFailedCommands skip
		// this job.
		final JobExecution jobExecution = jobsDao.getJobExecutionById(jobExecutionId);
		jobExecution.setReservationCleaned(true);

	}

	/**
	 * remove reservations base on their index in execution arguments. A reservation is deleted when the execution
	 * of its command isn't completed, which means the execution was terminated or failed. Reservations of completed
	 * commands are skipped. Child workflows are handled recursively.
	 * @param reservationIndex - the current index in reservations
	 * @param result - the current result
	 * @return the current index
	 */
	private int removeReservationsBasedOnIndex(WorkflowExecutionResult result, int reservationIndex,
			final List<Reservation> reservations) {
		// Reservations are matched to commands by position. Each command with a reservation script
		// takes the next list entry, and a child workflow consumes the entries right after its
		// parent command's own entry. The returned index lets the caller carry on past the child's
		// entries.
		if(reservations.size() == 0 ){
			return reservationIndex;
		}
		if (reservationIndex > reservations.size()) {
			return reservationIndex;
		}

		for (CommandExecutionArguments commandExecutionArguments : result.getCommandExecutionArguments()) {
			if (reservationIndex >= reservations.size()) {
				return reservationIndex;
			}
			String cmdDefinitionUuid = commandExecutionArguments.getCommandDefinitionUuid();
			ExecutionInstanceStatus executionInstanceStatus = commandExecutionArguments.getExecutionInstanceStatus();
			// A null status counts as not completed, so that command's reservation is removed.
			if (executionInstanceStatus != null && executionInstanceStatus.equals(ExecutionInstanceStatus.COMPLETED)) {
				if (isReservationDefinedForCommand(cmdDefinitionUuid)) {
					reservationIndex++;
				}
			} else {
				if (isReservationDefinedForCommand(cmdDefinitionUuid)) {
					// Example: list [r0, r1, r2]. A completed with a script moves the index to 1.
					// B failed with a script removes r1 and moves it to 2. B's child C failed with
					// a script removes r2 and moves it to 3. The next command then returns at the
					// check above.
					entityManager.remove(reservations.get(reservationIndex));
					reservationIndex++;
				}
			}
			if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
				WorkflowExecutionResult workflowExecutionResult = commandExecutionArguments.getChildWorkflowExecutionResult();
				reservationIndex = removeReservationsBasedOnIndex(workflowExecutionResult, reservationIndex, reservations);
			}
		}
		return reservationIndex;
	}


	/**
	 * Remove Reservations that are attached to the ExecutionArguments of commands whose execution isn't completed,
	 * including those of child workflows.
	 * @param workflowExecutionResult - workflow result
	 */
	private void removeReservationsBasedOnId(WorkflowExecutionResult workflowExecutionResult) {

		for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult.getCommandExecutionArguments()) {
			int commandReservationId = commandExecutionArguments.getReservationId();
			// Ids 0 and -1 carry no reservation to look up, so they are skipped. Children are
			// still visited below.
			if(commandReservationId != 0 && commandReservationId != -1) {
				// Any status other than COMPLETED, including null, marks the reservation for
				// removal.
				if (commandExecutionArguments.getExecutionInstanceStatus() == null ||
						!commandExecutionArguments.getExecutionInstanceStatus().equals(ExecutionInstanceStatus.COMPLETED)) {

					final Reservation reservation = entityManager.find(Reservation.class, commandReservationId);
					// A reservation that was already deleted, for example by a purge or a direct
					// removal, is not found and is skipped.
					if(reservation != null){
						entityManager.remove(reservation);
					}

				}
			}

			if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
				// Recursion follows child workflows whatever the parent command's status, so
				// failures nested under a completed command are cleaned too.
				removeReservationsBasedOnId(commandExecutionArguments.getChildWorkflowExecutionResult());
			}
		}
	}



}
