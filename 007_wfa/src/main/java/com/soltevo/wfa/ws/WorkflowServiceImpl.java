/*
 * Implements the workflow web-service operations as a stateless session bean: it starts, resumes
 * and cancels workflow executions, lists and fetches workflow definitions, previews a workflow by
 * planning it, and reports job status, command arguments and return parameters. Most operations
 * load the TabularWorkflow and pass it to checkAccessRightForOperator, which applies checks only
 * to Operator-role users: the workflow must be in their category-allowed set and ready for
 * production. Caller-supplied "name=value" strings go through buildUserInputsMapAndValidate, which
 * prefixes '$', fills in defaults and validates the inputs before they reach WorkflowJobsFacade or
 * the planning executor. getJobStatus combines the job row, its return parameters and the
 * monitoring progress, and waitForCompletion calls it repeatedly until the job reaches a final
 * status.
 */
package com.soltevo.wfa.ws;

import com.soltevo.wfa.common.DateUtils;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.MethodFailureException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.UnauthorizedException;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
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
import com.soltevo.wfa.engine.monitoring.model.table.MonitoringTable;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.DelayedJobSchedule;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.ui.TesterFacade;
import com.soltevo.wfa.ui.convert.WorkflowConverter;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;
import com.soltevo.wfa.ws.model.CommandArgument;
import com.soltevo.wfa.ws.model.ReturnParameter;
import com.soltevo.wfa.ws.model.UserInput;
import com.soltevo.wfa.ws.model.UserInputValue;
import com.soltevo.wfa.ws.model.Workflow;
import com.soltevo.wfa.ws.model.WorkflowExecutionProgress;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.sql.DataSource;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * No field holds per-caller state, so any pooled instance can serve any call. The current user is
 * read from usersDao inside each operation that checks access.
 */
@Stateless
@Local(WorkflowService.class)
@Interceptors({ExceptionLoggingInterceptor.class, MandatoryParamsInterceptor.class})
public class WorkflowServiceImpl implements WorkflowService {

    private static final Logger LOGGER = Logger.getLogger(WorkflowServiceImpl.class);
    // The name is everything before the first '=' without trailing spaces, and the value is the rest of the string. The
    // value may be empty and may itself contain '='. For example, "a=b=c" gives name "a" and value
    // "b=c", and "a=" gives value "". A string with no '=' does not match.
    private static final Pattern USER_INPUT_EQUALS_VALUE = Pattern.compile("([^=]+?)\\s*=\\s*(.*)");
    // Statuses from which waitForCompletion may begin waiting; a job in any other status, for
    // example COMPLETED, is rejected at once with InvalidInputException.
    private static final Set<String> LEGAL_STATUSES_TO_INITIATE_WAIT = SetUtils.asSet(JobStatus.SCHEDULED.name(), 
            JobStatus.PENDING.name(), JobStatus.PLANNING.name(), JobStatus.EXECUTING.name());
    // Statuses that end the polling loop in waitForCompletion; PAUSED counts as final here, so
    // waiting returns when a job pauses, not only when it ends.
    private static final Set<String> WAIT_FINITE_STATUSES = SetUtils.asSet(JobStatus.COMPLETED.name(), 
            JobStatus.FAILED.name(), JobStatus.PAUSED.name(), JobStatus.CANCELED.name());
    // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before the widening
    // to long.
    private static final long _24H = 24*60*60*1000;//24 hours in mSec

    // Source of job execution rows for lookups and status reads, and of the obsolete factor used
    // when scheduled dates are checked against the past.
    @EJB
    private JobsDao jobsDao;

    @EJB
    private TabularWorkflowDao workflowDao;

    // Creates, resumes and cancels the actual jobs once this class has checked access and inputs.
    @EJB
    private WorkflowJobsFacade workflowJobsFacade;
    
    // Monitoring store read for execution results, preview tables and per-command progress.
    @EJB
    private WorkflowMonitoringDao workflowMonitoringDao;
    
    // Supplies the categories visible to the current user and the set of workflow ids an operator
    // may access.
    @EJB
    private CategoryDao categoryDao;
    
    @EJB
    private UsersDao usersDao;
    @EJB
    private WorkflowPlanningJobExecutor workflowPlanningJobExecutor;
    
    @EJB
    private ReservationsDao reservationsDao;
    
    @EJB
    private TesterFacade testerFacade;
    
    @Resource(mappedName="java:/jboss-mysql-ds")
    private DataSource dataSource;
    
    // Pause between status reads in waitForCompletion; package-private, so code in the same
    // package can read it.
    static final int SLEEP_INTERVAL_MS = 5000;

    /**
     *
     * @param jobId job id
     * @return job status
     */
    @Override
    public com.soltevo.wfa.ws.model.JobStatus getJobStatus(@MandatoryParam(name = "jobId") Integer jobId) {
        // Reads the job within the caller's transaction; waitForCompletion calls the two-argument
        // form with true instead, so that each poll gets a fresh read.
        return getJobStatus(jobId, false);
    }

    /**
     *
     * @param workflowId workflow id
     * @param userInputsEqualsValues user inputs, each as name=value
     * @param executionDateAndTime can be <code>null</code> or empty (execute immediately), otherwise accepts date and time
     * in the short date and time format of the default locale
     * @return job id created
     */
    @Override
    public int executeWorkflow(@MandatoryParam(name = "workflowId") Integer workflowId, String[] userInputsEqualsValues,
            String executionDateAndTime, String comment) {
        // Started before any lookup, so the measured time covers the access check, input
        // validation and scheduling; stop is reached only when none of those steps threw.
        MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();

        TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);
        // The workflow must exist before the access check, because that check needs its id, name
        // and production flag.
        if (tabularWorkflow == null) {
            throw new NoObjectFoundException("Workflow '" + workflowId + "' not found");
        }

