/*
 * Implements the workflow service as a stateless bean that looks up workflows, turns them into
 * representations filtered by the caller's role and categories, and submits, resumes, cancels,
 * previews and waits on executions through injected DAOs and facades. Reads share one path: a DAO
 * lookup, then checkAccessRightForOperator, then category mapping in
 * buildCategoriesListForWorkflows, then conversion in buildWorkflows or buildWorkflowsDetail.
 * Execution and preview requests first pass through buildUserInputsMapAndValidate, which parses
 * name=value strings, adds a "$" to each name and fills in defaults. Saving runs a fixed chain of
 * validators, each of which throws when its rule fails, and then hands a converted workflow to the
 * facade. The only state the methods share is the injected beans and the immutable static
 * constants.
 */
package com.soltevo.wfa.rs;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.common.DateUtils;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.MethodFailureException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.UnauthorizedException;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.engine.job.WorkflowJobExecution;
import com.soltevo.wfa.engine.job.WorkflowJobsFacade;
import com.soltevo.wfa.engine.job.WorkflowPlanningJobExecutor;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus;
import com.soltevo.wfa.engine.monitoring.model.command.CommandExecutionProgress;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.engine.workflow.QueryMultiSelectUserInputType;
import com.soltevo.wfa.engine.workflow.QueryUserInputType;
import com.soltevo.wfa.engine.workflow.TableUserInputType;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.engine.workflow.table.WorkflowExecution;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.backend.ScheduleAssociationDao;
import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.DelayedJobSchedule;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.rs.execution.model.Progress;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.rs.workflow.detail.module.UserInputDetail;
import com.soltevo.wfa.rs.workflow.detail.module.WorkflowCommand;
import com.soltevo.wfa.rs.workflow.detail.module.WorkflowConstant;
import com.soltevo.wfa.rs.workflow.detail.module.WorkflowDetailRepresentation;
import com.soltevo.wfa.rs.workflow.execution.model.WorkflowExecutionDetailsRepresentation;
import com.soltevo.wfa.rs.workflow.execution.model.WorkflowExecutionResultRepresentation;
import com.soltevo.wfa.rs.workflow.model.ReturnParameter;
import com.soltevo.wfa.rs.workflow.model.UserInput;
import com.soltevo.wfa.rs.workflow.model.WorkflowExecutionProgress;
import com.soltevo.wfa.rs.workflow.model.WorkflowRepresentation;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.ui.SchemeFacade;
import com.soltevo.wfa.ui.ServerWorkflowFacade;
import com.soltevo.wfa.ui.TesterFacade;
import com.soltevo.wfa.ui.domain.workflow.Workflow;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionDetails;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UsersDao;
import com.seldania.util.MapOfSets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Stateless
@Local(WorkflowRestService.class)
public class WorkflowRestServiceImpl implements WorkflowRestService {

	@EJB
	private JobsDao jobsDao;

	@EJB
	private ScheduleAssociationDao scheduleAssociationDao;

	@EJB
	private TabularWorkflowDao workflowDao;

	@EJB
	private WorkflowJobsFacade workflowJobsFacade;

	@EJB
	private WorkflowMonitoringDao workflowMonitoringDao;

	@EJB
	private CategoryDao categoryDao;

	@EJB
	private UsersDao usersDao;

	@EJB
	private WorkflowPlanningJobExecutor workflowPlanningJobExecutor;

	@EJB
	private com.soltevo.wfa.engine.reservations.ReservationsDao reservationsDao;

	@EJB
	private TesterFacade testerFacade;

	@EJB
	private CommandDao commandDao;
	
	@EJB
	private ServerWorkflowFacade workflowFacade;
	
	@EJB
	private DictionaryDao dictionaryDao;
	
	@EJB
	private SchemeFacade schemeFacade;
	
	/**
	 * Upper bound in bytes for uploaded help content: 2097152 = 2 * 1024 * 1024. saveWorkflow
	 * rejects any larger array.
	 */
	private final Integer ARRAY_LENGTH_MAX_LIMIT = 2097152; // 2 MB

	private static final Logger LOGGER = Logger
			.getLogger(WorkflowRestServiceImpl.class);

	/**
	 * Compiled once in the static block below and used by buildUserInputsMapAndValidate to split
	 * each "name=value" string.
	 */
	private static final Pattern USER_INPUT_EQUALS_VALUE;

	/**
	 * Statuses from which waitForCompletion will start polling. A job in any other status, such as
	 * one that has already finished, is rejected before the wait begins.
	 */
	private static final Set<String> LEGAL_STATUSES_TO_INITIATE_WAIT = SetUtils
			.asSet(JobStatus.SCHEDULED.name(), JobStatus.PENDING.name(),
					JobStatus.PLANNING.name(), JobStatus.EXECUTING.name());

	/**
	 * Statuses that end the polling loop in waitForCompletion. PAUSED is included, so a job that
	 * stops at a breakpoint returns to the caller instead of blocking it.
	 */
	private static final Set<String> WAIT_FINITE_STATUSES = SetUtils.asSet(
			JobStatus.COMPLETED.name(), JobStatus.FAILED.name(),
			JobStatus.PAUSED.name(), JobStatus.CANCELED.name());

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000. waitForCompletion refuses jobs
	 * planned to run later than now plus this span.
	 */
	private static final long _24H = 86400000;

	private static final int SLEEP_INTERVAL_MS = 5000;

	static {
		// Group 1 is lazy and cannot contain '=', so it ends at the first '='. The \s* on each
		// side drops the spaces around it, and group 2 keeps everything that follows. Example:
		// "vol  = a=b " gives name "vol" and value "a=b " (trailing space kept). Leading spaces
		// before the name stay in group 1.
		final String REGEX = "([^=]+?)\\s*=\\s*(.*)";
		USER_INPUT_EQUALS_VALUE = Pattern.compile(REGEX);
	}

	/**
	 * Lists workflows, optionally limited to the given categories. Operators and approvers get
	 * only production workflows that are in their allowed set. Other users get every workflow. The
	 * 5-argument buildWorkflows overload used here sets populateAllUserInputValues to true and
	 * passes applyReservations=false and isQueryNeeded=false.
	 */
	@Override
	public WorkflowRepresentation[] getAllWorkflows(String[] categories) {
		Set<String> categoriesSet = new HashSet<String>();
		if (categories != null) {
			// Throws NoObjectFoundException on the first unknown category name, before any
			// workflow is loaded.
			validateCategoryNames(categories);

			categoriesSet.addAll(Arrays.asList(categories));
		}

		User currentUser = usersDao.getCurrentUser();
		Set<Integer> allowedWorkflows = null;

		List<TabularWorkflow> tabularWorkflowList;
		// For operators and approvers the allowed-id set is filled in. For everyone else it stays
		// null, which buildWorkflows reads as "no id restriction".
		if (currentUser.isOperator() || currentUser.isApprover()) {
			// if current user is operator, get allowed workflows
			tabularWorkflowList = workflowDao.getAllProductionWorkflows();
			allowedWorkflows = categoryDao.getAllWorkflowsAllowedForCurrentUser();
		} else {
			// get all workflows
			tabularWorkflowList = workflowDao.getAll();
		}

		return buildWorkflows(tabularWorkflowList, allowedWorkflows,
				categoriesSet, false, false);
	}

	/**
	 * Looks up by id and delegates to checkAndBuildWorkflows, which applies the operator access
	 * check and returns exactly one representation or throws.
	 */
	@Override
	public WorkflowRepresentation getWorkflowById(
			final int workflowId, boolean populateAllUserInputValues) {
		TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);

		if (tabularWorkflow == null) {
			throw new NoObjectFoundException("Workflow specified by Id '"
					+ workflowId + "' is not found.");
		}