        checkAccessRightForOperator(tabularWorkflow);

        // Passing false means the planning executor validates the inputs here, so invalid inputs
        // fail the call before any job is created.
        Map<String, String> userInputsMap = buildUserInputsMapAndValidate(workflowId, userInputsEqualsValues, false);

        int jobId;
        // A null or empty string runs the job now; anything else is parsed in the default locale's
        // SHORT date-time format, and convertDateAndTime rejects dates lying further in the past
        // than the obsolete factor allows.
        if (executionDateAndTime != null && !executionDateAndTime.isEmpty()) {
            Date executionDate = convertDateAndTime(executionDateAndTime);
            DelayedJobSchedule delayedJobSchedule = new DelayedJobSchedule(executionDate);
            jobId = workflowJobsFacade.executeOn(workflowId, userInputsMap, delayedJobSchedule, false, comment);
        } else {
            jobId = workflowJobsFacade.executeNow(workflowId, userInputsMap, false, comment);
        }
        methodInvocationTimer.stop(true, "executeWorkflow", tabularWorkflow);

        return jobId;
    }

    /**
     *
     * @param jobId job id
     * @param comment comment
     * @param executionDateAndTime can be <code>null</code> or empty (execute immediately), otherwise accepts date and time
     * in the short date and time format of the default locale
     */
    @Override
    public void resumeWorkflow(Integer jobId, String comment, String executionDateAndTime) {
        MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();

        // The execution must exist and be a workflow job; other job kinds are refused before any
        // access check.
        JobExecution jobExecution = jobsDao.getJobExecutionById(jobId);
        if (jobExecution == null) {
            throw new NoObjectFoundException("Workflow execution Id " + jobId + " was not found");
        }
        if (!(jobExecution.getJobConfiguration() instanceof WorkflowJob)) {
            throw new InvalidInputException("Only Workflow Executions can be resumed");
        }
        // Access is judged by the workflow that the execution belongs to, read from the job's
        // configuration, not by any argument of the caller.
        Integer workflowId = ((WorkflowJob) jobExecution.getJobConfiguration()).getWorkflowId();
        TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);

        checkAccessRightForOperator(tabularWorkflow);
        
        // Same scheduling rule as executeWorkflow: an empty or null date resumes immediately,
        // otherwise the resume is scheduled at the parsed time.
        if (executionDateAndTime != null && !executionDateAndTime.isEmpty()) {
            Date executionDate = convertDateAndTime(executionDateAndTime);
            DelayedJobSchedule delayedJobSchedule = new DelayedJobSchedule(executionDate);
            workflowJobsFacade.resumeOn(jobId, delayedJobSchedule, comment);
        } else {
            workflowJobsFacade.resumeNow(jobId, comment);
        }

        methodInvocationTimer.stop(true, "resumeWorkflow", tabularWorkflow);
    }

    // Applies the same existence, job-kind and access checks as resumeWorkflow, then cancels
    // through the facade's batch call with a one-element id array.
    @Override
    public void cancelWorkflow(int workflowExecutionId, String comment) {

        MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();

        JobExecution jobExecution = jobsDao.getJobExecutionById(workflowExecutionId);
        if (jobExecution == null) {
            throw new NoObjectFoundException("Workflow execution Id " + workflowExecutionId + " was not found");
        }
        if (!(jobExecution.getJobConfiguration() instanceof WorkflowJob)) {
            throw new InvalidInputException("Only Workflow Executions can be cancelled");
        }
        Integer workflowId = ((WorkflowJob) jobExecution.getJobConfiguration()).getWorkflowId();
        TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);

        checkAccessRightForOperator(tabularWorkflow);

        workflowJobsFacade.cancelJobs(new int[]{workflowExecutionId}, comment);

        methodInvocationTimer.stop(true, "cancelWorkflow", tabularWorkflow);
    }
    
    @Override
    public MapOfSets<Integer, String> buildCategoriesListForWorkflows(List<TabularWorkflow> tabularWorkflowList) {
        // Only categories returned for the current user (plus the no-category case, as the DAO
        // call is named) are considered. The id map lets each category header be matched without
        // scanning the list. For example, workflows 1 and 2 with categories A={1,3} and B={1} give
        // 1→{A,B}; id 3 is skipped because it is not in the input list, and 2 gets no entry.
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
                    workflowCategoriesMap.add(tabularWorkflow.getId(), category.getName());
                }
            }
        }
        return workflowCategoriesMap;
    }
    
    private boolean checkWorkflowAssignedToAnyCategory(Set<String> tabularWorkflowCategories, Set<String> categoriesSet) {
        // An empty category set can never intersect, so the copy is skipped.
        if (tabularWorkflowCategories.isEmpty()) {
            return false;
        }
        // Intersects a copy so that the set stored in the categories map is not changed. For
        // example, {A,B} against a filter {B,C} leaves {B} and gives true.
        Set<String> cloned = new HashSet<String>(tabularWorkflowCategories);
        cloned.retainAll(categoriesSet);
        return !cloned.isEmpty();
    }

    /**
     *
     * @param workflowUuid uuid of workflow
     * @param populateAllUserInputValues populate field for all possible values
     * @return the specified workflow
     */
    @Override
    public Workflow getWorkflowByUuid(String workflowUuid, boolean populateAllUserInputValues) {

        // Missing UUID fails before any access check; the found workflow then goes through the
        // same access check and conversion as a lookup by name.
        TabularWorkflow tabularWorkflow = workflowDao.getByUuid(workflowUuid);
        if (tabularWorkflow == null) {
            throw new NoObjectFoundException("Workflow specified by UUID '" + workflowUuid + "' is not found");
        }
        return checkAndBuildWorkflows(tabularWorkflow,populateAllUserInputValues);
    }

    /**
     * check if the real user can access to tabular workflow information
     *            throws <code>UnauthorizedException</code> if is the user is not allowed to access it (only for operators)
     * @param tabularWorkflow WFA workflow
     */
    @Override
    public void checkAccessForWorkflow(TabularWorkflow tabularWorkflow) {
        // Exposes the operator access check to other callers and discards the allowed-id set that
        // the check returns.
        checkAccessRightForOperator(tabularWorkflow);
    }
    
    /**
     *
     * @param workflowUuid uuid of workflow
     * @return the specified workflow
     */
    @Override
    public Workflow getWorkflowByUuid(String workflowUuid) {
        
        // Fills in the possible values of every user input, which needs an extra call to
        // testerFacade.
        return getWorkflowByUuid(workflowUuid, true);
    }

    /**
     *
     * @param workflowName name of workflow
     * @return the specified workflow
     */
    @Override
    public Workflow getWorkflowByName(String workflowName) {

        // Lookup by name; the result always includes possible user-input values, since the
        // one-argument checkAndBuildWorkflows passes true.
        TabularWorkflow tabularWorkflow = workflowDao.getByName(workflowName);
        if (tabularWorkflow == null) {
            throw new NoObjectFoundException("Workflow specified by Name '" + workflowName + "' is not found");
        }
        return checkAndBuildWorkflows(tabularWorkflow);
    }
    
    private Workflow checkAndBuildWorkflows(TabularWorkflow tabularWorkflow, boolean populateAllUserInputValues) {
        List<TabularWorkflow> tabularWorkflowList = new ArrayList<TabularWorkflow>();
        tabularWorkflowList.add(tabularWorkflow);
        // The returned set is null for non-operators, which buildWorkflows reads as no
        // restriction; an operator without access has already been rejected by an exception here.
        Set<Integer> allowedWorkflows = checkAccessRightForOperator(tabularWorkflow);
        // The empty category set turns category filtering off. Reserved elements are considered
        // only when the workflow asks for it and reservations are enabled in the global
        // configuration.
        Workflow[] workflows = buildWorkflows(tabularWorkflowList, allowedWorkflows, new HashSet<String>(),
                tabularWorkflow.isConsiderReservedElements() && reservationsDao.getConfiguration().isEnable(),
                populateAllUserInputValues);
        // buildWorkflows drops a workflow without a compatible implementation, so an empty result
        // becomes NoObjectFoundException instead of an empty answer.
        if (workflows == null || workflows.length != 1) {
            throw new NoObjectFoundException("Unable to get workflow " + tabularWorkflow.getName());
        }
        return workflows[0];
    }
    
    private Workflow checkAndBuildWorkflows(TabularWorkflow tabularWorkflow) {
        return checkAndBuildWorkflows(tabularWorkflow, true);
    }

    /**
     *
     * @param categories names of the categories to filter by, can be <code>null</code>
     * @return all workflow in the repository
     *            throws <code>UnauthorizedException</code> if is the user is not allowed to access it (only for operators)
     */
    @Override
    public Workflow[] getAllWorkflows(String[] categories) {
        // Every given name must exist, or the whole call fails with NoObjectFoundException; a null
        // array means no category filter.
        Set<String> categoriesSet = new HashSet<String>();
        if (categories != null) {
            validateCategoryNames(categories);
            categoriesSet.addAll(Arrays.asList(categories));
        }

        User currentUser = usersDao.getCurrentUser();
        Set<Integer> allowedWorkflows = null;
        List<TabularWorkflow> tabularWorkflowList;
        // Operators see only production workflows, further narrowed to their allowed ids; other
        // roles see every workflow, and the null allowed set applies no id filter.
        if (currentUser.getUserRoleType() == UserRoleType.Operator) {
            tabularWorkflowList = workflowDao.getAllProductionWorkflows();
            allowedWorkflows = categoryDao.getAllWorkflowsAllowedForCurrentUser();
        } else {
            tabularWorkflowList = workflowDao.getAll();
        }

        // Reservations are not applied when listing, and the four-argument overload still fills in
        // possible user-input values.
        return buildWorkflows(tabularWorkflowList, allowedWorkflows, categoriesSet, false);
    }
    
    private Workflow[] buildWorkflows(List<TabularWorkflow> tabularWorkflowList, Set<Integer> allowedWorkflows,
            Set<String> categoriesSet, boolean applyReservations, boolean populateAllUserInputValues) {
        List<Workflow> workflows = new ArrayList<Workflow>();
        // Each workflow is kept only if it passes three filters in turn: category match (when
        // categories are given), a compatible implementation, and membership in allowedWorkflows
        // (when that set is not null).
        MapOfSets<Integer, String> workflowCategoriesMap = buildCategoriesListForWorkflows(tabularWorkflowList);
        // Records only category-filter drops, so the UnauthorizedException below is raised only
        // when categories were requested and nothing was left. For example, filter {A} over two
        // workflows that are both outside A gives an exception, while an empty input list or drops
        // for compatibility alone give an empty array.
        boolean discarded = false;
        for (TabularWorkflow tabularWorkflow : tabularWorkflowList) {
            Set<String> tabularWorkflowCategories = workflowCategoriesMap.get(tabularWorkflow.getId());
            if (!categoriesSet.isEmpty() && !checkWorkflowAssignedToAnyCategory(tabularWorkflowCategories, categoriesSet)) {
                discarded=true;
                continue;
            }
            if ((workflowDao.hasCompatibleImplementation(tabularWorkflow.getId())) &&
                    ((allowedWorkflows == null) || allowedWorkflows.contains(tabularWorkflow.getId()))) {
                Workflow workflow = new Workflow(tabularWorkflow.getId(), tabularWorkflow.getName(),
                        tabularWorkflow.getDescription(), createUserInput(tabularWorkflow.getUserInputGroups(),
                                tabularWorkflow.getName(), applyReservations, populateAllUserInputValues),
                        tabularWorkflowCategories.toArray(new String[tabularWorkflowCategories.size()]),
                        getWorkFlowReturnParameters(tabularWorkflow.getId()));
                workflow.setUuid(tabularWorkflow.getUuid());
                // A workflow with no certification is reported as Certification.NONE rather than
                // null.
                workflow.setCertification(tabularWorkflow.getCertification() == null ? Certification.NONE.name() : tabularWorkflow.getCertification().name());
                workflow.setMinONTAPVersion(workflowDao.getMinONTAPVersionFromSoftwareVersionsField(tabularWorkflow));
                workflow.setVersion(tabularWorkflow.getVersion());
                workflows.add(workflow);
            }
        }
        if (discarded && (workflows.size()<=0)) {
            throw new UnauthorizedException("User is not authorized to access workflows in any of the specified categories");
        }
        return workflows.toArray(new Workflow[workflows.size()]);
    }
    
    private Workflow[] buildWorkflows(List<TabularWorkflow> tabularWorkflowList, Set<Integer> allowedWorkflows,
            Set<String> categoriesSet, boolean applyReservations) {
        return buildWorkflows(tabularWorkflowList, allowedWorkflows, categoriesSet, applyReservations, true);
    }

    // Roles other than Operator pass with no checks and a null result. For operators the first
    // test requires the workflow id to be in a non-null allowed set; a null set skips that test.
    // The production-readiness test applies in either case.
    private Set<Integer> checkAccessRightForOperator(TabularWorkflow tabularWorkflow) {
        Set<Integer> allowedWorkflows = null;
        User currentUser = usersDao.getCurrentUser();
        if (currentUser.getUserRoleType() == UserRoleType.Operator) {
            allowedWorkflows = categoryDao.getAllWorkflowsAllowedForCurrentUser();
            if ((allowedWorkflows != null) && (!allowedWorkflows.contains(tabularWorkflow.getId()))) {
                throw new UnauthorizedException("Current user '" + currentUser.getName() + "' is not allowed to access workflow '" +
                        tabularWorkflow.getName() + "'");
            } else if (!tabularWorkflow.isReadyForProduction()) {
                throw new UnauthorizedException("Current user '" + currentUser.getName() +
                        " is not allowed to access workflow '" + tabularWorkflow.getName() + "' since it is not ready for production yet");
            }
        }
        return allowedWorkflows;
    }

    /**
     * @param categories array of category names to validate
     * @throws NoObjectFoundException if any of category names not found in the system categories
     */
    private void validateCategoryNames(String[] categories) {
        // Names are checked one by one against the DAO, and the first missing name ends the loop
        // with an exception.
        for (String categoryName : categories) {
            if (categoryDao.getByName(categoryName) == null) {
                throw new NoObjectFoundException("Category name :" + categoryName + " does not exist");
            }
        }
    }

    /**
     * @param commandDisplayName must not be null;
     * @param rowNumber must be greater than 0, if bigger than amount of rows, exception will be thrown;
     * @param parameterName if not provided, than all parameters belonging to the specified command will be returned;
     * @return CommandArgument [] (can be empty list).
     * Fails if:
     *         1) command with specified display name was not found;
     *         2) parameter name was provided, but it was not found in scope of specified command. 
     */
    @Override
    public CommandArgument[] getCommandArguments(int jobId, @MandatoryParam(name = "commandDisplayName") String commandDisplayName,
            int rowNumber, String parameterName) {
        // A missing result, or one still in its planning phase, yields an empty array, not an
        // error.
        WorkflowExecutionResult workflowExecutionResult = getWorkflowExecutionResult(jobId);
        if (workflowExecutionResult == null) {
            LOGGER.info("Could not find WorkflowExecution result for jobId: " + jobId + " returning empty CommandArgument[]");
            return new CommandArgument[0];
        }
        MonitoringTable<String> preview = workflowExecutionResult.getPreview();
        // rowNumber is 1-based: with 3 preview rows, values 1 to 3 are accepted, and 0 or 4 throw.
        if (rowNumber <= 0 || rowNumber > preview.getRows().size()) {
            throw new NoObjectFoundException("Row number '" + rowNumber + "' not found");
        }
        List<CommandArgument> commandArguments = createCommandArguments(commandDisplayName, rowNumber, parameterName, preview);   
        return commandArguments.toArray(new CommandArgument[commandArguments.size()]);
    }
    
    @Override
    public ReturnParameter[] getReturnParameters(int jobId, String[] parameters) {
        // The same null case as getCommandArguments gives an empty array here.
        WorkflowExecutionResult workflowExecutionResult = getWorkflowExecutionResult(jobId);
        if (workflowExecutionResult == null) {
            LOGGER.info("Could not find WorkflowExecution result for jobId: " + jobId + " returning empty RetrunParameter[]");
            return new ReturnParameter[0];
        }        
        Map<String, String> returnedAttributes = workflowExecutionResult.getReturnParameters();
        List<ReturnParameter> returnParameters = new ArrayList<ReturnParameter>();
        // A null or empty name array returns every computed attribute. Otherwise the names are
        // returned in the order requested, and the first missing name aborts the call.
        if (ArrayUtils.isEmpty(parameters)) {
            convertMapToArrayList(returnedAttributes, returnParameters);
        } else {
            for (String parameter : parameters) {
                if (returnedAttributes.containsKey(parameter)) {
                    returnParameters.add(new ReturnParameter(parameter, returnedAttributes.get(parameter)));
                } else {
                    // A missing name is told apart: if it is declared as a return parameter of the
                    // workflow it has simply not been computed yet; otherwise it is not a return
                    // parameter at all.
                    if (parameterIsDefinedForWorkflow(parameter, workflowExecutionResult.getWorkflowId())) {
                        throw new InvalidInputException("Parameter '" + parameter + "' was not yet calculated, please check execution result");
                    } else {
                        throw new InvalidInputException("Parameter '" + parameter + "' not found. It's not defined as a return parameter");
                    }
                }
            }
        }
        return returnParameters.toArray(new ReturnParameter[returnParameters.size()]);
    }

    // Matches the requested name against each declared return parameter's value; a workflow that
    // no longer exists yields false.
    private boolean parameterIsDefinedForWorkflow(String parameter, int workflowId) {
        TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);
        if (tabularWorkflow != null) {
            for (com.soltevo.wfa.engine.workflow.ReturnParameter returnParameter : tabularWorkflow.getReturnParameters()) {
                if (returnParameter.getValue().equals(parameter)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public com.soltevo.wfa.ui.domain.workflow.ReturnParameter[] getWorkFlowReturnParameters(final int workFlowId) {
        // Builds a converter per call and maps the workflow's declared return parameters into UI
        // domain objects. buildWorkflows uses these to populate each Workflow.
        TabularWorkflow tabularWorkflow = workflowDao.getById(workFlowId);
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        List<com.soltevo.wfa.ui.domain.workflow.ReturnParameter> returnParameters = workflowConverter.fromEntityReturnParameters(tabularWorkflow.getReturnParameters());
        return returnParameters.toArray(new com.soltevo.wfa.ui.domain.workflow.ReturnParameter[returnParameters.size()]);
    }
    
    /**
     * will plan the workflow and extract workflow return parameters (from plan phase only)
     * @param workflowId id of the workflow to plan
     * @param userInputsEqualsValues - must be equals symbol delimited (param=value)
     * @return array of return parameters
     */
    @Override
    public ReturnParameter[] previewWorkflow(@MandatoryParam(name = "workflowId") int workflowId,
            String[] userInputsEqualsValues) {
        // Timing covers lookup, access check, input map building and planning. It stops before the
        // results are converted.
        MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();
        TabularWorkflow workflow = workflowDao.getById(workflowId);
        if (workflow == null) {
            throw new NoObjectFoundException("Cannot preview workflow, workflow with id: " + workflowId + " does not exist");
        }
        checkAccessRightForOperator(workflow);
        // Validation is skipped because the planning run evaluates the inputs itself; a bad input
        // then shows up as a FAILED planning status.
        Map<String, String> userInputsMap = buildUserInputsMapAndValidate(workflowId, userInputsEqualsValues, true);
        WorkflowExecutionResult workflowExecutionResult = workflowPlanningJobExecutor.plan(workflow, userInputsMap);
        // A failed plan is turned into MethodFailureException that carries the planner's error
        // message. Otherwise the return parameters known after planning are returned.
        if (workflowExecutionResult.getWorkflowExecutionStatus().getStatus() == JobStatus.FAILED) {
            throw new MethodFailureException(workflowExecutionResult.getWorkflowExecutionStatus().getErrorMessage());
        }
        methodInvocationTimer.stop(true, "previewWorkflow", workflow);
        Map<String, String> returnedAttributes = workflowExecutionResult.getReturnParameters();
        List<ReturnParameter> returnParameters = new ArrayList<ReturnParameter>();
        convertMapToArrayList(returnedAttributes, returnParameters);
        return returnParameters.toArray(new ReturnParameter[returnParameters.size()]);
    }

    @Override
    // Outside the caller's transaction: each read is committed at once, so the monitoring rows it
    // loads (and marks with the job's status) hold no lock against the executor while the job runs.
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public com.soltevo.wfa.ws.model.JobStatus waitForCompletion(Integer jobId) {

        // The first read also uses the isInNewTransaction path, the same way as each later poll,
        // because this method runs without a transaction.
        com.soltevo.wfa.ws.model.JobStatus status = getJobStatus(jobId, true);
        if (status == null) {
            throw new NoObjectFoundException("No job status found for job with id: " + jobId);
        }
        if (!LEGAL_STATUSES_TO_INITIATE_WAIT.contains(status.getJobStatus())) {
            throw new InvalidInputException("Cannot wait on job with status:" + status.getJobStatus());
        }
        Date plannedExecutionDate;
        try {
            // The planned time comes back as a formatted string from getJobStatus and is parsed
            // again with the same DateUtils.
            plannedExecutionDate = DateUtils.parse(status.getPlannedExecutionTime());
        } catch (ParseException e) {
            throw new WfaException("Could not parse the nextPlannedExecution date", e);
        }
        // Only jobs due within 24 hours of now may be waited on. For example, a call at 10:00
        // accepts a job planned for 09:59 next day and rejects one planned for 10:01 next day.
        if (plannedExecutionDate.after(new Date(System.currentTimeMillis() + _24H))) {
            throw new InvalidInputException("Cannot wait for executions that are not scheduled to run in the next 24 hours");
        }
        // Polls every SLEEP_INTERVAL_MS until the job reaches a status in WAIT_FINITE_STATUSES.
        // There is no deadline apart from the 24-hour check above; an interrupted sleep returns the
        // last status read. For example, a job that finishes 60 seconds after
        // the call is read about 12 more times.
        while (true) {
            if (!WAIT_FINITE_STATUSES.contains(status.getJobStatus())) {
                try {
                    Thread.sleep(SLEEP_INTERVAL_MS);
                } catch (InterruptedException e) {
                    LOGGER.debug("waitForCompletion interrupted while sleeping", e);
                    // Restores the interrupt flag that catching the exception cleared, so the
                    // caller can still see the interrupt.
                    Thread.currentThread().interrupt();
                    return status;
                }
                // Each poll rebuilds the whole status, including return parameters and progress,
                // from a new read.
                status = getJobStatus(jobId, true);
            } else {
                return status;
            }
        }
    }

    // Possible values for every input of every group are computed in one testerFacade call, and
    // only when requested; otherwise a null map makes each converted input carry no possible
    // values. The output keeps group order and then input order within each group.
    private UserInput[] createUserInput(final List<UserInputGroup> userInputGroups, String workflowName, boolean applyReservations, boolean populateAllUserInputValues) {
        ArrayList<UserInput> result = new ArrayList<UserInput>();
        Map<com.soltevo.wfa.engine.workflow.UserInput, Collection<String>> userInputToPossibleValues;
        if (populateAllUserInputValues) {
            userInputToPossibleValues = testerFacade.createUserInputValuesAPI(userInputGroups, workflowName, applyReservations);
        } else {
            userInputToPossibleValues = null;
        }
        for (UserInputGroup group : userInputGroups) {
            for (com.soltevo.wfa.engine.workflow.UserInput userInput : group.getUserInputs()) {
                result.add(transformUserInput(userInput, userInputToPossibleValues, true));
            }
        }
        return result.toArray(new UserInput[result.size()]);
    }

    /**
     * Converts an engine user input to its web service form.
     * @param userInput engine user input
     * @param userInputToPossibleValues possible values per user input, or <code>null</code> to leave them out
     * @param goDeep whether the conditional user input is converted as well
     * @return web service user input
     */
    private UserInput transformUserInput(
            com.soltevo.wfa.engine.workflow.UserInput userInput,
            Map<com.soltevo.wfa.engine.workflow.UserInput, Collection<String>> userInputToPossibleValues,
            boolean goDeep) {
        UserInput wsUserInput;
        String name = userInput.getName();
        // Only one leading '$' is stripped, so "$vol" is reported as "vol".
        if (name.startsWith("$")) {
            name = name.substring(1);
        }
        String type = userInput.getType().toString();
        if (null != userInputToPossibleValues) {
            // The map is keyed by the engine UserInput object itself, so a lookup depends on that
            // class's equality.
            Collection<String> possibleValues = userInputToPossibleValues.get(userInput);
            String[] possibleUserInputValues = possibleValues.toArray(new String[possibleValues.size()]);
            wsUserInput = new UserInput(name, userInput.getDescription(), userInput.getDefaultValue(), type, possibleUserInputValues, userInput.isMandatory());
        } else {
            wsUserInput = new UserInput(name, userInput.getDescription(), userInput.getDefaultValue(), type, null, userInput.isMandatory());
        }
        if (userInput.getConditionalUserInput() != null && goDeep) {
            // The nested call passes goDeep false, so conversion stops one level down: the
            // conditional input's own conditional input is not converted.
            wsUserInput.setConditionalUserInput(transformUserInput(userInput.getConditionalUserInput(), userInputToPossibleValues, false));
            // Comma-separated values are split into an array, for example "a,b" gives ["a","b"];
            // an empty or null string leaves the values unset.
            if (!StringUtils.isEmpty(userInput.getConditionalUserInputValues())) {
                wsUserInput.setConditionalUserInputValues(userInput.getConditionalUserInputValues().split(","));
            }
        }
        return wsUserInput;
    }

    private List<CommandArgument> createCommandArguments(String commandDisplayName, int rowNumber, String parameterName,
            MonitoringTable<String> preview) {
        List<CommandArgument> commandArguments = new ArrayList<CommandArgument>();
        // rowNumber has already been range-checked by getCommandArguments, so index rowNumber-1 is
        // valid.
        Map<String,String> row = preview.getRows().get(rowNumber-1);
        boolean isCommandFound = false;
        for (Entry<String, String> entry : row.entrySet()) {
            // Row keys have the form "Command.parameter". A key with no dot or more than one dot,
            // such as "Create.volume.name", splits into a count other than 2 and is ignored.
            String[] split = entry.getKey().split("\\.");
            if (split.length == 2) {
                String commandDisplayNameFromRow = split[0];
                String parameterNameFromRow = split[1];
                if (commandDisplayName.equals(commandDisplayNameFromRow)) {
                    // The command counts as found as soon as any key matches it, even when the
                    // parameter filter then selects nothing.
                    isCommandFound = true;
                    if (parameterName == null || parameterName.isEmpty()) {
                        CommandArgument commandArgument = new CommandArgument(parameterNameFromRow, entry.getValue());
                        commandArguments.add(commandArgument);
                    } else {
                        if (parameterName.equals(parameterNameFromRow)) {
                            CommandArgument commandArgument = new CommandArgument(parameterNameFromRow, entry.getValue());
                            commandArguments.add(commandArgument);
                        }
                    }                    
                }                
            }            
        }
        if (!isCommandFound) {
            throw new InvalidInputException("Command display name '" + commandDisplayName + "' not found");
        }
        // Only reached after the command was found. For a command whose parameters are all
        // present, a null or empty parameterName returns them all, while a named parameter that
        // matched no key ends in this exception.
        if (parameterName != null && commandArguments.isEmpty()) {
            throw new InvalidInputException("Parameter name '" + parameterName + "' not found in command '" + commandDisplayName + "'");
        }
        return commandArguments;
    }

    private WorkflowExecutionResult getWorkflowExecutionResult(int jobId) {
        JobExecution job = jobsDao.getJobExecutionById(jobId);
        // A missing job and a non-workflow job both give the same NoObjectFoundException.
        if (job == null || !(job.getJobConfiguration() instanceof WorkflowJob)) {
            throw new NoObjectFoundException("Failed to find workflow execution result by provided job id '" + jobId + "'");
        }
        Integer workflowId = ((WorkflowJob) job.getJobConfiguration()).getWorkflowId();
        TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);
        // Access is checked only while the workflow still exists; results of executions whose
        // workflow was removed are still returned.
        if (tabularWorkflow != null) {
            checkAccessRightForOperator(tabularWorkflow);
        }
        WorkflowExecutionResult result = workflowMonitoringDao.getWorkflowExecutionResult(jobId);
        // Avoiding returning result in case workflow is in its planning phase
        if (result != null && result.getWorkflowExecutionStatus().getStatus() == JobStatus.PLANNING && ((WorkflowJobExecution)job).getPhase() == Phase.PLANNING) {
            return null;
        }
        return result;
    }

    private com.soltevo.wfa.engine.workflow.UserInput getUserInputByName(String name,
            List<UserInputGroup> userInputGroups) {
        for (UserInputGroup group : userInputGroups) {
            for (com.soltevo.wfa.engine.workflow.UserInput userInput : group.getUserInputs()) {
                // Stored input names carry the '$' prefix, so callers must pass the prefixed name.
                // The first match across groups wins, and null means not declared.
                if (name.equals(userInput.getName())) {
                    return userInput;
                }
            }
        }
        return null;
    }


    private Date convertDateAndTime(String input) {
        // The cast exposes toLocalizedPattern for the error message; the accepted format depends
        // on the server's default locale.
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        long obsoleteFactor = jobsDao.getExecutionObsoleteFactor();
        try {
            Date returnDate =  simpleDateFormat.parse(input);
            // A date in the past is allowed up to the obsolete factor. For example, with a factor
            // of 60000 ms a time 30 seconds ago is accepted and one 2 minutes ago is rejected.
            if ((returnDate.getTime() + obsoleteFactor) < System.currentTimeMillis())  {
                throw new InvalidInputException("Cannot schedule a workflow in the past");
            }
            return returnDate;    
        } catch (ParseException e) {
            // The message shows the expected pattern and the current time formatted in it, so the
            // caller has a concrete example.
            throw new InvalidInputException("Got incorrect date and time format '" + input +
                    "'. Correct format '" + simpleDateFormat.toLocalizedPattern() +
                    "', for example: " + simpleDateFormat.format(new Date()));
        }
    }

    private void convertMapToArrayList(
            Map<String, String> returnedAttributes, List<ReturnParameter> returnParameters) {
        // Appends one ReturnParameter per entry in the map's iteration order.
        for (Entry<String, String> entry : returnedAttributes.entrySet()) {
            returnParameters.add(new ReturnParameter(entry.getKey(), entry.getValue()));
        }
    }


    private Map<String, String> buildUserInputsMapAndValidate(int workflowId, String[] userInputsEqualsValues, boolean skipValidation) {
        // Callers check that the workflow exists before calling, so it is not checked for null
        // again here.
        TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);
        Map<String, String> userInputsValuesMap = new HashMap<String, String>();
        for (String userInputEqualsValue : userInputsEqualsValues == null ? new String[0] : userInputsEqualsValues) {
            Matcher matcher = USER_INPUT_EQUALS_VALUE.matcher(userInputEqualsValue);
            if (!matcher.matches() || (matcher.groupCount() != 2)) {
                throw new InvalidInputException("Invalid user-input and value '" + userInputEqualsValue +
                        "', should be: name=value");
            }
            String userInputName = matcher.group(1);
            // Names given with or without '$' both reach the same stored name, for example "vol=x"
            // and "$vol=x" both set "$vol". If a name repeats, the later value wins.
            if(!userInputName.startsWith("$"))
                    userInputName = "$" + userInputName;
            userInputsValuesMap.put(userInputName, matcher.group(2));
            // Any name not declared in the workflow fails the whole call, even after earlier names
            // have already been added to the map.
            com.soltevo.wfa.engine.workflow.UserInput userInput = getUserInputByName(userInputName, tabularWorkflow.getUserInputGroups());
            if (userInput == null) {
                throw new InvalidInputException("User input '" + userInputName + "', is not defined in workflow '" +
                        tabularWorkflow.getName() + "'");
            }
        }
        // Every declared input that was not given gets its default value, or "" when it has none.
        // For example, with $a (default "1") and $b (no default), ["b=7"] becomes {$b=7, $a=1}.
        for (UserInputGroup group : tabularWorkflow.getUserInputGroups()) {
            for (com.soltevo.wfa.engine.workflow.UserInput userInput : group.getUserInputs()) {
                if (!userInputsValuesMap.containsKey(userInput.getName())) {
                    userInputsValuesMap.put(userInput.getName(), (userInput.getDefaultValue() != null) ? userInput.getDefaultValue() : "");
                }
            }
        }
        if (!skipValidation) {
            workflowPlanningJobExecutor.validateUserInputs(tabularWorkflow, userInputsValuesMap);
        }
        return userInputsValuesMap;
    }

    // Public but not part of the interface overrides; true selects the DAO read that
    // waitForCompletion needs for fresh status on each poll.
    public com.soltevo.wfa.ws.model.JobStatus getJobStatus(Integer jobId, boolean isInNewTransaction) {

        final JobExecution job;
        if (isInNewTransaction) {
            job = jobsDao.getJobExecutionByIdNewTx(jobId);
        } else {
            job = jobsDao.getJobExecutionById(jobId);
        }
        if (job == null) {
            throw new NoObjectFoundException("No job found for id: '" + jobId + "'");
        }
        // Only workflow jobs have the workflow name, comment and masked inputs read below.
        if (!(job.getJobConfiguration() instanceof WorkflowJob)) {
            throw new InvalidInputException("Only Workflow Execution Statuses can be retrieved");
        }
        WorkflowJob workflowJob = (WorkflowJob) job.getJobConfiguration();
        // Return parameters are fetched with an empty name array, which means all of them. That
        // call runs the operator access check again, so an operator without access gets
        // UnauthorizedException here too.
        @SuppressWarnings("deprecation")
        com.soltevo.wfa.ws.model.JobStatus jobStatus = new com.soltevo.wfa.ws.model.JobStatus(
                job.getStatus().name(), job.getMessage(),
                workflowJob.getName(),
                workflowJob.getScheduleInfo() == null ? null : workflowJob.getScheduleInfo().getName(),
                job.getStartTime() == null ? null : DateUtils.format(new Date(job.getStartTime())),
                job.getEndTime() == null ? null : DateUtils.format(new Date(job.getEndTime())),
                DateUtils.format(new Date(job.getNextPlannedExecution())),
                workflowJob.getWorkflowExecutionComment(),
                getReturnParameters(jobId, new String[]{}),
                convert(workflowJob.getMaskedUserInputs())
        );
        // A cancelled job is reported with no end time, and a completed one with no error message,
        // even if the job row holds those values.
        if (job.getStatus() == com.soltevo.wfa.job.model.JobStatus.CANCELED) {
            jobStatus.setEndTime(null);
        }
        if (job.getStatus() == com.soltevo.wfa.job.model.JobStatus.COMPLETED) {
            jobStatus.setErrorMessage(null);
        }
        jobStatus.setWorkflowExecutionProgress(getWorkflowExecutionProgress(jobId));
        return jobStatus;
    }

    // Strips the '$' prefix from each key the same way transformUserInput does, so names match
    // those clients passed in.
    private UserInputValue[] convert(Map<String, String> userInputs) {
        List<UserInputValue> userInputValues = new ArrayList<UserInputValue>();
        for (Entry<String, String> entry : userInputs.entrySet()) {
            String key = entry.getKey();
            userInputValues.add(new UserInputValue(key.startsWith("$") ? key.substring(1) : key, entry.getValue()));
        }
        return userInputValues.toArray(new UserInputValue[userInputs.size()]);
    }

    private WorkflowExecutionProgress getWorkflowExecutionProgress(int workflowExecutionId) {
        // No monitoring status gives null progress; a status without command progress gives
        // progress with a null command part.
        WorkflowExecutionStatus workflowExecutionStatus = workflowMonitoringDao.getWorkflowExecutionStatus(workflowExecutionId);
        if (workflowExecutionStatus == null) {
            return null;
        }
        CommandExecutionProgress progress = workflowExecutionStatus.getCommandExecutionProgress();
        com.soltevo.wfa.ws.model.CommandExecutionProgress commandExecutionProgress = null;
        if (progress != null) {
            commandExecutionProgress = new com.soltevo.wfa.ws.model.CommandExecutionProgress(
                    progress.getTotal(),
                    progress.getCurrent(),
                    progress.getProgressPercentage(),
                    progress.getNote()
            );
        }
        return new WorkflowExecutionProgress(
                workflowExecutionStatus.getCurrentCommand(),
                workflowExecutionStatus.getCurrentCommandIndex(),
                workflowExecutionStatus.getCommandsNumber(),
                commandExecutionProgress
        );
    }
}