		return checkAndBuildWorkflows(tabularWorkflow, populateAllUserInputValues, false);
	}

	/**
	 * Convenience overload that always fills in the possible values for each user input.
	 */
	@Override
	public WorkflowRepresentation getWorkflowById(final int workflowId) {
		return getWorkflowById(workflowId, true);
	}

	/**
	 * Same as the id lookup, but by name, with possible values filled in and no query text.
	 */
	@Override
	public WorkflowRepresentation getWorkflowByName(final String workflowName) {
		TabularWorkflow tabularWorkflow = workflowDao.getByName(workflowName);
		
		if (tabularWorkflow == null) {
			throw new NoObjectFoundException("Workflow specified by Name '"
					+ workflowName + "' is not found.");
		}

		return checkAndBuildWorkflows(tabularWorkflow, true, false);
	}

	/**
	 * Looks up by UUID. When isQueryNeeded is true, the query text of query-based user inputs is
	 * copied into the representation.
	 */
	@Override
	public WorkflowRepresentation getWorkflowByUuid(final String workflowUuid, final boolean populateAllUserInputValues, final boolean isQueryNeeded) {
		TabularWorkflow tabularWorkflow = workflowDao.getByUuid(workflowUuid);
		
		if (tabularWorkflow == null) {
			throw new NoObjectFoundException("Workflow specified by UUID '"
					+ workflowUuid + "' is not found.");
		}

		return checkAndBuildWorkflows(tabularWorkflow, populateAllUserInputValues, isQueryNeeded);
	}

	@Override
	public WorkflowRepresentation getWorkflowByUuid(String workflowUuid, boolean isQueryNeeded) {
		return getWorkflowByUuid(workflowUuid, true, isQueryNeeded);
	}

	/**
	 * Returns the detailed (editable) form of a workflow, converted through WorkflowConverter
	 * rather than the flat WorkflowRepresentation.
	 */
	@Override
	public WorkflowDetailRepresentation getWorkflowDetailByUuid(String workflowUuid) {
		TabularWorkflow tabularWorkflow = workflowDao.getByUuid(workflowUuid);
		if (tabularWorkflow == null) {
			throw new NoObjectFoundException("Workflow specified by UUID '"
					+ workflowUuid + "' is not found.");
		}

		return checkAndBuildWorkflowsDetail(tabularWorkflow, true);
	}


	/**
	 * Wraps one workflow in a single-element list so the list-based detail builder can be reused.
	 * An unauthorized operator is stopped inside checkAccessRightForOperator before any
	 * conversion. Any result other than exactly one element becomes NoObjectFoundException.
	 */
	private WorkflowDetailRepresentation checkAndBuildWorkflowsDetail(TabularWorkflow tabularWorkflow,
			boolean populateAllUserInputValues) {

		List<TabularWorkflow> tabularWorkflowList = Arrays
				.asList(new TabularWorkflow[] { tabularWorkflow });

		Set<Integer> allowedWorkflows = checkAccessRightForOperator(tabularWorkflow);

		WorkflowDetailRepresentation[] workflows = buildWorkflowsDetail(
				tabularWorkflowList, allowedWorkflows, new HashSet<String>(), populateAllUserInputValues);

		if (workflows != null && workflows.length == 1) {
			return workflows[0];
		} else {
			throw new NoObjectFoundException("Unable to get workflow "
					+ tabularWorkflow.getName());
		}
	}

	/**
	 * Detail counterpart of buildWorkflows. It applies the same category and allowed-id filters
	 * but does not check hasCompatibleImplementation. Each kept workflow is fully converted by a
	 * new WorkflowConverter, and the custom URI path and HTTP method are copied only when set.
	 */
	private WorkflowDetailRepresentation[] buildWorkflowsDetail(
			List<TabularWorkflow> tabularWorkflowList,
			Set<Integer> allowedWorkflows, Set<String> categoriesSet,
			boolean populateAllUserInputValues)

	{
		List<WorkflowDetailRepresentation> workflows = new ArrayList<WorkflowDetailRepresentation>();

		MapOfSets<Integer, String> workflowCategoriesMap = buildCategoriesListForWorkflows(tabularWorkflowList);

		// Becomes true when at least one workflow is dropped by the category filter. It is used
		// below to tell "nothing matched the requested categories" apart from an empty input list.
		boolean discarded = false;

		for (TabularWorkflow tabularWorkflow : tabularWorkflowList) {

			Set<String> tabularWorkflowCategories = workflowCategoriesMap
					.get(tabularWorkflow.getId());

			// if categories specified in request by caller, check workflow to be returned belongs to at least one of them
			if (!categoriesSet.isEmpty()) {
				if (!checkWorkflowAssignedToAnyCategory(
						tabularWorkflowCategories, categoriesSet)) {
					discarded = true;
					continue;
				}
			}

			// in case of operator only allowed workflow's    
			if (allowedWorkflows == null
					|| allowedWorkflows.contains(tabularWorkflow.getId())) {
				WorkflowDetailRepresentation workflowDetailRepresentation = null;
				workflowDetailRepresentation = new WorkflowConverter(
						testerFacade, workflowDao, commandDao,
						reservationsDao, categoryDao, dictionaryDao, schemeFacade).fromEntity(tabularWorkflow, populateAllUserInputValues);
				
				if (StringUtils.isNotEmpty(tabularWorkflow.getCustomUriPath())){
					workflowDetailRepresentation.setCustomUriPath(tabularWorkflow.getCustomUriPath());
				}
				
				// NA means no custom HTTP method is configured, so the representation keeps its
				// own default in that case.
				if (tabularWorkflow.getCustomHttpMethodType() != CustomHttpMethodType.NA){
					workflowDetailRepresentation.setCustomHttpMethodType(tabularWorkflow.getCustomHttpMethodType());
				}				
				
				workflows.add(workflowDetailRepresentation);
			}
		}

		// Throws only when something was filtered out by category and nothing survived. If the
		// input list was empty to begin with, the result is an empty array instead.
		if (discarded && workflows.size() <= 0) {
			throw new UnauthorizedException(
					"User is not authorized to access workflows in any of the specified categories");
		}

		return workflows.toArray(new WorkflowDetailRepresentation[workflows.size()]);

	}

	/**
	 * Finds the workflow bound to a custom URI path and HTTP method. Unlike the other lookups it
	 * returns null when nothing matches instead of throwing. It builds the representation without
	 * possible values or query text.
	 */
	@Override
	public WorkflowRepresentation getWorkflowByRestAttributes(
			String customUriPath, CustomHttpMethodType customHttpMethodType) {
		TabularWorkflow tabularWorkflow = workflowDao.getMatchingCustomUriPathWorkflow(customHttpMethodType, customUriPath);
		if (tabularWorkflow == null){
			return null;
		} else {
			return checkAndBuildWorkflows(tabularWorkflow, false, false);
		}
	}

	/**
	 * Plans a workflow without executing it and returns its computed return parameters. User-input
	 * validation is skipped, so values are only parsed, checked for known names and given
	 * defaults. A planning result with status FAILED becomes MethodFailureException carrying the
	 * planner's error message.
	 */
	@Override
	public List<KeyAndValuePair> previewWorkflow(final int workflowId,
			final String[] userInputsEqualsValues) {
		TabularWorkflow workflow = workflowDao.getById(workflowId);

		if (workflow == null) {
			throw new NoObjectFoundException("Workflow specified by Id '"
					+ workflowId + "' is not found.");
		}

		Map<String, String> userInputsMap = buildUserInputsMapAndValidate(
				workflow, userInputsEqualsValues, true);

		WorkflowExecutionResult workflowExecutionResult = workflowPlanningJobExecutor
				.plan(workflow, userInputsMap);

		if (workflowExecutionResult.getWorkflowExecutionStatus().getStatus() == JobStatus.FAILED) {
			throw new MethodFailureException(workflowExecutionResult
					.getWorkflowExecutionStatus().getErrorMessage());
		}

		Map<String, String> returnedAttributes = workflowExecutionResult
				.getReturnParameters();

		List<KeyAndValuePair> returnParameters = new ArrayList<KeyAndValuePair>();

		convertMapToArrayList(returnedAttributes, returnParameters);

		return returnParameters;
	}

	/**
	 * Submits an execution in one of three modes. With a schedule id, the run is tied to that cron
	 * schedule. With neither a schedule id nor a time, it runs now. With only a time, it is
	 * delayed to that time. Access is checked and user inputs are fully validated before any job
	 * is created.
	 */
	@Override
	public int executeWorkflow(final Integer workflowId,
			final String[] userInputsEqualsValues,
			final String executionDateAndTime, final Integer scheduleId,
			final String comment, boolean isEpochTime) {

		// The two timing options exclude each other. Sending both is an input error rather than
		// one silently taking precedence.
		if (StringUtils.isNotEmpty(executionDateAndTime) && scheduleId != null) {
			throw new InvalidInputException(
					"Execution time and schedule id can not be specified together.");
		}

		TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);

		if (tabularWorkflow == null) {
			throw new NoObjectFoundException("Workflow specified by Id '"
					+ workflowId + "' is not found.");
		}

		checkAccessRightForOperator(tabularWorkflow);
		
		Map<String, String> userInputsMap = buildUserInputsMapAndValidate(
				tabularWorkflow, userInputsEqualsValues, false);

		if (scheduleId != null) {
			CronJobSchedule cronJobSchedule = scheduleAssociationDao
					.getScheduleById(scheduleId);

			if (cronJobSchedule == null) {
				throw new NoObjectFoundException("No schedule by Id '"
						+ scheduleId + "' exists.");
			}

			return workflowJobsFacade.execute(workflowId, userInputsMap,
					scheduleId, false, comment);
		} else if (StringUtils.isEmpty(executionDateAndTime)) {
			//the user wants to execute the job now
			return workflowJobsFacade.executeNow(workflowId, userInputsMap,
					false, comment);
		}

		// Reached only when a date string was given and no schedule id. The value is parsed as
		// epoch milliseconds or as a localized short date-time, and it is rejected if it lies too
		// far in the past.
		Date executionDate = convertDateAndTime(executionDateAndTime, isEpochTime);

		DelayedJobSchedule delayedJobSchedule = new DelayedJobSchedule(
				executionDate);

		return workflowJobsFacade.executeOn(workflowId, userInputsMap,
				delayedJobSchedule, false, comment);

	}

	/**
	 * Resumes a paused workflow execution, either now or at a given time. The job must be a
	 * WorkflowJob, and the caller must pass the operator access check on the workflow it belongs
	 * to.
	 */
	@Override
	public void resumeWorkflow(final Integer jobId, final String comment,
			final String executionDateAndTime, final boolean isEpochTime) {

		JobExecution jobExecution = jobsDao.getJobExecutionById(jobId);
		
		if (jobExecution == null) {
			throw new NoObjectFoundException("Workflow execution Id " + jobId + " was not found");
		}

		if (!(jobExecution.getJobConfiguration() instanceof WorkflowJob)) {
			throw new InvalidInputException("Only Workflow Executions can be resumed");
		}
		
		// The workflow id comes from the job's configuration, not from the caller, so the access
		// check applies to the workflow that actually produced this execution.
		Integer workflowId = ((WorkflowJob)jobExecution.getJobConfiguration()).getWorkflowId();
		
		TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);
		checkAccessRightForOperator(tabularWorkflow);

		if (executionDateAndTime != null && !executionDateAndTime.isEmpty()) {
			// schedule a resume.
			Date executionDate = convertDateAndTime(executionDateAndTime, isEpochTime);

			DelayedJobSchedule delayedJobSchedule = new DelayedJobSchedule(
					executionDate);
			workflowJobsFacade.resumeOn(jobId, delayedJobSchedule, comment);
		} else {
			// resume now
			workflowJobsFacade.resumeNow(jobId, comment);
		}

	}

	/**
	 * Cancels a single workflow execution after the same lookup, type check and operator access
	 * check used by resumeWorkflow. The id is wrapped in a one-element array for the facade's
	 * batch cancel.
	 */
	@Override
	public void cancelWorkflow(final int workflowExecutionId, final String comment) {

		JobExecution jobExecution = jobsDao.getJobExecutionById(workflowExecutionId);
		if (jobExecution == null) {
			throw new NoObjectFoundException("Workflow execution Id " + workflowExecutionId + " was not found");
		}
		if (!(jobExecution.getJobConfiguration() instanceof WorkflowJob)) {
			throw new InvalidInputException("Only Workflow Executions can be cancelled");
		}
		Integer workflowId = ((WorkflowJob)jobExecution.getJobConfiguration()).getWorkflowId();
		
		TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);
		checkAccessRightForOperator(tabularWorkflow);

		workflowJobsFacade.cancelJobs(
				new int[] { workflowExecutionId }, comment);
	}

	/**
	 * Public entry point. It reads within the caller's transaction context; only waitForCompletion
	 * uses the new-transaction variant.
	 */
	@Override
	public com.soltevo.wfa.rs.workflow.model.JobStatus getJobStatus(final Integer jobId) {
		return getJobStatus(jobId, false);
	}

	/**
	 * Returns the WorkflowJob configuration of a job. NoObjectFoundException means no such job,
	 * and InvalidInputException means the job is not a workflow job.
	 */
	@Override
	public WorkflowJob getWorkflowJob(final Integer jobId, final boolean isInNewTransaction) {
		JobExecution job = isInNewTransaction ? jobsDao.getJobExecutionByIdNewTx(jobId) : jobsDao.getJobExecutionById(jobId);

		if (job == null) {
			throw new NoObjectFoundException("No job found for id: '" + jobId + "'");
		}

		if (!(job.getJobConfiguration() instanceof WorkflowJob)) {
			throw new InvalidInputException("Only Workflow Execution Statuses can be retrieved");
		}

		return (WorkflowJob) job.getJobConfiguration();
	}

	/**
	 * Builds the status view from the job, its WorkflowExecution row, its return parameters and
	 * its progress. The job must also be a WorkflowJobExecution, because the phase is read through
	 * that cast. The status-specific overrides at the end run after the generic fields are set, so
	 * they take precedence.
	 */
	private com.soltevo.wfa.rs.workflow.model.JobStatus getJobStatus(final Integer jobId, final boolean isInNewTransaction) {

		JobExecution job = isInNewTransaction ? jobsDao.getJobExecutionByIdNewTx(jobId) : jobsDao.getJobExecutionById(jobId);

		if (job == null) {
			throw new NoObjectFoundException("No job found for id: '" + jobId
					+ "'");
		}

		if (!(job.getJobConfiguration() instanceof WorkflowJob)) {
			throw new InvalidInputException(
					"Only Workflow Execution Statuses can be retrieved");
		}

		WorkflowJob workflowJob = (WorkflowJob) job.getJobConfiguration();
		
		WorkflowExecution workflowExecution = workflowDao.getWorkflowExecutionByJobId(jobId);
		com.soltevo.wfa.rs.workflow.model.JobStatus jobStatus = new com.soltevo.wfa.rs.workflow.model.JobStatus();

		jobStatus.setComment(workflowJob.getWorkflowExecutionComment());

		jobStatus.setStartTime(job.getStartTime() == null ? null : DateUtils
				.format(new Date(job.getStartTime())));
		jobStatus.setEndTime(job.getEndTime() == null ? null : DateUtils
				.format(new Date(job.getEndTime())));
		
		jobStatus.setErrorMessage(job.getMessage());
		jobStatus.setJobStatus(job.getStatus().name());
		jobStatus.setScheduleType(workflowJob.getScheduleInfo() == null ? null : workflowJob.getScheduleInfo().getName());
		jobStatus.setScheduleName(workflowExecution.scheduleName);
		jobStatus.setScheduleInstanceId(workflowExecution.associationId);
		jobStatus.setJobType(workflowJob.getName());
		jobStatus.setPhase(((WorkflowJobExecution) job).getPhase().toString());
		// Assumes a planned execution time is present, since it is unboxed straight into a Date.
		jobStatus.setPlannedExecutionTime(DateUtils.format(new Date(job.getNextPlannedExecution())));
		// An empty name array asks getReturnParameters for every computed parameter.
		jobStatus.setReturnParameters(getReturnParameters(jobId,
				new String[] {}));
		// Uses the masked user inputs, so any values masked by WorkflowJob appear here in that
		// form.
		jobStatus.setUserInputs(convert(workflowJob.getMaskedUserInputs()));
		// A null user name or the "internal" user is reported as "unknown".
		jobStatus.setSubmittedBy(workflowExecution.userName == null || "internal".equals(workflowExecution.userName) ? "unknown" : workflowExecution.userName);

		// A canceled job's end time is hidden, even if the job recorded one.
		if (job.getStatus() == JobStatus.CANCELED) {
			jobStatus.setEndTime(null);
		}

		if (job.getStatus() == JobStatus.COMPLETED) {
			jobStatus.setErrorMessage(null);
		}

		// For a paused job the comment shown is the breakpoint comment, not the submission
		// comment.
		if (job.getStatus() == JobStatus.PAUSED) {
			jobStatus.setComment(workflowExecution.breakpointComment);
			jobStatus.setErrorMessage(null);
		}

		jobStatus.setWorkflowExecutionProgress(getWorkflowExecutionProgress(jobId));

		return jobStatus;
	}

	/**
	 * Builds a lighter status view from a WorkflowExecution row alone, without loading the job.
	 * Error message, return parameters, user inputs and progress are always null here. The
	 * schedule type "CronJobSchedule" is shortened to "Cron", and any other type is passed through
	 * unchanged.
	 */
	@Override
	public com.soltevo.wfa.rs.workflow.model.JobStatus getJobStatusFromWorkflowExecution(WorkflowExecution workflowExecution) {

		com.soltevo.wfa.rs.workflow.model.JobStatus jobStatus = new com.soltevo.wfa.rs.workflow.model.JobStatus();

		jobStatus.setComment(workflowExecution.workflowExecutionComment);

		jobStatus.setStartTime(workflowExecution.startTime == null ? null : DateUtils
				.format(new Date(workflowExecution.startTime)));

		jobStatus.setEndTime(workflowExecution.endTime == null ? null : DateUtils
				.format(new Date(workflowExecution.endTime)));

		jobStatus.setErrorMessage(null);

		jobStatus.setJobStatus(workflowExecution.status.name());

		jobStatus.setScheduleType("CronJobSchedule".equals(workflowExecution.scheduleType) ? "Cron" : workflowExecution.scheduleType);
		jobStatus.setScheduleName(workflowExecution.scheduleName);
		jobStatus.setScheduleInstanceId(workflowExecution.associationId);
		jobStatus.setJobType("Workflow Execution - " + workflowExecution.workflowName);

		jobStatus.setPhase(workflowExecution.phase.toString());
		jobStatus.setPlannedExecutionTime(DateUtils.format(new Date(workflowExecution.nextPlannedExecution)));
		jobStatus.setReturnParameters(null);
		jobStatus.setUserInputs(null);
		jobStatus.setSubmittedBy(workflowExecution.userName == null || "internal".equals(workflowExecution.userName) ? "unknown" : workflowExecution.userName);

		if (workflowExecution.status == JobStatus.CANCELED) {
			jobStatus.setEndTime(null);
		}

		if (workflowExecution.status == JobStatus.PAUSED) {
			jobStatus.setComment(workflowExecution.breakpointComment);
			jobStatus.setErrorMessage(null);
		}

		jobStatus.setWorkflowExecutionProgress(null);

		return jobStatus;
	}

	/**
	 * Returns the requested return parameters of a finished or running execution. An empty or null
	 * name array returns all of them. A non-empty array is answered in request order and fails on
	 * the first name that has no value. The error message differs depending on whether the
	 * workflow defines that parameter at all.
	 */
	@Override
	public List<KeyAndValuePair> getReturnParameters(final int jobId,
			final String[] parameters) {
		WorkflowExecutionResult workflowExecutionResult = getWorkflowExecutionResult(jobId);

		List<KeyAndValuePair> returnParams = new ArrayList<KeyAndValuePair>();
		// Also covers the planning-only window described in getWorkflowExecutionResult, where a
		// result row exists but is reported as absent.
		if (workflowExecutionResult == null) { // case when execution is not started yet
			LOGGER.debug("Could not find WorkflowExecution result for jobId: "
					+ jobId + " returning empty ReturnParameter[]");
			return returnParams;
		}

		Map<String, String> returnedAttributes = workflowExecutionResult
				.getReturnParameters();

		// return all when the parameters list is empty
		if (ArrayUtils.isEmpty(parameters)) {
			convertMapToArrayList(returnedAttributes, returnParams);
		} else {
			for (String parameter : parameters) {
				if (returnedAttributes.containsKey(parameter)) {
					returnParams.add(new KeyAndValuePair(parameter,
							returnedAttributes.get(parameter)));
				} else {
					// check if this return parameter exists in the model
					if (parameterIsDefinedForWorkflow(parameter, workflowExecutionResult.getWorkflowId())) {
						throw new InvalidInputException("Parameter '"
								+ parameter
								+ "' was not yet calculated, please check execution result");
					} else {
						throw new InvalidInputException("Parameter '"
								+ parameter
								+ "' not found. It's not defined as a return parameter");
					}
				}
			}
		}
		return returnParams;
	}

	/**
	 * Converts the workflow's stored return-parameter definitions into REST ReturnParameter
	 * objects, keeping their order.
	 */
	@Override
	public List<ReturnParameter> getWorkFlowReturnParameters(final int workFlowId) {
		TabularWorkflow tabularWorkflow = workflowDao.getById(workFlowId);
		List<com.soltevo.wfa.engine.workflow.ReturnParameter> returnParameters = tabularWorkflow.getReturnParameters();
		return convertReturnParameters(returnParameters);
	}

	private List<ReturnParameter> convertReturnParameters(
			List<com.soltevo.wfa.engine.workflow.ReturnParameter> returnParameterList) {
		List<ReturnParameter> returnParameters = new ArrayList<ReturnParameter>();
		for (com.soltevo.wfa.engine.workflow.ReturnParameter returnParameter : returnParameterList) {
			ReturnParameter rpm = new ReturnParameter();
			rpm.transform(returnParameter);
			returnParameters.add(rpm);
		}
		return returnParameters;
	}

	/**
	 * Blocks until the job reaches a status in WAIT_FINITE_STATUSES, checking every
	 * SLEEP_INTERVAL_MS (5 s). Before waiting, the job's current status must be one that can still
	 * progress, and its planned start must fall within the next 24 hours. Example: a job planned
	 * 25 hours from now fails with InvalidInputException, while one planned in 23 hours is polled.
	 */
	@Override
	// Outside a transaction, as the SOAP waitForCompletion: the monitoring rows each poll reads (and
	// marks with the job's status) are not flushed and locked against the executor while the job runs.
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public com.soltevo.wfa.rs.workflow.model.JobStatus waitForCompletion(final Integer jobId) {
		// Each read goes through the new-transaction variant of the job lookup, matching the
		// non-transactional context declared above.
		com.soltevo.wfa.rs.workflow.model.JobStatus status = getJobStatus(jobId, true);

		if (!LEGAL_STATUSES_TO_INITIATE_WAIT.contains(status.getJobStatus())) {
			throw new InvalidInputException("Cannot wait on job with status:" + status.getJobStatus());
		}

		Date plannedExecutionDate;
		try {
			plannedExecutionDate = DateUtils.parse(status.getPlannedExecutionTime());
		} catch (ParseException e) {
			throw new WfaException("Could not parse the nextPlannedExecution date", e);
		}

		if (plannedExecutionDate.after(new Date(System.currentTimeMillis() + _24H))) {
			throw new InvalidInputException(
					"Cannot wait for executions that are not scheduled to run in the next 24 hours");
		}

		// The loop has no time limit of its own. It ends on a final status or on interrupt. After
		// an interrupt, the interrupt flag is restored and the last status read is returned, which
		// may still be a non-final one.
		while (!WAIT_FINITE_STATUSES.contains(status.getJobStatus())) {
			try {
				Thread.sleep(SLEEP_INTERVAL_MS);
			} catch (InterruptedException e) {
				LOGGER.debug("waitForCompletion interrupted while sleeping", e);
				Thread.currentThread().interrupt();
				break;
			}
			status = getJobStatus(jobId, true);
		}

		return status;
	}


	/**
	 * Copies each map entry into a KeyAndValuePair, in the map's own iteration order.
	 */
	private List<KeyAndValuePair> convert(Map<String, String> userInputs) {
		List<KeyAndValuePair> userInputValues = new ArrayList<KeyAndValuePair>();
		for (Map.Entry<String, String> entry : userInputs.entrySet()) {
			KeyAndValuePair kv = new KeyAndValuePair();
			kv.setKey(entry.getKey());
			kv.setValue(entry.getValue());
			userInputValues.add(kv);
		}
		return userInputValues;
	}

	/**
	 * Appends every entry of the map to the list the caller passed in, rather than building a new
	 * list.
	 */
	private void convertMapToArrayList(
			Map<String, String> returnedAttributes,
			List<KeyAndValuePair> returnParameters) {
		for (Map.Entry<String, String> entry : returnedAttributes
				.entrySet()) {
			returnParameters.add(new KeyAndValuePair(entry.getKey(), entry
					.getValue()));
		}
	}

	/**
	 * Snapshot of which command is running, its index, the total number of commands and the
	 * optional per-command progress. Returns null when the monitoring DAO has no status for the
	 * execution yet.
	 */
	private WorkflowExecutionProgress getWorkflowExecutionProgress(
			int workflowExecutionId) {

		WorkflowExecutionStatus workflowExecutionStatus = workflowMonitoringDao
				.getWorkflowExecutionStatus(workflowExecutionId);
		if (workflowExecutionStatus == null) {
			return null;
		}

		CommandExecutionProgress progress = workflowExecutionStatus
				.getCommandExecutionProgress();

		Progress commandExecutionProgress = null;
		if (progress != null) {
			commandExecutionProgress = new Progress(progress.getCurrent(),
					progress.getTotal(), progress.getProgressPercentage(),
					progress.getNote());
		}
		return new WorkflowExecutionProgress(workflowExecutionStatus
				.getCurrentCommand(), workflowExecutionStatus
				.getCurrentCommandIndex(), workflowExecutionStatus
				.getCommandsNumber(), commandExecutionProgress);
	}

	/**
	 * Matches the name against each definition's value rather than its name, because the computed
	 * return-parameter map in this class is looked up by that string. An unknown workflow id
	 * simply yields false.
	 */
	private boolean parameterIsDefinedForWorkflow(String parameter,
			int workflowId) {
		boolean parameterIsDefined = false;

		TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);
		if (tabularWorkflow != null) {
			for (com.soltevo.wfa.engine.workflow.ReturnParameter returnParameter : tabularWorkflow
					.getReturnParameters()) {
				if (returnParameter.getValue().equals(parameter)) {
					parameterIsDefined = true;
					break;
				}
			}
		}
		return parameterIsDefined;
	}

	/**
	 * Fetches the monitoring result for a workflow job. Any id that is not a workflow job fails
	 * with NoObjectFoundException. A null return means either there is no result row or the
	 * execution is still planning.
	 */
	private WorkflowExecutionResult getWorkflowExecutionResult(int jobId) {
		JobExecution job = jobsDao.getJobExecutionById(jobId);

		if (job == null || !(job.getJobConfiguration() instanceof WorkflowJob)) {
			throw new NoObjectFoundException(
					"Failed to find workflow execution result by provided job id '"
							+ jobId + "'");
		}

		WorkflowExecutionResult result = workflowMonitoringDao
				.getWorkflowExecutionResult(jobId);

		// no result yet when
		// 1. job status is planning
		// and 2. job phase is planning
		if (result != null
				&& result.getWorkflowExecutionStatus().getStatus() == JobStatus.PLANNING // job status
				&& ((WorkflowJobExecution) job).getPhase() == Phase.PLANNING) {
			return null;
		}
		
		return result;
	}

	/**
	 * Turns entities into flat representations. A workflow is kept only if it passes the category
	 * filter, has a compatible implementation, and is in the allowed-id set (when one is given).
	 * It then gets its categories, user inputs (with possible values if requested) and return
	 * parameters. Workflows without a compatible implementation are dropped silently and do not
	 * set the discarded flag.
	 */
	private WorkflowRepresentation[] buildWorkflows(
			List<TabularWorkflow> tabularWorkflowList,
			Set<Integer> allowedWorkflows, Set<String> categoriesSet,
			boolean applyReservations, boolean populateAllUserInputValues, boolean isQueryNeeded) {
		List<WorkflowRepresentation> workflows = new ArrayList<WorkflowRepresentation>();

		MapOfSets<Integer, String> workflowCategoriesMap = buildCategoriesListForWorkflows(tabularWorkflowList);
		
		boolean discarded = false;
		for (TabularWorkflow tabularWorkflow : tabularWorkflowList) {

			Set<String> tabularWorkflowCategories = workflowCategoriesMap
					.get(tabularWorkflow.getId());

			// Copies the set into a list for the representation. A workflow that is in no visible
			// category gets an empty list.
			List<String> categoryList = new ArrayList<String>();
			if (tabularWorkflowCategories != null) {
				for (String category : tabularWorkflowCategories) {
					categoryList.add(category);
				}
			}

			// if categories specified in request by caller, check workflow to
			// be returned belongs to at least one of them
			if (!categoriesSet.isEmpty()) {
				if (!checkWorkflowAssignedToAnyCategory(
						tabularWorkflowCategories, categoriesSet)) {
					discarded = true;
					continue;
				}
			}

			
			if (workflowDao.hasCompatibleImplementation(tabularWorkflow.getId())) {
				// in case of operator only allowed workflow's
				if (allowedWorkflows == null
						|| allowedWorkflows.contains(tabularWorkflow.getId())) {
					WorkflowRepresentation workflow = new WorkflowRepresentation(
							tabularWorkflow.getId(), tabularWorkflow.getUuid(),
							tabularWorkflow.getName(),
							tabularWorkflow.getDescription(),
							tabularWorkflow.getCertification() == null ? Certification.NONE.name() : tabularWorkflow.getCertification().name(),
							tabularWorkflow.getMinSoftwareVersions(),
							new Version(new com.soltevo.wfa.common.entity.Version(tabularWorkflow.getVersion())),
							categoryList,
							createUserInput(tabularWorkflow.getUserInputGroups(), tabularWorkflow.getName(), applyReservations, populateAllUserInputValues, isQueryNeeded),
							getWorkFlowReturnParameters(tabularWorkflow.getId()));
                workflow.setMinONTAPVersion(workflowDao.getMinONTAPVersionFromSoftwareVersionsField(tabularWorkflow));

					if (StringUtils.isNotEmpty(tabularWorkflow.getCustomUriPath())){
						workflow.setCustomUriPath(tabularWorkflow.getCustomUriPath());
					}
					if (tabularWorkflow.getCustomHttpMethodType() != CustomHttpMethodType.NA){
						workflow.setCustomHttpMethodType(tabularWorkflow.getCustomHttpMethodType());
					}
					workflows.add(workflow);
				}
			}
		}

		if (discarded && workflows.size() <= 0) {
			throw new UnauthorizedException(
					"User is not authorized to access workflows in any of the specified categories");
		}

		return workflows.toArray(new WorkflowRepresentation[workflows.size()]);
	}

	/**
	 * Converts the grouped engine user inputs into REST user inputs in group order. Table columns
	 * are added to the flat list sent to the tester facade so they also receive possible values.
	 * transformUserInput then looks up every input, including columns, in the returned map.
	 */
	private List<UserInput> createUserInput(List<UserInputGroup> userInputGroups,
			String workflowName, boolean applyReservations, boolean populateAllUserInputValues, boolean isQueryNeeded) {

		List<UserInput> result = new ArrayList<>();
		List<com.soltevo.wfa.engine.workflow.UserInput> userInputListIncludingColumns = new ArrayList<>();
		for (UserInputGroup userInputGroup : userInputGroups) {
			for (com.soltevo.wfa.engine.workflow.UserInput userInput : userInputGroup.getUserInputs()) {
				userInputListIncludingColumns.add(userInput);
				if(userInput.getUserInputType().getType() == UserInputType.Type.TABLE){
					userInputListIncludingColumns.addAll(((TableUserInputType) userInput.getUserInputType()).getColumns());
				}
			}
		}

		Map<com.soltevo.wfa.engine.workflow.UserInput, Collection<String>> userInputToPossibleValues;
		// Possible values are computed only on request. A null map tells transformUserInput to
		// leave the value list empty.
		if (populateAllUserInputValues) {
			userInputToPossibleValues = testerFacade.createUserInputValuesFromListAPI(userInputListIncludingColumns,
					workflowName, applyReservations);
		} else {
			userInputToPossibleValues = null;
		}

		for (UserInputGroup group : userInputGroups) {
			for (com.soltevo.wfa.engine.workflow.UserInput userInput : group.getUserInputs()) {
				result.add(transformUserInput(userInput, group, userInputToPossibleValues, true, isQueryNeeded));
			}
		}

		return result;
	}

	/**
	 * Maps one engine user input to its REST form. The row-selection type and query are taken from
	 * the type-specific subclass. Conditional values are split on commas, e.g. "a,b" becomes
	 * ["a","b"]. goDeep=false on the nested call limits conditional inputs to one level, while
	 * table columns are always converted with goDeep=true.
	 */
	private UserInput transformUserInput(com.soltevo.wfa.engine.workflow.UserInput userInput,
			UserInputGroup userInputGroup, Map<com.soltevo.wfa.engine.workflow.UserInput, Collection<String>> userInputToPossibleValues, boolean goDeep, boolean isQueryNeeded) {

		String name = userInput.getName();

		if (name.startsWith("$")){
			// remove "$" pre-fix (used to "mark" the name as the code specific user input)
	        name = name.substring(1);
	    }
		
		String type = userInput.getType().toString();

		String rowSelectionType = null;
		String query = null;

		if (userInput.getType() == UserInputType.Type.QUERY_MULTI_SELECT) {
			QueryMultiSelectUserInputType queryMultiSelectUserInputType = (QueryMultiSelectUserInputType) userInput.getUserInputType();
			rowSelectionType = queryMultiSelectUserInputType.getRowSelectionType().toString();
			query = queryMultiSelectUserInputType.getQuery();
		} else if (userInput.getType() == UserInputType.Type.DICTIONARY_ENTRY) {
			DictionaryEntryUserInputType dictionaryEntryUserInputType = (DictionaryEntryUserInputType) userInput.getUserInputType();
			rowSelectionType = dictionaryEntryUserInputType.getRowSelectionType().toString();
		} else if (userInput.getType() == UserInputType.Type.QUERY) {
			QueryUserInputType queryUserInputType = (QueryUserInputType) userInput.getUserInputType();
			rowSelectionType = queryUserInputType.toString();
			query = queryUserInputType.getQuery();
		}
		UserInput wsUserInput;
		// When a map is supplied it must contain an entry for this input; the possible values are
		// read from it without a null check.
		if (null != userInputToPossibleValues) {
			Collection<String> possibleValues = userInputToPossibleValues.get(userInput);
			String[] possibleUserInputValues = possibleValues.toArray(new String[possibleValues.size()]);
			wsUserInput = new UserInput(name,
					userInput.getDisplayName(),
					userInput.getDescription(),
					userInput.getDefaultValue(),
					type, Arrays.asList(possibleUserInputValues),
					null, null, userInput.isMandatory(),
					rowSelectionType, null, userInputGroup.getName(), userInputGroup.getExpandByDefault(), userInput.getLocked(), null);
		} else {
			wsUserInput = new UserInput(name, userInput.getDisplayName(), userInput.getDescription(),
					userInput.getDefaultValue(), type,
							null, null, null, userInput.isMandatory(), rowSelectionType, null, userInputGroup.getName(), userInputGroup.getExpandByDefault(), userInput.getLocked(), null);
		}

		// The query is withheld unless explicitly requested.
		if (isQueryNeeded) {
			wsUserInput.setQuery(query);
		}

		String conditionalValues = userInput.getConditionalUserInputValues();

		List<String> conditionalInputValues = null;
		if (conditionalValues != null) {
			conditionalInputValues = Arrays.asList(conditionalValues.split(","));
		}

		wsUserInput.setConditionalUserInputValues(conditionalInputValues);

		if (userInput.getConditionalUserInput() != null && goDeep) {
			wsUserInput.setConditionalUserInput(transformUserInput(userInput.getConditionalUserInput(), userInputGroup, userInputToPossibleValues, false, isQueryNeeded));
		}
		
		if (userInput.getType() == UserInputType.Type.TABLE) {
			TableUserInputType tableUserInputType = (TableUserInputType)userInput.getUserInputType();
			List<UserInput> columnUserInputs = new ArrayList<>();
			for (com.soltevo.wfa.engine.workflow.UserInput columnsOfTable : tableUserInputType.getColumns()) {
				columnUserInputs.add(transformUserInput(columnsOfTable, userInputGroup, userInputToPossibleValues, true, isQueryNeeded));
			}
			wsUserInput.setColumn(columnUserInputs);
		}

		return wsUserInput;
	}

	
	/**
	 * Maps each workflow id in the list to the names of the categories that contain it,
	 * considering only the categories the filtering DAO call returns for the current user.
	 * Workflows that are in none of those categories get no entry. An id index is built first so
	 * each category's headers can be matched in constant time.
	 */
	private MapOfSets<Integer, String> buildCategoriesListForWorkflows(List<TabularWorkflow> tabularWorkflowList) {
		
		List<Category> filteredCategories = categoryDao.getFilteredCategoriesForUserAndNoCategory();
		
		Map<Integer, TabularWorkflow> tabularWorkflowsMap = new HashMap<Integer, TabularWorkflow>();
		for (TabularWorkflow tabularWorkflow : tabularWorkflowList) {
			tabularWorkflowsMap.put(tabularWorkflow.getId(), tabularWorkflow);
		}
		
		MapOfSets<Integer, String> workflowCategoriesMap = new MapOfSets<Integer, String>();
		
		for (Category category : filteredCategories) {
            for (WorkflowHeader header : category.getWorkflowHeaders()) {
            	TabularWorkflow tabularWorkflow = tabularWorkflowsMap.get(header.getId());
            	if (tabularWorkflow != null) {
            		// add category to workflow
            		workflowCategoriesMap.add(tabularWorkflow.getId(), category.getName());
            	}
            }			
		}
		
		return workflowCategoriesMap;
	}

	/**
	 * Returns true when the two sets share at least one name. Example: {A,B} and {B,C} share B, so
	 * the result is true. A null or empty first set is false. The set is copied before retainAll
	 * so the caller's category map is not changed.
	 */
	private boolean checkWorkflowAssignedToAnyCategory(
			Set<String> tabularWorkflowCategories, Set<String> categoriesSet) {
		if (tabularWorkflowCategories == null || tabularWorkflowCategories.isEmpty()) {
			return false;
		}

		Set<String> cloned = new HashSet<>(tabularWorkflowCategories);
		
		cloned.retainAll(categoriesSet);

		return !cloned.isEmpty();
	}

	/**
	 * Overload that always fills in all possible user-input values.
	 */
	private WorkflowRepresentation[] buildWorkflows(
			List<TabularWorkflow> tabularWorkflowList,
			Set<Integer> allowedWorkflows, Set<String> categoriesSet,
			boolean applyReservations, boolean isQueryNeeded) {
		return buildWorkflows(tabularWorkflowList, allowedWorkflows,
				categoriesSet, applyReservations, true, isQueryNeeded);
	}

	/**
	 * Single-workflow entry for the representation builders. The operator check runs first and
	 * throws for unauthorized access. Reservations are applied only when both the workflow and the
	 * global reservations configuration enable them. If the builder drops the workflow, for
	 * instance for lacking a compatible implementation, the empty result becomes
	 * NoObjectFoundException.
	 */
	private WorkflowRepresentation checkAndBuildWorkflows(TabularWorkflow tabularWorkflow,boolean populateAllUserInputValues, boolean isQueryNeeded) {

		List<TabularWorkflow> tabularWorkflowList = Arrays
				.asList(new TabularWorkflow[] { tabularWorkflow });

		Set<Integer> allowedWorkflows = checkAccessRightForOperator(tabularWorkflow);

		WorkflowRepresentation[] workflows = buildWorkflows(tabularWorkflowList, allowedWorkflows,
				new HashSet(), tabularWorkflow.isConsiderReservedElements() &&
                reservationsDao.getConfiguration().isEnable(),
				populateAllUserInputValues,
				isQueryNeeded);

		if (workflows != null && workflows.length == 1) {
			return workflows[0];
		} else {
			throw new NoObjectFoundException("Unable to get workflow "
					+ tabularWorkflow.getName());
		}
	}

	/**
	 * For operators and approvers, throws unless the workflow is in their allowed set (when that
	 * set is non-null) and is ready for production, then returns the set. For other users it
	 * returns null, meaning no restriction. Callers pass the returned set on as the allowed-id
	 * filter.
	 */
	private Set<Integer> checkAccessRightForOperator(
			TabularWorkflow tabularWorkflow) {

		User currentUser = usersDao.getCurrentUser();
		Set<Integer> allowedWorkflows = null;
		if (currentUser.isOperator() || currentUser.isApprover()) {
			// if current user is operator, the workflow to be executed must be
			// a workflow assigned to it's associated categories
			allowedWorkflows = categoryDao
					.getAllWorkflowsAllowedForCurrentUser();

			if (allowedWorkflows != null
					&& !allowedWorkflows.contains(tabularWorkflow.getId())) {
				throw new UnauthorizedException(
						"Current user '" + currentUser.getName()
								+ "' is not allowed to access workflow '"
								+ tabularWorkflow.getName() + "'");
			}
			
			if(!tabularWorkflow.isReadyForProduction()){
				throw new UnauthorizedException(
						"Current user '" + currentUser.getName()
								+ " is not allowed to access workflow '"
								+ tabularWorkflow.getName() + "' since it is not ready for production yet.");
			}
		}

		return allowedWorkflows;
	}

	/**
	 * Stops at the first name the category DAO cannot find, so later names in the array are not
	 * checked.
	 */
	private void validateCategoryNames(String[] categories) {
		for (String categoryName : categories) {
			if (categoryDao.getByName(categoryName) == null) {
				throw new NoObjectFoundException("Category name :"
						+ categoryName + " does not exist");
			}
		}
	}

	/**
	 * Turns "name=value" strings into a map keyed by the "$"-prefixed input name. The array must
	 * not be null. Each name must exist among the workflow's grouped user inputs. If a name
	 * appears twice, the later value wins. Any input not supplied gets its default value, or ""
	 * when there is none. Full validation by the planner runs only when skipValidation is false.
	 */
	private Map<String, String> buildUserInputsMapAndValidate(
			TabularWorkflow tabularWorkflow, String[] userInputsEqualsValues,
			boolean skipValidation) {
		Map<String, String> userInputsValuesMap = new HashMap<String, String>();

		for (String userInputEqualsValue : userInputsEqualsValues) {
			Matcher matcher = USER_INPUT_EQUALS_VALUE
					.matcher(userInputEqualsValue);
			if (!(matcher.matches() && matcher.groupCount() == 2)) {
				throw new InvalidInputException("Invalid user-input and value '"
						+ userInputEqualsValue + "', should be: name=value");
			}

			String userInputName = matcher.group(1);
			// Stored user-input names carry the "$" prefix, and getUserInputByName compares
			// exactly. Example: "size=10" is stored under "$size", while "$size=10" is kept as is.
			if (!userInputName.startsWith("$")) {
				userInputName = "$" + userInputName;
			}

			// The value is put into the map before the name is checked. A failed check throws, so
			// the partially filled map is never returned.
			userInputsValuesMap.put(userInputName, matcher.group(2));

			// check if user input is defined before
			com.soltevo.wfa.engine.workflow.UserInput userInput = getUserInputByName(
					userInputName, tabularWorkflow.getUserInputGroups());

			if (userInput == null) {
				throw new InvalidInputException("User input '" + userInputName
						+ "' is not defined in workflow '"
						+ tabularWorkflow.getName() + "'");
			}
		}

		// if user didn't provide some user inputs (default values should be
		// used)
		for (UserInputGroup group : tabularWorkflow.getUserInputGroups()) {
			for (com.soltevo.wfa.engine.workflow.UserInput userInput : group
					.getUserInputs()) {
				if (!userInputsValuesMap.containsKey(userInput.getName())) {
					userInputsValuesMap
							.put(userInput.getName(),
									userInput.getDefaultValue() != null ? userInput
											.getDefaultValue() : "");
				}
			}
		}

		if (!skipValidation) {
			workflowPlanningJobExecutor.validateUserInputs(tabularWorkflow,
					userInputsValuesMap);
		}

		return userInputsValuesMap;
	}

	/**
	 * Parses either epoch milliseconds or the default locale's SHORT date-time pattern. The date
	 * is accepted while date + obsoleteFactor is not before now. Example: with a factor of 60000
	 * ms, a time 30 s in the past is allowed but one 2 min in the past is rejected. A parse
	 * failure reports the expected pattern and a sample made from the current time.
	 */
	private Date convertDateAndTime(String input, boolean isEpochTime) {
		
		SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT);

		long obsoleteFactor = jobsDao.getExecutionObsoleteFactor();
		
		try {
			Date returnDate = null;
			if (isEpochTime) {
				returnDate = new Date(Long.parseLong(input));
			} else {
				returnDate = simpleDateFormat.parse(input);
			}
			
			if ((returnDate.getTime() + obsoleteFactor) < System.currentTimeMillis()) {
				throw new InvalidInputException("Cannot schedule a workflow in the past");
			}
			
			return returnDate;
		} catch (ParseException e) {
			throw new InvalidInputException(
					"Got incorrect date and time format '" + input
							+ "'. Correct format '"
							+ simpleDateFormat.toLocalizedPattern()
							+ "', for example: "
							+ simpleDateFormat.format(new Date()));
		}

	}

	/**
	 * Linear search over all groups that returns the first input whose name equals the given one
	 * exactly, or null. Table columns are not searched.
	 */
	private com.soltevo.wfa.engine.workflow.UserInput getUserInputByName(
			String name, List<UserInputGroup> userInputGroups) {

		for (UserInputGroup group : userInputGroups) {
			for (com.soltevo.wfa.engine.workflow.UserInput userInput : group
					.getUserInputs()) {
				if (name.equals(userInput.getName())) {
					return userInput;
				}
			}
		}

		return null;
	}

	/**
	 * Plans an unsaved workflow built from the supplied detail representation, with user-input
	 * validation skipped. It returns the planning result as a representation even when planning
	 * failed; unlike previewWorkflow, it does not throw on a FAILED status.
	 */
	@Override
	public WorkflowExecutionResultRepresentation previewWorkflowExecution(
			final WorkflowDetailRepresentation workflowDetailRepresentation,
			final String[] userInputsEqualsValues) {

		TabularWorkflow workflowTemp = new WorkflowConverter(dictionaryDao, schemeFacade)
				.toEntity(workflowDetailRepresentation);

		Map<String, String> userInputsMap = buildUserInputsMapAndValidate(
				workflowTemp, userInputsEqualsValues, true);

		WorkflowExecutionResult workflowExecutionResult = workflowPlanningJobExecutor
				.plan(workflowTemp, userInputsMap);

		WorkflowExecutionResultRepresentation workflowExecutionResultRepresentation = new WorkflowExecutionResultRepresentation()
				.transform(workflowExecutionResult, workflowMonitoringDao);

		return workflowExecutionResultRepresentation;
	}

	/**
	 * Combines the execution's user-input definitions, converted one by one through a new
	 * WorkflowConverter, with its recorded values and breakpoint comment. A missing execution
	 * becomes WfaException rather than NoObjectFoundException.
	 */
	@Override
	public WorkflowExecutionDetailsRepresentation getWorkflowExecutionDetails(int workflowExecutionId) {
		
		WorkflowExecutionDetails workflowExecutionDetails = workflowFacade
				.getWorkflowExecutionDetails(workflowExecutionId);

		if (workflowExecutionDetails == null) {
			throw new WfaException("Workflow execution details of " + workflowExecutionId + " is not found");
		}

		List<UserInputDetail> userInputDefination = workflowExecutionDetails.getUserInputDefinitions().stream()
				.map(userInput -> new WorkflowConverter(testerFacade, workflowDao, commandDao,
						reservationsDao, categoryDao, dictionaryDao, schemeFacade).convert(userInput))
				.collect(Collectors.toList());

		List<KeyAndValuePair> userInputValues = workflowExecutionDetails.getUserInputValues().entrySet().stream()
				.map(userInput -> new KeyAndValuePair(userInput.getKey(), userInput.getValue()))
				.collect(Collectors.toList());

		return new WorkflowExecutionDetailsRepresentation(workflowExecutionDetails.getWorkflowExecutionId(),
				workflowExecutionDetails.getWorkflowName(), workflowExecutionDetails.getScheduledFor(), userInputValues,
				workflowExecutionDetails.getBreakpointComment(), userInputDefination);
	}

	/**
	 * Converts the child workflow headers the facade reports for the given workflow. Categories
	 * and the compatibility flag are passed as null.
	 */
	@Override
	public List<com.soltevo.wfa.rs.workflow.model.WorkflowHeader> getAllRelevantChildWorkflowHeadersForAWorkflow(
			com.soltevo.wfa.ui.domain.workflow.Workflow workflow) {
		List<WorkflowHeader> workflowHeaderEntities = workflowFacade.getAllRelevantChildWorkflowHeadersForAWorkflow(workflow);
		
		return workflowHeaderEntities.stream()
				.map(workflowHeader -> new com.soltevo.wfa.rs.workflow.model.WorkflowHeader()
						.convertToUI(workflowHeader, null, null))
				.collect(Collectors.toList());
	}

	/**
	 * Returns every workflow header, or only those whose name equals the argument exactly when the
	 * argument is not blank. Each header is given its category names and a "Yes"/"No"
	 * compatibility flag, which costs two DAO calls per header.
	 */
	@Override
	public List<com.soltevo.wfa.rs.workflow.model.WorkflowHeader> getAllWorkflowHeaders(String workflowHeaderName) {
		List<WorkflowHeader> workflowHeaderEntities = workflowDao.getAllWorkflowHeaders();
		
		return workflowHeaderEntities.stream()
				.filter(s -> (StringUtils.isNotBlank(workflowHeaderName) ? s.getName().equals(workflowHeaderName) : true))
				.map(workflowHeader -> new com.soltevo.wfa.rs.workflow.model.WorkflowHeader()
						.convertToUI(workflowHeader, 
									categoryDao.getCategoryNamesByWorkflowId(workflowHeader.getId()), 
									(workflowDao.hasCompatibleImplementation(workflowHeader.getId())) ? "Yes" : "No"))
				.collect(Collectors.toList());
	}

	/**
	 * Builds an entity from the representation and, when a UUID is given, attaches the stored
	 * workflow's id so the facade works against the existing workflow. It then converts each
	 * ImmediateParentInfo the facade returns into this package's type. An unknown UUID fails
	 * before the facade is called.
	 */
	@Override
	public List<ImmediateParentInfo> getEntityPreCheckVersion(WorkflowDetailRepresentation workflowDetailRepresentation) {

		TabularWorkflow workflow = new WorkflowConverter(dictionaryDao, schemeFacade)
				.toEntity(workflowDetailRepresentation);
		
		if (StringUtils.isNotEmpty(workflowDetailRepresentation.getUuid())) {
			TabularWorkflow workflowDb = workflowDao.getByUuid(workflowDetailRepresentation.getUuid());
			if (workflowDb == null) {
				throw new NoObjectFoundException("Workflow data not found for UUID " + workflowDetailRepresentation.getUuid());
			}
			workflow.setId(workflowDb.getId());
		}

		List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = workflowFacade.saveEntityPreCheckVersion(workflow);

		return immediateParentInfos.stream()
				.map(immediateParentInfo -> new ImmediateParentInfo(immediateParentInfo))
				.collect(Collectors.toList());
	}

	/**
	 * Validates the representation, converts it to an entity, and saves it either under its own
	 * name or, when saveAsName is non-empty, as a copy under that name. Help content is passed to
	 * the facade only when isHelpContentUpdated is true. An empty array is treated as no content.
	 * The saved workflow is reloaded by the id the facade returns, and its UUID is the result.
	 */
	@Override
	public String saveWorkflow(WorkflowDetailRepresentation workflowDetailRepresentation,
							String saveAsName, boolean isHelpContentUpdated, byte[] helpContent) {

		// Exactly ARRAY_LENGTH_MAX_LIMIT bytes is still accepted; only larger arrays are rejected.
		if (helpContent != null && helpContent.length > ARRAY_LENGTH_MAX_LIMIT) {
			throw new WfaException("Help file size should be less than 2MB");
		}
		
		if (helpContent != null && helpContent.length == 0) {
			helpContent = null;
		}

		if (StringUtils.isEmpty(workflowDetailRepresentation.getName())) {
			throw new InvalidRequestException("Policy Name is required.");
		}

		if (workflowDetailRepresentation.getVersion() == null) {
			throw new InvalidRequestException("Version is required.");
		}

		if (!RestUtils.validateVersion(workflowDetailRepresentation.getVersion())) {
			throw new InvalidRequestException("Invalid version format. Version should be in the format nnn.nnn.nnn");
		}

		// The command checks run in order. The existence check comes first because the next two
		// iterate over the command list, and missing aliases are rejected before the duplicate
		// check groups commands by alias.
		validateAtLeastOneCommandSelected(workflowDetailRepresentation);

		validateNoCommandWithoutDisplayName(workflowDetailRepresentation);

		validateNoDuplicateCommands(workflowDetailRepresentation);

		validateReturnParameters(workflowDetailRepresentation);

		validateConstantsNamesNotEmpty(workflowDetailRepresentation);

		validateConstantsValuesNotEmpty(workflowDetailRepresentation);

		validateUserInputsAreValid(workflowDetailRepresentation);

		TabularWorkflow workflow = new WorkflowConverter(dictionaryDao, schemeFacade).
						toEntity(workflowDetailRepresentation);
		
		//save operation
		if (StringUtils.isNotEmpty(workflowDetailRepresentation.getUuid())) {
			TabularWorkflow workflowDb = workflowDao.getByUuid(workflowDetailRepresentation.getUuid());
			if (workflowDb == null) {
				throw new InvalidRequestException("Workflow data not found for UUID: " + workflowDetailRepresentation.getUuid());
			} else {
				workflow.setId(workflowDb.getId());
			}
		}
		int result = 0;
		// The facade takes the UI domain model, so the entity is converted a second time, here
		// through the UI-side WorkflowConverter.
		com.soltevo.wfa.ui.domain.workflow.Workflow convertedWorkflow = new com.soltevo.wfa.ui.convert.WorkflowConverter(workflowMonitoringDao, categoryDao).fromEntity(workflow);
		if (StringUtils.isNotEmpty(workflowDetailRepresentation.getCloneSourceWorkflowUuid())) {
			convertedWorkflow.setCloneSourceWorkflowUuid(workflowDetailRepresentation.getCloneSourceWorkflowUuid());
		}
		if (StringUtils.isEmpty(saveAsName)) {
			if (isHelpContentUpdated) {
				result = workflowFacade.saveWorkflow(convertedWorkflow, helpContent);
			} else {
				result = workflowFacade.saveWorkflow(convertedWorkflow);
			}
		} else { // save as
			if(isHelpContentUpdated) {
				result = workflowFacade.saveWorkflowAs(convertedWorkflow, saveAsName, helpContent);
			} else {
				result = workflowFacade.saveWorkflowAs(convertedWorkflow, saveAsName);
			}
		}
		TabularWorkflow savedWorkflow = null;
        if (result > 0 ) {
            savedWorkflow = workflowDao.getByIdDoNotPostProcess(result);
        }
        return savedWorkflow.getUuid();
	}


	/**
	 * Asks the facade to clone the stored workflow, builds the detail view of that clone with
	 * possible values, and then marks it with the source workflow's UUID and help-content flag so
	 * a later saveWorkflow can carry the clone-source UUID on.
	 */
	@Override
	public WorkflowDetailRepresentation getWorkflowForClone(String uuid) {

		TabularWorkflow workflow = workflowDao.getByUuid(uuid);
		if (workflow != null) {
			
			final WorkflowDetailRepresentation workflowDetailRepresentation = checkAndBuildWorkflowsDetail(
					workflowFacade.cloneEntity(workflow.getId()), true);

			TabularWorkflow sourceTabularWorkflow = workflowDao.getByIdDoNotPostProcess(workflow.getId());

			workflowDetailRepresentation.setHelpContentAvailable(sourceTabularWorkflow.hasHelpContent());
			workflowDetailRepresentation.setCloneSourceWorkflowUuid(sourceTabularWorkflow.getUuid());

			return workflowDetailRepresentation;
		}

		throw new NoObjectFoundException("Workflow data not found for UUID " + uuid);

	}


	/**
	 * Gathers every query input with an empty query and every table input without usable column
	 * headers across all groups. It then throws a single InvalidRequestException listing both
	 * groups of names, so the user sees all problems at once.
	 */
	private void validateUserInputsAreValid(final WorkflowDetailRepresentation workflowDetailRepresentation) {
		List<String> queryErrorList = new ArrayList<>();
		List<String> tableErrorList = new ArrayList<>();

		for (com.soltevo.wfa.rs.workflow.detail.module.UserInputGroup userInputGroup : workflowDetailRepresentation
				.getUserInputGroups()) {

			for (UserInputDetail userInputDetail : userInputGroup.getUserInputs()) {

				if (userInputDetail.getUserInputType().getType().equals(UserInputType.Type.QUERY.toString())
						&& StringUtils.isEmpty(userInputDetail.getUserInputType().getQuery())) {
					queryErrorList.add(userInputDetail.getName());

				} else if (userInputDetail.getUserInputType().getType().equals(UserInputType.Type.TABLE.toString())
						&& StringUtils.isEmpty(
								getValidTableValuesDescription(userInputDetail.getUserInputType().getColumns()))) {
					tableErrorList.add(userInputDetail.getName());
				}
			}
		}
		String error = "";
		if (queryErrorList.size() > 0) {
			error = "The following user input queries have empty values.\n" + String.join(",", queryErrorList)
					+ "\nMake sure to define a query for each user input of type query.";
		}

		if (tableErrorList.size() > 0) {
			if (StringUtils.isNotEmpty(error)) {
				error = error.concat("\n");
			}
			error = error.concat("Column headers not configured for the following user inputs.\n"
					+ String.join(",", tableErrorList) + "\nMake sure to configure column header(s) for each user input of type Table.");
		}

		if (StringUtils.isNotEmpty(error)) {
			throw new InvalidRequestException(error);
		}
	}

	/**
	 * Joins the columns' display names with commas, or returns null when there are no columns. A
	 * table whose only column has an empty display name yields an empty string, which the caller
	 * also treats as an error. Example: columns "Name" and "" give "Name,", which is accepted.
	 */
	private String getValidTableValuesDescription(List<UserInputDetail> columns) {

		if (columns != null && columns.size() > 0) {
			if (columns.size() == 1) {
				return columns.get(0).getDisplayName();
			} else {

				List<String> columnsData = new ArrayList<>();
				for (UserInputDetail userInputDetail : columns) {
					columnsData.add(userInputDetail.getDisplayName());
				}
				return String.join(",", columnsData);
			}
		}
		return null;
	}


	/**
	 * Reports the names of all constants with empty values, joined by " ,". Null entries in the
	 * list are skipped.
	 */
	private void validateConstantsValuesNotEmpty(WorkflowDetailRepresentation workflowDetailRepresentation) {
		List<String> errorList = new ArrayList<>();
		int index = 0;
		for (WorkflowConstant workflowConstant : workflowDetailRepresentation.getWorkflowConstants()) {
			index++;
			if (workflowConstant != null && StringUtils.isEmpty(workflowConstant.getValue())) {
				errorList.add(workflowConstant.getName());
			}
		}
		if (errorList.size() > 0) {
			throw new InvalidRequestException(
					"No value has been assigned to the constants with the following names:\n" + String.join(" ,", errorList));
		}
	}

	/**
	 * Only the number of unnamed constants matters to the message: one gives the singular wording,
	 * more than one the plural. Null entries are skipped.
	 */
	private void validateConstantsNamesNotEmpty(WorkflowDetailRepresentation workflowDetailRepresentation) {
		List<Integer> errorList = new ArrayList<>();
		int index = 0;
		for (WorkflowConstant workflowConstant : workflowDetailRepresentation.getWorkflowConstants()) {
			index++;
			if (workflowConstant != null && StringUtils.isEmpty(workflowConstant.getName())) {
				errorList.add(index);
			}
		}
		if (errorList.size() > 0) {
			String prefix = errorList.size() == 1 ? "a constant in one of the rows." : "several constants in some of the rows.";
			throw new InvalidRequestException("No name has been assigned to " + prefix);
		}
	}

	/**
	 * A parameter's key is its name, or its value when the name is empty. Every repeat of a key is
	 * listed, so three parameters keyed "x" report "x, x".
	 */
	private void validateReturnParameters(WorkflowDetailRepresentation workflowDetailRepresentation) {
		Map<String, ReturnParameter> parameterMap = new HashMap<>();
		String name = "";
		List<String> uniqueErrorList = new ArrayList<>();

		for (ReturnParameter returnParameter : workflowDetailRepresentation.getReturnParameters()) {
			if (StringUtils.isEmpty(returnParameter.getName())) {
				name = returnParameter.getValue();
			} else
				name = returnParameter.getName();

			if (parameterMap.containsKey(name)) {
				uniqueErrorList.add(name);
			} else {
				parameterMap.put(name, returnParameter);
			}
		}

		if (uniqueErrorList.size() > 0) {
			throw new InvalidRequestException(
					"The following return parameters are not unique:\n" + "'" + String.join(", ", uniqueErrorList)
							+ "'" + "\n" + "Make sure return parameters are unique." + "\n" + "\n");

		}
	}

	/**
	 * Command aliases (display names) must be unique. Each repeat is reported, and earlier
	 * validation guarantees the aliases are non-empty here.
	 */
	private void validateNoDuplicateCommands(WorkflowDetailRepresentation workflowDetailRepresentation) {
		Map<String, WorkflowCommand> commandsMap = new HashMap<>();
		List<String> errorList = new ArrayList<>();
		for (WorkflowCommand workflowCommand : workflowDetailRepresentation.getWorkflowCommands()) {
			if (commandsMap.containsKey(workflowCommand.getCommandAlias())) {
				errorList.add(workflowCommand.getCommandAlias());
			} else {
				commandsMap.put(workflowCommand.getCommandAlias(), workflowCommand);
			}
		}
		if (errorList.size() > 0) {
			throw new InvalidRequestException("The following display names are not unique:\n" + String.join(", ", errorList)
					+ "\n" + "Make sure to define unique display names for all the selected commands.");
		}
	}

	/**
	 * Commands without an alias are reported by their command definition's name, since they have
	 * no display name to show.
	 */
	private void validateNoCommandWithoutDisplayName(WorkflowDetailRepresentation workflowDetailRepresentation) {

		List<String> errorList = new ArrayList<>();
		for (WorkflowCommand workflowCommand : workflowDetailRepresentation.getWorkflowCommands()) {
			if (StringUtils.isEmpty(workflowCommand.getCommandAlias())) {
				errorList.add(workflowCommand.getCommandDefinition().getName());
			}
		}
		if (errorList.size() > 0) {
			throw new InvalidRequestException(
					"The following commands have no display name:\n" + String.join(",", errorList)
							+ "\n" + "Make sure to define display name for all the selected commands.");
		}

	}

	/**
	 * Both a null command list and an empty one are rejected.
	 */
	private void validateAtLeastOneCommandSelected(WorkflowDetailRepresentation workflowDetailRepresentation) {
		if (workflowDetailRepresentation.getWorkflowCommands() != null
				&& workflowDetailRepresentation.getWorkflowCommands().size() > 0) {
			return;
		}
		throw new InvalidRequestException("You must select at least one step for the workflow.");
	}

}
