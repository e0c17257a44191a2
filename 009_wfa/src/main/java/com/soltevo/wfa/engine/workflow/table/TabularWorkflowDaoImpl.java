package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.PlatformUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.clone.CloneUtils;
import com.soltevo.wfa.common.clone.PropertyResolver;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.engine.workflow.ReturnParameter;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.WorkflowConstant;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.settings.WorkflowDisplaySettings;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.simple.ExecutionCondition;
import com.soltevo.wfa.engine.workflow.simple.ExpressionCondition;
import com.soltevo.wfa.engine.workflow.simple.FilterParameterValue;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingValue;
import com.soltevo.wfa.engine.workflow.simple.NaturalKeyValue;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelectorValue;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.job.backend.ScheduleAssociationDao;
import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.ScheduleAssociation;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UsersDao;
import com.soltevo.wfa.util.PropertiesExpander;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Gets generic persistence from BaseEntityDaoImpl and overrides save, validate, getById, getAll
 * and traverseAndVisit so that each also handles what the base class is not given: private finders
 * and filters, resource selectors, child workflows and soft deletion. Where the base behaviour
 * must run first, as in save, validate and traverseAndVisit, the override still calls super.
 */
@Stateless
public class TabularWorkflowDaoImpl extends BaseEntityDaoImpl<TabularWorkflow> implements TabularWorkflowDao {

    static final Logger logger = Logger.getLogger(TabularWorkflowDaoImpl.class);
    /**
     * The single persistence context of unit wfa-workflow behind every named, JPQL and native
     * query in this class. save, the orphan clean-up and detachWorkflow flush, clear or evict it,
     * so entities a caller obtained earlier may be detached once those methods return.
     */
    @PersistenceContext(unitName = "wfa-workflow")
    private EntityManager entityManager;
    @Resource
    private SessionContext ctx;
    @EJB
    private UsersDao usersDao;
    @EJB
    private CategoryDao categoryDao;
    @EJB
    private FinderDao finderDao;
    @EJB
    private FilterDao filterDao;
    @EJB
    private FunctionsDao functionsDao;
    @EJB
    private CommandDao commandDao;
    @EJB
    private DictionaryDao dictionaryDao;
    @EJB
    private PolicyDao policyDao;
    @EJB
    private GlobalConfigDao globalConfigDao;
    /**
     * Used only by save, which has it reformat the SQL of user input queries before anything is
     * persisted, passing the global SQL formatting switch.
     */
    @EJB
    private RestrictedTabularWorkflowDao restrictedTabularWorkflowDao;
    /**
     * Supplies the active schedule associations, single-association lookups and cron trigger times
     * from which createFutureExecutionsForRecurringSchedules projects executions that have no
     * database row yet.
     */
    @EJB
    private ScheduleAssociationDao scheduleAssociationDao;

    // These classes will be copied by reference, all other property types will
    // be copied by value
    private static final Set<Class> CLONE_WORKFLOW_COPY_REFERENCE_CLASSES = new HashSet<>(
            Arrays.asList(new Class[]{
                CommandDefinition.class,
                Finder.class,
                DictionaryEntry.class,
                Policy.class,
                ObjectAttribute.class,
                ObjectReference.class,
                ParameterDefinition.class,
                Parameter.class,
                Filter.class,
                Timestamp.class,
                TabularWorkflow.class,}));

    // matches the name of a function call, e.g. "name(" in an MVEL expression
    private static final Pattern FUNCTION_NAME_PATTERN = Pattern.compile("\\b([a-zA-Z_]+\\w*)[(]");

    /**
     * Reworks workflows after loading and before saving. Its methods return the workflow to
     * continue with, so the callers here reassign the result instead of relying on in-place
     * changes.
     */
    @EJB
    private TabularWorkflowUpdateUtils updateUtils;

    /**
     * Unfiltered listing: null dates, user and status, no workflow or job id and no paging bound,
     * so only the row limit applies. A limit of 0 returns every row, and without a date window no
     * projected executions are added.
     */
    @Override
    public List<WorkflowExecution> getWorkflowExecutionsData(int resultLimit) {
        return getWorkflowExecutionsData(null, null, null, null, null, 0, resultLimit);
    }

    /**
     * Passing both dates lets the private overload pad the database rows with executions projected
     * from recurring schedules whenever the limit is not already reached.
     */
    @Override
    public List<WorkflowExecution> getWorkflowExecutionsData(Date fromDate, Date toDate, int resultLimit) {
        return getWorkflowExecutionsData(null, fromDate, toDate, null, null, 0, resultLimit);
    }
    /**
     * Selects every non-deleted workflow that contains no command whose definition type is
     * CHILD_WORKFLOW_EXECUTION, so workflows that themselves call other workflows are left out.
     * getAllChildWorkflowHeaders maps the selected columns onto WorkflowHeader.
     */
    static final private String QUERY_GET_ALL_CHILD_WORKFLOW_HEADERS = "SELECT workflow.id,\n"
            + "       workflow.uuid,\n"
            + "       workflow.name,\n"
            + "       workflow.description,\n"
            + "       workflow.ready_for_production,\n"
            + "       workflow.updated_by,\n"
            + "       workflow.locked_by,\n"
            + "       workflow.updated_on,\n"
            + "       workflow.certification,\n"
            + "       workflow.deleted,\n"
            + "       workflow.scheme_names,\n"
            + "       workflow.min_software_versions,\n"
            + "       workflow.version\n"
            + "FROM wfa.workflow workflow\n"
            + "WHERE workflow.id NOT IN\n"
            + "    (SELECT DISTINCT w.id\n"
            + "     FROM wfa.workflow_command wc,\n"
            + "          wfa.workflow w,\n"
            + "          wfa.command_definition c\n"
            + "     WHERE wc.command_definition_id = c.id\n"
            + "       AND c.type = 'CHILD_WORKFLOW_EXECUTION'\n"
            + "       AND wc.workflow_id = w.id)\n"
            + "  AND workflow.deleted=0";

    // escapes a value to be placed inside a single-quoted SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Doubles backslashes and single quotes so the value cannot leave the quotes it is placed
        // in; for example a\'b becomes a\\''b. The two replacements do not feed into each other
        // because neither one produces the character the other replaces.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds the native execution-listing SQL by substituting ${...} placeholders through
     * PropertiesExpander. Each filter becomes either a complete AND fragment or an empty string,
     * so the template needs no conditional logic. A jobId or highestJobId of 0, and null for every
     * other argument, mean no filter.
     */
    static public String getWorkflowExecutionsDataQuery(Set<Integer> workflowIds, int jobId, Date fromDate, Date toDate, String userName, String jobStatus, int highestJobId) {
        Map<String, String> expandedProperties = new HashMap<>();
        String filterByWorkflowIds = "";
        // A null or empty id set adds no restriction. Otherwise only executions whose job
        // configuration points at one of the ids are kept.
        if (CollectionUtils.isNotEmpty(workflowIds)) {
            filterByWorkflowIds = " AND jc.workflow_id IN(" + CollectionPrinter.INTEGER.toString(workflowIds) + ") ";
        }
        String filterByJobId = "";

        if (jobId != 0) {
            filterByJobId = " AND je.id = " + jobId + " ";
        }

        String filterByHighestJobId = "";
        if (highestJobId != 0) {
            // Strict upper bound for paging backwards through the newest-first listing. Passing
            // the lowest id of the previous page, say 500, returns only jobs with ids below 500.
            filterByHighestJobId = " AND je.id < " + highestJobId + " ";
        }

        String filterByExecutionFrom = "";
        if (fromDate != null) {
            // Dates are written as epoch milliseconds and compared directly with
            // next_planned_execution; both bounds are inclusive.
            filterByExecutionFrom = " AND je.next_planned_execution >= " + fromDate.getTime() + " ";
        }

        String filterByExecutionTo = "";
        if (toDate != null) {
            filterByExecutionTo = " AND je.next_planned_execution <= " + toDate.getTime() + " ";
        }

        String filterByUserName = "";

        if (userName != null) {
            // User name and status are the only free-text inputs and end up inside single-quoted
            // literals, hence the escaping. The numeric filters are concatenated as plain ints.
            filterByUserName = " AND user.name = '" + escapeSqlLiteral(userName) + "' ";
        }
        String filterByJobStatus = "";

        if (jobStatus != null) {
            filterByJobStatus = " AND je.status = " + "'" + escapeSqlLiteral(jobStatus) + "' ";
        }

        expandedProperties.put("filter.by.workflow.ids", filterByWorkflowIds);
        expandedProperties.put("filter.by.execution.job.id", filterByJobId);
        expandedProperties.put("filter.by.execution.highest.job.id", filterByHighestJobId);

        // Only job_history rows on this queue count toward each job's MIN and MAX history id,
        // which decide the start and end times picked in the outer query.
        expandedProperties.put("queueName", "queue/WorkflowExecutionQueue");
        expandedProperties.put("filter.by.execution.to.date", filterByExecutionTo);

        expandedProperties.put("filter.by.execution.from.date", filterByExecutionFrom);

        expandedProperties.put("filter.by.execution.user.name", filterByUserName);

        expandedProperties.put("filter.by.execution.job.status", filterByJobStatus);

        // The inner query yields one row per job execution of a WorkflowJob configuration, joined
        // to its top-level (non-child) execution result and status, the owning user, the schedule
        // info and association, and the lowest and highest history id on the queue. The outer
        // query joins history twice on those ids: the earliest entry's time is start_time, and the
        // latest entry's time is both end_time and latest_status_change. breakpoint_comment holds
        // the latest message only when that status is PAUSED. Rows come newest job id first.
        return new PropertiesExpander(expandedProperties).expand("\n"
                + "SELECT\n"
                + "  workflow_job_execution.*,\n"
                + "  jh2.time                   AS latest_status_change,\n"
                + "  IF( jh2.status = 'PAUSED',jh2.message,NULL) AS breakpoint_comment,\n"
                + "  jh1.time AS 'start_time',\n"
                + "  jh2.time AS 'end_time'\n"
                + "FROM (SELECT\n"
                + "        je.id,\n"
                + "        je.next_planned_execution,\n"
                + "        je.status,\n"
                + "        je.phase,\n"
                + "        je.reservation_cleaned,\n"
                + "        jc.workflow_name,\n"
                + "        jc.workflow_id,\n"
                + "        jc.created,\n"
                + "        jc.workflow_execution_comment,\n"
                + "        wes.current_command_index,\n"
                + "        wes.commands_number,\n"
                + "        wes.last_update_time,\n"
                + "        user.name                     AS user_name,\n"
                + "        jsi.type                      AS schedule_type,\n"
                + "        MAX(h.id)                     AS max_id,\n"
                + "        MIN(h.id)                     AS min_id,\n"
                + "        sa.id                         AS association_id,\n"
                + "        jsi.schedule_name             AS schedule_name\n"
                + "      FROM wfa.job_execution AS je\n"
                + "        LEFT JOIN wfa.job_configuration AS jc\n"
                + "          ON je.job_configuration_id = jc.id\n"
                + "        LEFT JOIN wfa.workflow_execution_result AS wer\n"
                + "          ON wer.job_execution_id = je.id\n"
                + "          AND wer.is_child_workflow_execution_result IS FALSE\n"
                + "        LEFT JOIN wfa.workflow_execution_status AS wes\n"
                + "          ON wer.workflow_execution_status_id = wes.id\n"
                + "        LEFT JOIN wfa.user AS USER\n"
                + "          ON user.id = jc.user_id\n"
                + "        LEFT JOIN wfa.job_schedule_info AS jsi\n"
                + "          ON jsi.id = jc.job_schedule_info_id\n"
                + "        LEFT JOIN wfa.schedule_association sa\n"
                + "          ON jc.schedule_association_id = sa.id\n"
                + "        LEFT JOIN wfa.job_history AS h\n"
                + "          ON h.job_execution_id = je.id\n"
                + "          AND h.queue = '${queueName}'\n"
                + "      WHERE jc.type = 'WorkflowJob' ${filter.by.execution.job.id} ${filter.by.workflow.ids}\n"
                + "      ${filter.by.execution.highest.job.id} \n"
                + "      ${filter.by.execution.to.date} ${filter.by.execution.from.date}\n"
                + "       ${filter.by.execution.user.name} ${filter.by.execution.job.status}\n"
                + "       GROUP BY je.id DESC\n"
                + "      ORDER BY je.id DESC) workflow_job_execution\n"
                + "  LEFT JOIN wfa.job_history AS jh1\n"
                + "    ON jh1.id = workflow_job_execution.min_id\n"
                + "  LEFT JOIN wfa.job_history AS jh2\n"
                + "    ON jh2.id = workflow_job_execution.max_id\n");

    }

    @Override
    public List<WorkflowExecution> getWorkflowExecutionsData(Date fromDate, Date toDate, String userName,
            String jobStatus, int highestJobId, int resultLimit) {
        return getWorkflowExecutionsData(null, fromDate, toDate, userName, jobStatus, highestJobId, resultLimit);
    }

    /**
     * jobId 0 turns the single-job filter off. The public listing overloads above all reach the
     * private implementation through this method.
     */
    @Override
    public List<WorkflowExecution> getWorkflowExecutionsData(Set<Integer> workflowIds, Date fromDate, Date toDate,
            String userName, String jobStatus, int highestJobId, int resultLimit) {
        return getWorkflowExecutionsData(workflowIds, 0, fromDate, toDate, userName, jobStatus, highestJobId, resultLimit);
    }

    /**
     * Runs the built query and, when a full date window is given and the limit is not yet reached,
     * appends projected future executions. Example: with limit 10, 4 database rows and 20
     * projections, 6 projections are appended and 10 rows are returned. With limit 0 all 24 are
     * returned. If the query alone returns 10 rows, no projection is computed.
     */
    private List<WorkflowExecution> getWorkflowExecutionsData(Set<Integer> workflowIds, int jobId, Date fromDate, Date toDate,
            String userName,
            String jobStatus, int highestJobId,
            int resultLimit) {
        if (toDate != null) {
            logger.debug("toDate = " + toDate.toString() + "/" + toDate.getTime());
        } else {
            logger.debug("toDate is null");
        }

        if (fromDate != null) {
            logger.debug("fromDate = " + fromDate.toString() + "/" + fromDate.getTime());
        } else {
            logger.debug("fromDate is null");
        }

        logger.debug("result limit specified is: " + resultLimit);
        String querySql = getWorkflowExecutionsDataQuery(workflowIds, jobId, fromDate, toDate, userName, jobStatus, highestJobId);

        // The native query is mapped straight onto the WorkflowExecution entity, so its column
        // aliases have to fit that entity's mapping.
        Query query = entityManager.createNativeQuery(querySql,
                WorkflowExecution.class);

        // The limit applies to database rows only; projected executions are trimmed separately
        // below. Because setMaxResults keeps the row count at or below the limit, the remaining
        // room computed below cannot be negative.
        if (resultLimit != 0) {
            query.setMaxResults(resultLimit);
        }

        List<WorkflowExecution> executionsAlreadyCreated = HibernateUtils.<WorkflowExecution>getResultListAndCast(query);

        if ((fromDate != null) && (toDate != null)
                && (resultLimit == 0 || executionsAlreadyCreated.size() != resultLimit)) {
            // From date and to date is specified and result set is not equal to
            // limit.
            // Then test if we can expect some future executions on repeatable
            // schedules

            Date current = new Date();
            List<WorkflowExecution> futureExecutions = createFutureExecutionsForRecurringSchedules(executionsAlreadyCreated, workflowIds, fromDate, toDate, current);
            // An empty projection means the database rows are the whole answer, which includes the
            // case where the entire window lies in the past.
            if (futureExecutions != null && futureExecutions.size() == 0) {
                return executionsAlreadyCreated;
            }

            if (resultLimit == 0) {
                logger.debug("No result limit specified. Adding " + futureExecutions.size()
                        + " entries from Future execution list");
                // Add all entries from future executions for this time range
                executionsAlreadyCreated.addAll(futureExecutions);
            } else {
                // Handle the case wherein the available entries from future
                // execution list is more than max result limit but more
                // results still needs to be accommodated
                int maxResultsThatCanBeAdded = resultLimit - executionsAlreadyCreated.size();
                logger.debug("Future execution list has " + futureExecutions.size()
                        + " entries but can only return " + maxResultsThatCanBeAdded + " more results");
                // Takes the smaller of the remaining room and the projection count, so subList
                // never runs past the end of the projection list.
                executionsAlreadyCreated.addAll(futureExecutions.subList(0,
                        maxResultsThatCanBeAdded > futureExecutions.size() ? futureExecutions.size()
                        : maxResultsThatCanBeAdded));
            }
            return executionsAlreadyCreated;
        }
        logger.debug("No time range specified or result limit reached. Returning db entries with count: "
                + executionsAlreadyCreated.size());
        return executionsAlreadyCreated;
    }

    /**
     * Reuses the listing query with only the job id filter and a limit of 1. Returns null when no
     * WorkflowJob execution has that id.
     */
    @Override
    public WorkflowExecution getWorkflowExecutionByJobId(int jobId) {
        List<WorkflowExecution> workflowExecutions = getWorkflowExecutionsData(null, jobId, null, null, null, null, 0,
                1);
        if (CollectionUtils.isEmpty(workflowExecutions)) {
            return null;
        } else {
            return workflowExecutions.get(0);
        }
    }

    /**
     * Projects executions that have no database row yet. For each active schedule association
     * whose workflow is visible, cron trigger times are computed from a start point after the
     * stored executions up to toDate, and each is wrapped as a new, unsaved WorkflowExecution. The
     * result is sorted and de-duplicated by WorkflowExecutionScheduleComparator, so two
     * projections the comparator treats as equal appear only once.
     */
    @Override
    public List<WorkflowExecution> createFutureExecutionsForRecurringSchedules(List<WorkflowExecution> executionsInDatabase,
            Set<Integer> workflowIds,
            Date fromDate, Date toDate, Date thresholdDate) {
        // If the time interval specified is older than current then return from
        // here
        if (fromDate.before(thresholdDate) && toDate.before(thresholdDate)) {
            logger.debug("Time range specified older than current time. Returning db entries with count: "
                    + executionsInDatabase.size());
            return new ArrayList<>();
        }

        logger.debug("Count of entries in DB filtered over the specified time " + executionsInDatabase.size());

        List<ScheduleAssociation> activeAssociations = scheduleAssociationDao.getAllActiveAssociations();
        // This map stores a treeset of workflowExecution list for
        // particular associationId
        Map<Integer, TreeSet<WorkflowExecution>> executionsByScheduleAssociationId = new HashMap<>();
        // Creates one empty bucket per active association, keyed by association id. Every active
        // association has a bucket, so getLatestValidDateForComputation can call get for any of
        // them without a null check.
        for (ScheduleAssociation scheduleAssociation : activeAssociations) {
            TreeSet<WorkflowExecution> workflowExecutionList = new TreeSet<>(
                    new WorkflowExecution.WorkflowExecutionScheduleComparator());
            executionsByScheduleAssociationId.put(scheduleAssociation.getId(),
                    workflowExecutionList);
        }

        // Database rows are bucketed only when their association is still among the active ones;
        // the entity looked up by id is what gets compared against the active list. intValue
        // yields an Integer key matching the map's keys.
        for (WorkflowExecution workflowExecution : executionsInDatabase) {
            if ((workflowExecution.associationId != null)
                    && activeAssociations
                    .contains(scheduleAssociationDao.getScheduleAssociationById(workflowExecution.associationId))) {
                executionsByScheduleAssociationId.get(workflowExecution.associationId.intValue()).add(workflowExecution);
            }
        }

        Set<WorkflowExecution> futureExecutions = new TreeSet<>(
                new WorkflowExecution.WorkflowExecutionScheduleComparator());
        // compute the future executions of every active schedule association
        for (ScheduleAssociation scheduleAssociation : activeAssociations) {
            logger.debug("Processing association " + scheduleAssociation.getId() + " over workflow "
                    + scheduleAssociation.getWorkflowId());

            // A non-empty id set restricts projections to those workflows, as it restricts the
            // database rows. Null or empty means every active association is projected.
            if ((workflowIds != null) && !workflowIds.isEmpty()) {
                // this is for operators
                if (!workflowIds.contains(scheduleAssociation.getWorkflowId())) {
                    logger.debug("Workflow " + scheduleAssociation.getWorkflowId()
                            + " is not accessible to operator. Ignoring..");
                    continue;
                }
            }

            // Associations are expected to carry a cron schedule; any other schedule type makes
            // this cast throw ClassCastException.
            CronJobSchedule cronJobSchedule = (CronJobSchedule) scheduleAssociation.getScheduleInfo();
            // Trigger times run up to toDate from the later of fromDate, the threshold and the
            // latest stored execution of this association, so no projection starts earlier than
            // any of these.
            List<Date> executionDates = scheduleAssociationDao.getExecutionTimes(cronJobSchedule.getId(),
                    getLatestValidDateForComputation(scheduleAssociation.getId(),
                            executionsByScheduleAssociationId, fromDate, thresholdDate),
                    toDate);
            logger.debug("GetExecution times returns " + executionDates.size() + " entries");
            if (executionDates.isEmpty()) {
                logger.debug("No timer triggers during specified interval for association "
                        + scheduleAssociation.getId());
                continue;
            }

            // Each trigger time becomes an unsaved execution that carries the association's
            // workflow, schedule name, comment and updater. The schedule type is recorded as the
            // simple class name CronJobSchedule.
            for (Date executionDate : executionDates) {
                futureExecutions.add(new WorkflowExecution(scheduleAssociation.getWorkflowName(),
                        scheduleAssociation.getWorkflowId(),
                        executionDate, CronJobSchedule.class.getSimpleName(), scheduleAssociation.getId(),
                        cronJobSchedule.getScheduleName(),
                        scheduleAssociation.getExecutionComment(), scheduleAssociation.getUpdatedBy()));

                logger.debug(
                        "New execution for association : " + scheduleAssociation.getId()
                        + " for the date/time " + executionDate);
            }
        }
        logger.debug("Future execution set count: " + futureExecutions.size());
        return new ArrayList<>(futureExecutions);
    }

    /**
     * Start point for projecting one association. It is the maximum of fromDate and the threshold,
     * and, when the association has stored executions in the window, also of the
     * nextPlannedExecution of the one its comparator orders last. Example: fromDate 1000,
     * threshold 5000 and a latest stored execution at 7000 give 7000; with no stored execution the
     * result is 5000.
     */
    private Date getLatestValidDateForComputation(int associationId,
            Map<Integer, TreeSet<WorkflowExecution>> executionsByScheduleAssociationId,
            Date fromDate,
            Date thresholdDate
    ) {
        long validDate;
        if (executionsByScheduleAssociationId.get(associationId).isEmpty()) {
            logger.debug(" No existing scheduled execution time in specified range");
            logger.debug(" Computing max (" + fromDate.toString() + " , " + thresholdDate.toString()
                    + ")");
            validDate = Math.max(fromDate.getTime(), thresholdDate.getTime());
        } else {
            long latestExecution = executionsByScheduleAssociationId.get(associationId).last().nextPlannedExecution;
            logger.debug(" Latest scheduled execution is at  " + new Date(latestExecution).toString());
            logger.debug(" Computing max (" + fromDate.toString() + " , "
                    + new Date(latestExecution).toString() + ", " + thresholdDate.toString() + ")");
            validDate = Math.max(Math.max(fromDate.getTime(), thresholdDate.getTime()), latestExecution);
        }
        return new Date(validDate);
    }

    /**
     * Collects the names of workflows whose private finders use the given filter. It searches the
     * four places a resource selector can hang: a define-object property value, an incremental
     * naming policy, a command mapped object and a row loop. The HashSet merges names that several
     * queries find.
     */
    @Override
    public Set<String> getWorkflowNamesUsingFilterInPrivateFinder(int filterId) {
        Set<String> workflowNames = new HashSet<>();
        // searching in conditional find command.
        Query query = entityManager
                .createNativeQuery("SELECT wf.name FROM wfa.workflow AS wf "
                        + "JOIN wfa.workflow_row AS row " + "ON row.workflow_id = wf.id "
                        + "JOIN wfa.workflow_command_details AS wcd " + "ON wcd.workflow_row_id = row.id "
                        + "JOIN wfa.workflow_command_mapped_object AS wcmo "
                        + "ON wcmo.workflow_command_details_id = wcd.id "
                        + "JOIN wfa.workflow_define_object AS wdo "
                        + "ON wcmo.workflow_define_object_id = wdo.id "
                        + "JOIN wfa.workflow_define_object_property_value AS wdopv "
                        + "ON wdopv.workflow_define_object_id = wdo.id "
                        + "JOIN wfa.workflow_resource_selector AS wrs "
                        + "ON wrs.id = wdopv.workflow_resource_selector_id "
                        + "JOIN wfa.finder AS finder " + "ON finder.id = wrs.finder_id "
                        + "JOIN wfa.finder_filter AS ff " + "ON ff.finder_id = finder.id "
                        + "WHERE finder.private_finder = 1 " + "AND ff.filter_id = :filterId");
        query.setParameter("filterId", filterId);
        workflowNames.addAll(HibernateUtils.<String>getResultListAndCast(query));

        // searching in conditional find command create property value.
        query = entityManager
                .createNativeQuery(
                        "SELECT wf.name FROM wfa.workflow AS wf " + "JOIN wfa.workflow_row AS row "
                        + "ON row.workflow_id = wf.id " + "JOIN wfa.workflow_command_details AS wcd "
                        + "ON wcd.workflow_row_id = row.id "
                        + "JOIN wfa.workflow_command_mapped_object AS wcmo "
                        + "ON wcmo.workflow_command_details_id = wcd.id "
                        + "JOIN wfa.workflow_define_object AS wdo "
                        + "ON wcmo.workflow_define_object_id = wdo.id "
                        + "JOIN wfa.workflow_define_object_property_value AS wdopv "
                        + "ON wdopv.workflow_define_object_id = wdo.id "
                        + "JOIN wfa.workflow_incremental_naming_policy AS winp "
                        + "ON wdopv.workflow_incremental_naming_policy_id = winp.id "
                        + "JOIN wfa.workflow_resource_selector AS wrs "
                        + "ON wrs.id = winp.workflow_resource_selector_id "
                        + "JOIN wfa.finder AS finder " + "ON finder.id = wrs.finder_id "
                        + "JOIN wfa.finder_filter AS ff " + "ON ff.finder_id = finder.id "
                        + "WHERE finder.private_finder = 1 " + "AND ff.filter_id = :filterId");
        query.setParameter("filterId", filterId);
        workflowNames.addAll(HibernateUtils.<String>getResultListAndCast(query));

        // searching in element path
        query = entityManager
                .createNativeQuery(
                        "SELECT DISTINCT wf.name FROM wfa.workflow AS wf "
                        + "JOIN wfa.workflow_row AS row ON "
                        + "row.workflow_id = wf.id "
                        + "JOIN wfa.workflow_command_details AS wcd "
                        + "ON wcd.workflow_row_id = row.id "
                        + "JOIN wfa.workflow_command_mapped_object AS wcmo "
                        + "ON wcmo.workflow_command_details_id = wcd.id "
                        + "JOIN wfa.workflow_resource_selector AS wrs "
                        + "ON wrs.id = wcmo.workflow_resource_selector_id "
                        + "JOIN wfa.finder AS finder "
                        + "ON finder.id = wrs.finder_id "
                        + "JOIN wfa.finder_filter AS ff "
                        + "ON ff.finder_id = finder.id "
                        + "WHERE finder.private_finder = 1 AND ff.filter_id = :filterId");
        query.setParameter("filterId", filterId);
        workflowNames.addAll(HibernateUtils.<String>getResultListAndCast(query));

        // searching in loop finder.
        query = entityManager.createNativeQuery("SELECT DISTINCT wf.name FROM wfa.workflow AS wf "
                + "JOIN wfa.workflow_row AS row " + "ON row.workflow_id = wf.id "
                + "JOIN wfa.workflow_row_loop_info AS rli " + "ON rli.workflow_row_id = row.id "
                + "JOIN wfa.workflow_resource_selector AS wrs "
                + "ON wrs.id = rli.workflow_resource_selector_id "
                + "JOIN wfa.finder AS finder " + "ON finder.id = wrs.finder_id "
                + "JOIN wfa.finder_filter AS ff " + "ON ff.finder_id = finder.id "
                + "WHERE finder.private_finder = 1 " + "AND ff.filter_id = :filterId");
        query.setParameter("filterId", filterId);
        workflowNames.addAll(HibernateUtils.<String>getResultListAndCast(query));

        return workflowNames;
    }

    /**
     * Loads the headers of workflows without child-workflow commands, then marks each with
     * hasCompatibleImplementation. That call runs one native count for the workflow and one for
     * each of its direct children, so the number of queries grows with the number of headers.
     */
    @Override
    public List<WorkflowHeader> getAllChildWorkflowHeaders() {
        Query query = entityManager.createNativeQuery(QUERY_GET_ALL_CHILD_WORKFLOW_HEADERS, WorkflowHeader.class);
        List<WorkflowHeader> workflowHeaderList = HibernateUtils.<WorkflowHeader>getResultListAndCast(query);
        for (WorkflowHeader wh : workflowHeaderList) {
            wh.setCompatible(hasCompatibleImplementation(wh.getId()));
        }
        return workflowHeaderList;
    }

    @Override
    public List<TabularWorkflow> getParentsOfChildWorkflow(int childWorkflowId) {
        Query query = entityManager.createNamedQuery("QUERY_GET_PARENTS_OF_CHILD_WORKFLOW").
                setParameter("childWorkflowId", childWorkflowId);
        return HibernateUtils.<TabularWorkflow>getResultListAndCast(query);
    }

    /**
     * Rejects user inputs whose conditional links form a loop. For each input not yet checked, it
     * follows getConditionalUserInput until the chain ends in null (no cycle) or reaches an input
     * already on the current path. Example: A to B to A adds A and B, then cannot add A again, so
     * the WfaException names A and B. For A to B to C to B the whole path is reported, naming A, B
     * and C.
     */
    @Override
    public void checkForCyclicUserInputs(List<UserInput> userInputs) {
        Set<UserInput> checkedForCyclicPath = new HashSet<>();
        for (UserInput userInput : userInputs) {
            if (checkedForCyclicPath.contains(userInput)) {
                // this has already been checked as part of another path
                continue;
            }

            Set<UserInput> path = new HashSet<>();
            UserInput sourceUserInput = userInput;
            UserInput destinationUserInput = userInput;
            boolean cycle = true;
            // path.add returns false on the first repeated input, which ends the loop with cycle
            // still true; reaching null breaks out with cycle false.
            while (path.add(destinationUserInput)) {
                // follow the conditional link
                destinationUserInput = sourceUserInput.getConditionalUserInput();
                if (destinationUserInput == null) { //walking down the chain we figured out that it doesn't
                    // depend on itself thus not part of a cycle
                    cycle = false;
                    break;
                }
                sourceUserInput = destinationUserInput;
            }
            if (cycle) {
                // Sorts the names alphabetically and joins them with commas, so the message does
                // not depend on HashSet order.
                CollectionPrinter<UserInput> printer = new CollectionPrinter<UserInput>(", ",
                        new Comparator<UserInput>() {
                    @Override
                    public int compare(UserInput u1, UserInput u2) {
                        return u1.getName().compareTo(u2.getName());
                    }
                }, null) {
                    @Override
                    public String text(UserInput userInput) {
                        return userInput.getName();
                    }
                };

                throw new WfaException(
                        String.format("The following user inputs have a circular dependency : %s", printer
                                .toString(path)));
            }
            // Only paths proven free of cycles are recorded here, because a cyclic path has
            // already thrown.
            checkedForCyclicPath.addAll(path);
        }
    }

    /**
     * The steps run in a fixed order. User input SQL is reformatted first, then private finders
     * and filters are named and saved. Next the workflow is evicted and its stored user input
     * groups are emptied, the update utilities rebuild command details and parent workflows, and
     * the base save persists the result. Orphaned finder, filter, selector and parameter rows are
     * deleted last. Returns the id from the base save.
     */
    @Override
    public int save(TabularWorkflow tabularWorkflow) {
        restrictedTabularWorkflowDao.reformatUserInputQuerySqlAndSecure(tabularWorkflow,
                globalConfigDao.isSqlFormattingEnabled());

        // Only private finders are named and saved here; shared finders referenced by a selector
        // are left as they are.
        for (ResourceSelector resourceSelector : getAllWorkflowResourceSelectors(tabularWorkflow)) {
            if (resourceSelector.getFinder() != null && resourceSelector.getFinder().isPrivateFinder()) {
                Finder finder = resourceSelector.getFinder();
                // A private finder with id 0 or no name gets a random UUID as its name; its
                // criteria filters follow the same rule below.
                if (finder.getId() == 0 || finder.getName() == null || finder.getName().isEmpty()) {
                    finder.setName(UUID.randomUUID().toString());
                }

                // Only filters of type CRITERIA are named, given parameter UUIDs and saved; other
                // filters of the private finder pass through unchanged.
                for (Filter filter : finder.getFilters()) {
                    // resolve ids of filters
                    if (filter.getFilterType() == FilterType.CRITERIA) {
                        // new private filter (without name yet)
                        if (filter.getId() == 0 || filter.getName() == null || filter.getName().isEmpty()) {
                            filter.setName(UUID.randomUUID().toString());
                        }
                        for (Parameter parameter : filter.getParameters()) {
                            // give every parameter a uuid so it can be matched with its saved counterpart below
                            if (parameter.getUuid() == null) {
                                parameter.setUuid(UUID.randomUUID().toString());
                            }
                        }
                        // The filter is saved before the finder because the loop below reloads it
                        // by id to read the stored parameter ids.
                        filterDao.save(filter);
                        // Matches each stored parameter of the reloaded filter, by UUID, to this
                        // selector's filter parameter values and copies the stored id onto the
                        // value's parameter. Only the current selector's values are updated.
                        for (Parameter parameter : filterDao.getById(filter.getId()).getParameters()) {
                            for (FilterParameterValue parameterValue : resourceSelector.getFilterParamValues()) {
                                if (parameterValue.getParameter().getUuid().equals(parameter.getUuid())) {
                                    parameterValue.getParameter().setId(parameter.getId());
                                }
                            }
                        }
                    }
                }
                // The finder is saved after its criteria filters, so it refers to filters that
                // have already been stored.
                finderDao.save(finder);
            }
        }
        // Evicting first makes the find below load a separate managed instance. Clearing that
        // instance's user input groups therefore empties the stored collection without touching
        // the groups on the object passed in.
        detachWorkflow(tabularWorkflow);
        TabularWorkflow workflowFromDBToClearUserInputGroups = entityManager.find(TabularWorkflow.class,
                tabularWorkflow.getId());
        if (workflowFromDBToClearUserInputGroups != null
                && workflowFromDBToClearUserInputGroups.getUserInputGroups() != null) {
            workflowFromDBToClearUserInputGroups.getUserInputGroups().clear();
        }

        // Both update calls may return a different instance; the reassigned result is what the
        // base save persists.
        tabularWorkflow = updateUtils.updateCommandDetails(tabularWorkflow);
        tabularWorkflow = updateUtils.updateParentWorkflows(tabularWorkflow);

        int id = super.save(tabularWorkflow);

        // Runs after the save, so selectors, finders and filters that this save removed from the
        // workflow no longer have a referrer and are deleted.
        clearOrphans();
        return id;
    }

    /**
     * Deep clones the source with ids and UUIDs reset, then saves the clone under newName, which
     * replaces the next free name cloneImpl assigned.
     */
    @Override
    public int saveAs(TabularWorkflow sourceObject, String newName) {
        TabularWorkflow savedAsWorkflow = cloneImpl(sourceObject);
        savedAsWorkflow.setName(newName);
        return save(savedAsWorkflow);
    }

    /**
     * Runs four deletions in a fixed order; each lookup reads the database as the previous step
     * left it.
     */
    @Override
    public void clearOrphans() {
        removeOrphanPrivateFinders();
        removeOrphanPrivateFilters();
        removeOrphanResourceSelector();
        removeOrphanFilterParameterValues();
    }

    private void removeOrphanResourceSelector() {
        // Now delete the unused orphan resource selectors
        List<Integer> resourceSelectorIds = getOrphanResourceSelectors();
        // The empty-list guard avoids a DELETE with an empty IN list.
        if (!resourceSelectorIds.isEmpty()) {
            Query query = entityManager
                    .createQuery("DELETE FROM ResourceSelector rs WHERE rs.id IN (:resourceSelectorIds)")
                    .setParameter("resourceSelectorIds", resourceSelectorIds);
            entityManager.flush();
            query.executeUpdate();
            // flush writes pending changes before the bulk JPQL DELETE, which bypasses the
            // persistence context. clear then detaches every managed entity so none stays cached
            // for a deleted row, which also leaves callers holding detached entities.
            entityManager.clear();
        }
    }

    /**
     * Bulk deletes, with no flush or clear, of filter parameter values no longer tied to a
     * resource selector and of filter parameters no longer tied to a filter.
     */
    private void removeOrphanFilterParameterValues() {
        Query query = entityManager.createQuery(
                "DELETE FROM FilterParameterValue WHERE workflow_resource_selector_id IS NULL ");
        query.executeUpdate();
        query = entityManager.createQuery(
                "DELETE FROM Parameter WHERE filter_id IS NULL ");
        query.executeUpdate();
    }

    /**
     * Anti-join: a selector id is returned only if no incremental naming policy, command mapped
     * object, define-object property value or row loop refers to it. These are the same four
     * owners that getAllWorkflowResourceSelectors walks.
     */
    private List<Integer> getOrphanResourceSelectors() {
        Query query = entityManager.createNativeQuery("SELECT rs.id FROM wfa.workflow_resource_selector AS rs "
                + "LEFT JOIN wfa.workflow_incremental_naming_policy AS win "
                + "ON win.workflow_resource_selector_id = rs.id "
                + "LEFT JOIN wfa.workflow_command_mapped_object AS wcmo "
                + "ON wcmo.workflow_resource_selector_id = rs.id "
                + "LEFT JOIN wfa.workflow_define_object_property_value AS wdopv "
                + "ON wdopv.workflow_resource_selector_id = rs.id "
                + "LEFT JOIN wfa.workflow_row_loop_info AS wrli "
                + "ON wrli.workflow_resource_selector_id = rs.id "
                + "WHERE win.id IS NULL AND " + "wcmo.id IS NULL AND "
                + "wdopv.id IS NULL AND " + "wrli.id IS NULL");
        return HibernateUtils.<Integer>getResultListAndCast(query);
    }

    /**
     * Throws NoObjectFoundException for an unknown id instead of returning null, and
     * post-processes the workflow it finds.
     */
    @Override
    public TabularWorkflow getById(int id) {
        TabularWorkflow workflow = entityManager.find(TabularWorkflow.class, id);
        if (workflow == null) {
            throw new NoObjectFoundException("No workflow found for id: '" + id + "'");
        }
        return postProcessGetSingleWorkflow(workflow);
    }

    /**
     * Same lookup and exception as getById, but returns the entity as loaded, without forcing lazy
     * collections or applying building-block updates.
     */
    @Override
    public TabularWorkflow getByIdDoNotPostProcess(int id) {
        TabularWorkflow workflow = entityManager.find(TabularWorkflow.class, id);
        if (workflow == null) {
            throw new NoObjectFoundException("No workflow found for id: '" + id + "'");
        }
        return workflow;
    }

    /**
     * Returns null both when no workflow has the name and when the named query returns more than
     * one; only a single match is post-processed.
     */
    @Override
    public TabularWorkflow getByName(String name) {
        Query query = entityManager.createNamedQuery("QUERY_GET_BY_NAME").setParameter("name", name);
        TabularWorkflow workflow = null;
        List<TabularWorkflow> result = HibernateUtils.<TabularWorkflow>getResultListAndCast(query);
        if (result.size() == 1) {
            workflow = result.get(0);
            workflow = postProcessGetSingleWorkflow(workflow);
        }
        return workflow;
    }

    /**
     * Same single-match rule as getByName: zero or several matches give null.
     */
    @Override
    public TabularWorkflow getByUuid(String uuid) {
        Query query = entityManager.createNamedQuery("QUERY_GET_BY_UUID").setParameter("uuid", uuid);
        TabularWorkflow workflow = null;
        List<TabularWorkflow> result = HibernateUtils.<TabularWorkflow>getResultListAndCast(query);
        if (result.size() == 1) {
            workflow = result.get(0);
            workflow = postProcessGetSingleWorkflow(workflow);
        }
        return workflow;
    }

    /**
     * Calling size on each lazy collection loads it while the persistence context is still open.
     * The workflow then goes through updateWorkflowBasedOnBuildingBlockChanges together with its
     * selector list, and callers receive the returned instance.
     */
    private TabularWorkflow postProcessGetSingleWorkflow(TabularWorkflow workflow) {
        // lazy loading of the workflow collections is done here
        workflow.getCommands().size();
        workflow.getFindCharts().size();
        workflow.getUserInputGroups().size();
        workflow.getReturnParameters().size();
        workflow.getWorkflowConstants().size();
        return updateUtils.updateWorkflowBasedOnBuildingBlockChanges(workflow,
                getAllWorkflowResourceSelectors(workflow));
    }

    /**
     * The natural key is the name among non-deleted workflows; soft-deleted ones carry a non-zero
     * deleted value and are ignored. Returns the first id found, or 0 when no live workflow has
     * the name.
     */
    @Override
    protected int getIdByNaturalKey(TabularWorkflow workflow) {
        List results = entityManager.createQuery("SELECT tw.id FROM TabularWorkflow AS tw WHERE " + "tw.name = :name "
                + "AND tw.deleted = 0").setParameter("name", workflow.getName()).getResultList();
        if (results.size() >= 1) {
            return ((Integer) results.get(0));
        }

        return 0;
    }

    /**
     * Settings are stored per current user and workflow. The preview map is serialized to bytes
     * with commons-lang SerializationUtils, so it has to be Serializable or the cast throws
     * ClassCastException. Id 0 means not yet stored and is persisted; any other id is merged.
     */
    @Override
    public int saveWorkflowDisplaySettings(WorkflowDisplaySettings workflowDisplaySettings, int workflowId) {
        User user = usersDao.getCurrentUser();
        workflowDisplaySettings.setUserId(user.getId());
        workflowDisplaySettings.setWorkflowId(workflowId);
        // save the display settings in serialized format to DB
        workflowDisplaySettings.setSerializablePreviewDisplaySettings(
                SerializationUtils.serialize((Serializable) workflowDisplaySettings.getPreviewDisplaySettings()));
        if (workflowDisplaySettings.getId() == 0) {
            entityManager.persist(workflowDisplaySettings);
        } else {
            entityManager.merge(workflowDisplaySettings);
        }
        return workflowDisplaySettings.getId();
    }

    /**
     * Returns a fresh default for workflow id 0 or when nothing is stored. When exactly one row
     * exists, its preview map is deserialized; when the user and workflow pair matches several
     * rows, IllegalStateException is thrown.
     */
    @Override
    public WorkflowDisplaySettings getWorkflowDisplaySettings(int workflowId) {
        User user = usersDao.getCurrentUser();
        if (workflowId == 0) {
            return new WorkflowDisplaySettings(workflowId, user.getId());
        }

        Query query = entityManager.createNamedQuery("GET_DISPLAY_SETTINGS_BY_USER_AND_WF_ID");
        query.setParameter("userId", user.getId());
        query.setParameter("workflowId", workflowId);
        List<WorkflowDisplaySettings> result = HibernateUtils.<WorkflowDisplaySettings>getResultListAndCast(query);
        if (result.isEmpty()) {
            return new WorkflowDisplaySettings(workflowId, user.getId());
        } else if (result.size() == 1) {
            WorkflowDisplaySettings workflowDisplaySettings = result.get(0);
            workflowDisplaySettings.setPreviewDisplaySettings(
                    (Map) SerializationUtils
                    .deserialize(workflowDisplaySettings.getSerializablePreviewDisplaySettings()));
            return workflowDisplaySettings;
        } else {
            throw new IllegalStateException("Got unexpected number of workflow display settings '" + result.size()
                    + "' while fetching workflow display settings for user id '"
                    + user.getId() + "' and workflow id '" + workflowId + "'");
        }
    }

    @Override
    public List<TabularWorkflow> getAllProductionWorkflows() {
        Query query = entityManager.createNamedQuery("QUERY_ALL_PRODUCTION_WORKFLOWS");
        return HibernateUtils.<TabularWorkflow>getResultListAndCast(query);
    }

    /**
     * Union of two sets. The first holds production workflows in authorization categories linked
     * to the current user, counted only when that user's role is Operator or Approver. The second
     * holds production workflows in every category not used for authorization. UNION removes
     * duplicate ids, and a workflow in no category appears in neither part.
     */
    @Override
    public List<Integer> getProductionWorkflowIdsForCurrentOperatorOrApproverUser() {
        List<Integer> workflowIds = new ArrayList<>();
        User user = usersDao.getCurrentUser();

        // for Operator or Approver users search all workflow IDs for their category in DB
        Query query = entityManager.createNativeQuery("SELECT wf.id "
                + " FROM  wfa.workflow AS wf, wfa.category AS cat, wfa.category_workflow AS cw, wfa.category_user AS cu, wfa.user "
                + " WHERE (user.user_role_type = 'Operator' OR  user.user_role_type = 'Approver') AND cu.user_id = user.id AND "
                + " cu.category_id = cat.id AND cw.category_id = cat.id AND "
                + " cw.workflow_id = wf.id "
                + " AND  cat.used_for_authorization = 1 AND wf.ready_for_production = 1 "
                + " AND user.name = :userName "
                + " \n UNION \n"
                + " SELECT  wf.id "
                + " FROM  wfa.workflow AS wf, wfa.category AS cat, wfa.category_workflow AS cw "
                + " WHERE  cw.category_id = cat.id AND "
                + " cw.workflow_id = wf.id "
                + " AND  cat.used_for_authorization = 0 AND "
                + " wf.ready_for_production = 1 ");
        query.setParameter("userName", user.getName());

        workflowIds.addAll(HibernateUtils.<Integer>getResultListAndCast(query));
        return workflowIds;
    }

    /**
     * Narrows the base search results to ids returned by
     * getProductionWorkflowIdsForCurrentOperatorOrApproverUser, which resolves the current session
     * user. Boxing the id lets List.contains compare by Integer equality. A null base result
     * yields an empty list.
     */
    @Override
    public List<SearchResult> searchEntities(String criteria, User user) {
        List<SearchResult> searchResults = searchEntities(criteria);
        List<Integer> workflowIdsForCurrentUser = getProductionWorkflowIdsForCurrentOperatorOrApproverUser();
        List<SearchResult> searchResultsForUser = new ArrayList<SearchResult>();
        if (searchResults != null) {
            for (SearchResult searchResult : searchResults) {
                if (workflowIdsForCurrentUser.contains(new Integer(searchResult.getId()))) {
                    searchResultsForUser.add(searchResult);
                }
            }
        }
        return searchResultsForUser;
    }

    /**
     * Returns the name of workflow of corresponding workflow id. If no workflow
     * found for corresponding id, then empty string will be returned.
     */
    @Override
    public String getWorkflowNameById(int workflowId) {
        Query query = entityManager.createNamedQuery("QUERY_WORKFLOW_NAME_BY_ID");
        query.setParameter("workflowId", workflowId);

        List<WorkflowDisplaySettings> resultList = HibernateUtils
                .<WorkflowDisplaySettings>getResultListAndCast(query);

        if (resultList.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No workflow found for id: '" + workflowId + "'");
            }
            return "";
        } else {
            // String.valueOf takes the element as an Object, so the value is turned into text
            // whatever type the named query returns.
            return String.valueOf(resultList.get(0));
        }
    }

    /**
     * Gathers every resource selector of the workflow in row order. For each row the loop selector
     * comes first; then, for each command details and mapped object, the mapped object's own
     * selector followed by selectors reached through define-object property values. Null command
     * details and mapped objects are skipped. Duplicates are kept, as the result is a list.
     */
    @Override
    public List<ResourceSelector> getAllWorkflowResourceSelectors(TabularWorkflow workflow) {
        List<ResourceSelector> resourceSelectors = new ArrayList<>();
        for (Row row : workflow.getRows()) {
            RowLoopInfo rowLoopInfo = row.getRowLoopInfo();
            if (rowLoopInfo != null && rowLoopInfo.getResourceSelector() != null) {
                resourceSelectors.add(rowLoopInfo.getResourceSelector());
            }
            for (CommandDetails commandDetails : row.getCommandDetailsList()) {
                if (commandDetails == null) {
                    continue;
                }
                for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
                    if (commandMappedObject == null) {
                        continue;
                    }
                    if (commandMappedObject.getResourceSelector() != null) {
                        resourceSelectors.add(commandMappedObject.getResourceSelector());
                    }
                    if (commandMappedObject.getDefineObject() != null) {
                        for (DefineObjectPropertyValue defineObjectPropertyValue
                                : commandMappedObject.getDefineObject().getDefineObjectPropertyValues()) {
                            ResourceSelector resourceSelector = null;
                            // Incremental naming values reach their selector through the naming
                            // policy, plain resource selector values hold it directly, and other
                            // property value types contribute none.
                            if (defineObjectPropertyValue instanceof IncrementalNamingValue) {
                                resourceSelector = ((IncrementalNamingValue) defineObjectPropertyValue)
                                        .getIncrementalNamingPolicy().getResourceSelector();
                            } else if (defineObjectPropertyValue instanceof ResourceSelectorValue) {
                                resourceSelector = ((ResourceSelectorValue) defineObjectPropertyValue)
                                        .getResourceSelector();
                            }
                            if (resourceSelector != null) {
                                resourceSelectors.add(resourceSelector);
                            }
                        }
                    }
                }
            }
        }
        return resourceSelectors;
    }

    /**
     * Finds the functions called from the workflow's expressions. Expression strings from
     * commands, rows, loops, mapped objects, command parameters, selectors, constants and return
     * parameters are pooled into a set, scanned for names followed by an opening parenthesis, and
     * each name is looked up once.
     */
    @Override
    public List<FunctionDefinition> getAllWorkflowFunctions(TabularWorkflow workflow) {
        Set<String> mvelStrings = new HashSet<>();
        List<ResourceSelector> resourceSelectorList = new ArrayList<>();
        for (WorkflowCommand workflowCommand : workflow.getCommands()) {
            // add breakpoint comment
            mvelStrings.add(workflowCommand.getBreakpointComment());
            // add breakpoint condition (if it is an expression condition)
            ExecutionCondition executionCondition = workflowCommand.getBreakpointCondition();
            if (executionCondition instanceof ExpressionCondition) {
                mvelStrings.add(((ExpressionCondition) executionCondition).getExpression());
            }
        }

        for (Row row : workflow.getRows()) {
            // add row condition (if it is an expression condition)
            if (row.getExecutionCondition() instanceof ExpressionCondition) {
                mvelStrings.add(((ExpressionCondition) row.getExecutionCondition()).getExpression());
            }

            RowLoopInfo rowLoopInfo = row.getRowLoopInfo();
            if (rowLoopInfo != null) {
                // add number of iterations expression
                mvelStrings.add(rowLoopInfo.getNumberOfIterationsExpression());
                // add resource selector
                if (rowLoopInfo.getResourceSelector() != null) {
                    resourceSelectorList.add(rowLoopInfo.getResourceSelector());
                }
                // add loop variables
                for (LoopVariable loopVariable : rowLoopInfo.getLoopVariables()) {
                    mvelStrings.add(loopVariable.getExpression());
                    mvelStrings.add(loopVariable.getInitialValue());
                }
            }

            for (CommandDetails commandDetails : row.getCommandDetailsList()) {
                if (commandDetails != null) {
                    for (CommandMappedObject commandMappedObject
                            : commandDetails.getCommandMappedObjects()) {
                        // add resource selector
                        if (commandMappedObject.getResourceSelector() != null) {
                            resourceSelectorList.add(commandMappedObject.getResourceSelector());
                        }
                        if (commandMappedObject.getDefineObject() != null) {
                            for (DefineObjectPropertyValue defineObjectPropertyValue
                                    : commandMappedObject.getDefineObject().getDefineObjectPropertyValues()) {
                                // Every define-object value is scanned whatever its subtype.
                                // Incremental naming values add their policy's selector and four
                                // policy strings on top.
                                mvelStrings.add(defineObjectPropertyValue.getValue());
                                if (defineObjectPropertyValue instanceof IncrementalNamingValue) {
                                    resourceSelectorList
                                            .add(((IncrementalNamingValue) defineObjectPropertyValue)
                                                    .getIncrementalNamingPolicy().getResourceSelector());
                                    mvelStrings.add(
                                            ((IncrementalNamingValue) defineObjectPropertyValue)
                                            .getIncrementalNamingPolicy().getSuffix());
                                    mvelStrings.add(
                                            ((IncrementalNamingValue) defineObjectPropertyValue)
                                            .getIncrementalNamingPolicy().getIncrementBy());
                                    mvelStrings.add(
                                            ((IncrementalNamingValue) defineObjectPropertyValue)
                                            .getIncrementalNamingPolicy().getIfFound());
                                    mvelStrings.add(
                                            ((IncrementalNamingValue) defineObjectPropertyValue)
                                            .getIncrementalNamingPolicy().getIfNotFound());
                                } else if (defineObjectPropertyValue instanceof ResourceSelectorValue) {
                                    resourceSelectorList.add(
                                            ((ResourceSelectorValue) defineObjectPropertyValue).getResourceSelector());
                                }
                            }
                        }
                    }
                    for (CommandParameterValue commandParameterValue : commandDetails.getOtherParameters()) {
                        mvelStrings.add(commandParameterValue.getValue());
                    }
                    if (commandDetails.getExecutionCondition() instanceof ExpressionCondition) {
                        mvelStrings.add(((ExpressionCondition) commandDetails.getExecutionCondition()).getExpression());
                    }
                }
            }
        }

        // Each selector collected above contributes its error message and every filter parameter
        // and natural key value.
        for (ResourceSelector resourceSelector : resourceSelectorList) {
            mvelStrings.add(resourceSelector.getErrorMessage());
            for (FilterParameterValue filterParameterValue : resourceSelector.getFilterParamValues()) {
                mvelStrings.add(filterParameterValue.getValue());
            }
            for (NaturalKeyValue naturalKeyValue : resourceSelector.getNaturalKeyValues()) {
                mvelStrings.add(naturalKeyValue.getValue());
            }
        }

        for (WorkflowConstant workflowConstant : workflow.getWorkflowConstants()) {
            mvelStrings.add(workflowConstant.getValue());
        }

        for (ReturnParameter returnParameter : workflow.getReturnParameters()) {
            mvelStrings.add(returnParameter.getValue());
        }

        Set<String> functionNames = new HashSet<>();
        List<FunctionDefinition> functionDefinitions = new ArrayList<>();
        // Null strings from absent expressions end up in the set because HashSet accepts null, and
        // are skipped here. Example: concat(a, upper(b)) yields concat and upper. A name already
        // seen is not looked up again, and a name getByName does not know is dropped. A name with
        // a space before the parenthesis is not matched, while text inside quoted literals is
        // scanned like any other.
        for (String mvelString : mvelStrings) {
            if (mvelString != null) {
                Matcher functionNameMatcher
                        = FUNCTION_NAME_PATTERN.matcher(mvelString);
                while (functionNameMatcher.find()) {
                    String functionName = functionNameMatcher.group(1);
                    if (!functionNames.contains(functionName)) {
                        functionNames.add(functionName);
                        FunctionDefinition functionDefinition
                                = functionsDao.getByName(functionName);
                        if (functionDefinition != null) {
                            functionDefinitions.add(functionDefinition);
                        }
                    }
                }
            }
        }
        return functionDefinitions;
    }

    /**
     * Appends the names from two queries, find chart nodes first and then define objects of
     * command mapped objects, into one list. Each query is DISTINCT on its own, so a workflow
     * found by both appears twice.
     */
    @Override
    public List<String> getNameOfWorkflowsThatUsesPolicy(int policyId) {
        // searching policy in associated findcharts.
        Query query = entityManager.createNativeQuery("SELECT DISTINCT workflow.name FROM wfa.workflow AS workflow "
                + "JOIN wfa.find_chart AS fc " + "ON workflow.id = fc.workflow_id "
                + "JOIN wfa.find_chart_node AS node " + "ON fc.id = node.find_chart_id "
                + "JOIN wfa.dictionary_entry_policy AS policy "
                + "ON node.dictionary_entry_policy_id = :policyId");
        query.setParameter("policyId", policyId);

        List<String> resultList = HibernateUtils.<String>getResultListAndCast(query);

        query = entityManager.createNativeQuery("SELECT DISTINCT workflow.name FROM wfa.workflow AS workflow "
                + "JOIN wfa.workflow_row AS row " + "ON row.workflow_id = workflow.id "
                + "JOIN wfa.workflow_command_details AS wcd " + "ON row.id = wcd.workflow_row_id "
                + "JOIN wfa.workflow_command_mapped_object AS wcmo "
                + "ON wcd.id = wcmo.workflow_command_details_id "
                + "JOIN wfa.workflow_define_object AS define_object "
                + "ON define_object.id = wcmo.workflow_define_object_id "
                + "JOIN wfa.dictionary_entry_policy AS policy "
                + "ON define_object.dictionary_entry_policy_id = :policyId");
        query.setParameter("policyId", policyId);

        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));
        return resultList;
    }

    /**
     * Runs the same two name queries as getNameOfWorkflowsThatUsesPolicy, merges duplicates
     * through a HashSet and loads the matching workflows by name.
     */
    @Override
    public List<TabularWorkflow> getWorkflowsThatUsesPolicy(int policyId) {
        // searching policy in associated findcharts.
        Query query = entityManager.createNativeQuery("SELECT DISTINCT workflow.name FROM wfa.workflow AS workflow "
                + "JOIN wfa.find_chart AS fc " + "ON workflow.id = fc.workflow_id "
                + "JOIN wfa.find_chart_node AS node " + "ON fc.id = node.find_chart_id "
                + "JOIN wfa.dictionary_entry_policy AS policy "
                + "ON node.dictionary_entry_policy_id = :policyId");
        query.setParameter("policyId", policyId);

        List<String> resultList = HibernateUtils.<String>getResultListAndCast(query);

        query = entityManager.createNativeQuery("SELECT DISTINCT workflow.name FROM wfa.workflow AS workflow "
                + "JOIN wfa.workflow_row AS row " + "ON row.workflow_id = workflow.id "
                + "JOIN wfa.workflow_command_details AS wcd " + "ON row.id = wcd.workflow_row_id "
                + "JOIN wfa.workflow_command_mapped_object AS wcmo "
                + "ON wcd.id = wcmo.workflow_command_details_id "
                + "JOIN wfa.workflow_define_object AS define_object "
                + "ON define_object.id = wcmo.workflow_define_object_id "
                + "JOIN wfa.dictionary_entry_policy AS policy "
                + "ON define_object.dictionary_entry_policy_id = :policyId");
        query.setParameter("policyId", policyId);

        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));
        return getWorkflowsByNames(new HashSet<>(resultList));
    }

    /**
     * An empty name set returns an empty list without running the IN query.
     */
    @Override
    public List<TabularWorkflow> getWorkflowsByNames(Set<String> workflowNames) {
        if (workflowNames.isEmpty()) {
            return new ArrayList<>();
        }
        Query workflowByPolicyQuery = entityManager.createNamedQuery("QUERY_WORKFLOWS_BY_NAMES")
                .setParameter("workflowNames", workflowNames);
        return HibernateUtils.<TabularWorkflow>getResultListAndCast(workflowByPolicyQuery);
    }

    @Override
    public List<DefineNode> getDefineNodesThatUsesPolicy(int policyId) {
        Query query = entityManager.createNamedQuery("GET_DEFINE_NODES_BY_POLICY_ID");
        query.setParameter("policyId", policyId);
        return HibernateUtils.<DefineNode>getResultListAndCast(query);
    }

    @Override
    public List<CommandMappedObject> getCommandMappedObjectThatUsesPolicy(int policyId) {
        Query query = entityManager.createNamedQuery("GET_COMMAND_MAPPED_OBJECT_BY_POLICY_ID");
        query.setParameter("policyId", policyId);
        return HibernateUtils.<CommandMappedObject>getResultListAndCast(query);
    }

    /**
     * Merges names from four sources into a set: find chart nodes, mapped objects of
     * SEARCH_OR_DEFINE commands, row loop resource selectors and dictionary-entry user input
     * types.
     */
    @Override
    public Set<String> getWorkflowNamesUsingDictionaryEntry(int dictionaryEntryId) {
        Set<String> resultList = new HashSet<>();
        // searching dictionary entry in associated find charts
        Query query = entityManager.createNativeQuery("SELECT DISTINCT twf.name FROM wfa.find_chart_node AS fcn "
                + "JOIN wfa.find_chart AS fc ON fcn.find_chart_id = fc.id "
                + "JOIN wfa.workflow AS twf ON twf.id = fc.workflow_id "
                + "WHERE fcn.dictionary_entry_id = :dictionaryEntryId");
        query.setParameter("dictionaryEntryId", dictionaryEntryId);
        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));

        // searching dictionary entry in SEARCH_OR_DEFINE commands
        query = entityManager.createNativeQuery("SELECT DISTINCT wf.name "
                + " FROM wfa.workflow wf, "
                + " wfa.workflow_command wc, wfa.workflow_command_details wcd, wfa.workflow_command_mapped_object wcmo, wfa.command_definition cd "
                + " WHERE wc.workflow_id = wf.id AND wcd.workflow_command_id = wc.id AND wc.command_definition_id = cd.id AND cd.type = 'SEARCH_OR_DEFINE' "
                + " AND wcmo.workflow_command_details_id = wcd.id AND wcmo.dictionary_entry_id = :dictionaryEntryId");
        query.setParameter("dictionaryEntryId", dictionaryEntryId);
        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));

        // searching dictionary entry in row loops
        query = entityManager.createNativeQuery("SELECT DISTINCT\n"
                + "  w.name\n"
                + "FROM wfa.workflow w,\n"
                + "  wfa.workflow_row r,\n"
                + "  wfa.workflow_row_loop_info rli,\n"
                + "  wfa.workflow_resource_selector rs\n"
                + "WHERE r.workflow_id = w.id \n"
                + "    AND\trli.workflow_row_id = r.id\n"
                + "    AND rli.workflow_resource_selector_id = rs.id\n"
                + "    AND rs.dictionary_entry_id = :dictionaryEntryId");
        query.setParameter("dictionaryEntryId", dictionaryEntryId);
        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));

        // searching dictionary entry in user inputs
        query = entityManager.createNativeQuery("SELECT DISTINCT\n"
                + "  w.name\n"
                + "FROM wfa.workflow w,\n"
                + "wfa.workflow_user_input_group grp,\n"
                + "wfa.workflow_user_input inp,\n"
                + "wfa.workflow_user_input_type intype\n"
                + "WHERE grp.workflow_id = w.id\n"
                + "AND inp.workflow_user_input_group_id = grp.id\n"
                + "AND intype.id = inp.workflow_user_input_type_id\n"
                + "AND intype.dictionary_entry_id = :dictionaryEntryId");
        query.setParameter("dictionaryEntryId", dictionaryEntryId);
        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));

        return resultList;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Returns the static set itself. The clone resolver reaches this method through
     * TabularWorkflowDaoImpl.this, so a subclass override adds classes that clones share by
     * reference.
     */
    public Set<Class> getCopyByRefClasses() {
        return CLONE_WORKFLOW_COPY_REFERENCE_CLASSES;
    }

    /**
     * Clones the post-processed workflow from getById, so an unknown id throws
     * NoObjectFoundException. The clone is returned unsaved.
     */
    @Override
    public TabularWorkflow clone(int id) {
        TabularWorkflow workflow = getById(id);
        return cloneImpl(workflow);
    }

    /**
     * Deep clones the workflow with a resolver that resets ids and UUIDs and decides for each
     * object whether to share or copy it. It then gives the clone the next free name, clears its
     * certification and production flag, and clears certification on its private finders. The set
     * of private-filter parameters is computed from the source before cloning.
     */
    private TabularWorkflow cloneImpl(TabularWorkflow workflow) {
        final Set<Parameter> filterParametersToCloneByValue = getFilterParametersToBeClonedByValue(workflow);
        TabularWorkflow clone = CloneUtils.deepClone(workflow, new PropertyResolver() {
            @Override
            public Object getImmutableValue(Object sourceObject, Stack<String> path) {
                // reset identifiers so that the clone is stored as a new entity
                if ("id".equals(path.peek())) {
                    return 0;
                }
                if ("uuid".equals(path.peek())) {
                    return null;
                }
                // Every other value the cloner treats as immutable is carried over unchanged.
                return sourceObject;
            }

            @Override
            public boolean shouldCopyObjectReference(Object sourceObject, Stack<String> path) {
                // A fresh set per call combines any subclass additions with the static list, so
                // the shared static set is never modified.
                Set<Class> copyByRefClasses = new HashSet<>(TabularWorkflowDaoImpl.this.getCopyByRefClasses());
                copyByRefClasses.addAll(CLONE_WORKFLOW_COPY_REFERENCE_CLASSES);
                // private finders, private filters and their parameters are copied by value
                if (Finder.class.equals(sourceObject.getClass())) {
                    Finder finder = (Finder) sourceObject;
                    return !finder.isPrivateFinder() && !path.empty();
                }
                // An empty path marks the clone's root, so the root workflow is always copied by
                // value, while workflows reached deeper, such as a command's child workflow, stay
                // shared.
                if (TabularWorkflow.class.equals(sourceObject.getClass())) {
                    return !path.empty();
                }
                if (Filter.class.equals(sourceObject.getClass())) {
                    Filter filter = (Filter) sourceObject;
                    return !filter.isPrivateFilter() && !path.empty();
                }
                // Parameters of private filters, gathered before cloning, are copied along with
                // their filters; parameters of shared filters stay shared.
                if (Parameter.class.equals(sourceObject.getClass())) {
                    Parameter parameter = (Parameter) sourceObject;
                    return !filterParametersToCloneByValue.contains(parameter) && !path.empty();
                }
                // The test uses the exact runtime class, so a subclass of a listed class is copied
                // by value. The root is never shared.
                return copyByRefClasses.contains(sourceObject.getClass()) && !path.empty();
            }
        });
        clone.setName(getNextAvailableName(workflow.getName()));
        clone.setCertification(Certification.NONE);
        clone.setReadyForProduction(false);
        // Only the clone's private finders lose their certification; shared finders are the same
        // objects the source uses and keep theirs.
        for (ResourceSelector resourceSelector : getAllWorkflowResourceSelectors(clone)) {
            if (resourceSelector.getFinder() != null && resourceSelector.getFinder().isPrivateFinder()) {
                resourceSelector.getFinder().setCertification(Certification.NONE);
            }
        }
        return clone;
    }

    /**
     * Collects the parameters of every private filter reachable from any selector's finder,
     * private or shared. The clone resolver copies exactly these Parameter objects by value.
     */
    private Set<Parameter> getFilterParametersToBeClonedByValue(TabularWorkflow workflow) {
        Set<Parameter> parametersToCloneByValue = new HashSet<>();
        for (ResourceSelector resourceSelector : getAllWorkflowResourceSelectors(workflow)) {
            Finder finder = resourceSelector.getFinder();
            if (finder != null) {
                for (Filter filter : finder.getFilters()) {
                    if (filter.isPrivateFilter()) {
                        parametersToCloneByValue.addAll(filter.getParameters());
                    }
                }
            }
        }
        return parametersToCloneByValue;
    }

    /**
     * Loads every non-deleted workflow and, for each one, refreshes its selectors, applies
     * policies and then touches the three lazy collections those updates do not reach.
     */
    @Override
    public List<TabularWorkflow> getAll() {
        List<TabularWorkflow> workflows = getAllWithoutDeleted();
        for (TabularWorkflow workflow : workflows) {
            updateUtils.updateResourceSelectors(workflow, getAllWorkflowResourceSelectors(workflow));
            updateUtils.applyPoliciesToWorkflow(workflow);
            // lazy loading of the collections that the updates above do not go through
            workflow.getUserInputGroups().size();
            workflow.getReturnParameters().size();
            workflow.getWorkflowConstants().size();
        }
        return workflows;
    }

    /**
     * Returns the raw named-query result: no selector refresh, no policy application and no forced
     * loading of lazy collections.
     */
    @Override
    public List<TabularWorkflow> getAllDontApplyPolicy() {
        return getAllWithoutDeleted();
    }

    @Override
    public List<WorkflowHeader> getAllWorkflowHeaders() {
        Query query = entityManager.createNamedQuery("QUERY_ALL_QUERY_ALL_WORKFLOW_HEADERS");
        return HibernateUtils.<WorkflowHeader>getResultListAndCast(query);
    }

    private List<TabularWorkflow> getAllWithoutDeleted() {
        Query query = entityManager.createNamedQuery("QUERY_GET_ALL");
        return HibernateUtils.<TabularWorkflow>getResultListAndCast(query);
    }

    /**
     * Returns null rather than throwing when the header id is unknown, unlike getById.
     */
    @Override
    public WorkflowHeader getWorkflowHeaderById(int workflowHeaderId) {
        Query query = entityManager.createNamedQuery("QUERY_WORKFLOW_HEADER_BY_ID");
        query.setParameter("workflowHeaderId", workflowHeaderId);
        List<WorkflowHeader> resultList = HibernateUtils.<WorkflowHeader>getResultListAndCast(query);
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    @Override
    public List<TabularWorkflow> getWorkflowDocumentationInfos() {
        Query query = entityManager.createNamedQuery("QUERY_WORKFLOW_DOCUMENTATION_INFOS");
        return HibernateUtils.<TabularWorkflow>getResultListAndCast(query);
    }

    public SessionContext getSessionContext() {
        return ctx;
    }

    /**
     * Merges names from five places a finder can be used: find chart nodes, row loops, command
     * mapped objects, incremental naming policies and define-object property values. Unlike the
     * filter lookup, this one also counts shared finders.
     */
    @Override
    public Set<String> getWorkflowNamesUsingFinder(int finderId) {
        Set<String> resultList = new HashSet<>();
        // searching finder in associated find chains
        Query query = entityManager.createNativeQuery("SELECT wf.name FROM wfa.finder as finder, "
                + "wfa.find_chart_node AS node, " + "wfa.find_chart AS fc, "
                + "wfa.workflow AS wf "
                + "WHERE finder.id = node.finder_id "
                + "AND fc.workflow_id = wf.id "
                + "AND fc.id = node.find_chart_id " + "AND finder.id = :finderId");
        query.setParameter("finderId", finderId);

        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));
        // searching finder in loop finder.
        query = entityManager.createNativeQuery("SELECT wf.name FROM wfa.workflow AS wf "
                + "JOIN wfa.workflow_row AS row " + "ON row.workflow_id = wf.id "
                + "JOIN wfa.workflow_row_loop_info AS rli " + "ON rli.workflow_row_id = row.id "
                + "JOIN wfa.workflow_resource_selector AS wrs "
                + "ON wrs.id = rli.workflow_resource_selector_id "
                + "JOIN wfa.finder AS finder " + "ON finder.id = wrs.finder_id "
                + "WHERE finder.id = :finderId");
        query.setParameter("finderId", finderId);
        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));

        // searching finder in conditional find command.
        query = entityManager.createNativeQuery("SELECT wf.name FROM wfa.workflow AS wf "
                + "JOIN wfa.workflow_row AS row " + "ON row.workflow_id = wf.id "
                + "JOIN wfa.workflow_command_details AS wcd " + "ON wcd.workflow_row_id = row.id "
                + "JOIN wfa.workflow_command_mapped_object AS wcmo "
                + "ON wcmo.workflow_command_details_id = wcd.id "
                + "JOIN wfa.workflow_resource_selector AS wrs "
                + "ON wrs.id = wcmo.workflow_resource_selector_id "
                + "JOIN wfa.finder AS finder " + "ON finder.id = wrs.finder_id "
                + "WHERE finder.id = :finderId");
        query.setParameter("finderId", finderId);

        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));

        // searching finder in conditional find command criteria property value.
        query = entityManager.createNativeQuery("SELECT wf.name FROM wfa.workflow AS wf "
                + "JOIN wfa.workflow_row AS row " + "ON row.workflow_id = wf.id "
                + "JOIN wfa.workflow_command_details AS wcd " + "ON wcd.workflow_row_id = row.id "
                + "JOIN wfa.workflow_command_mapped_object AS wcmo "
                + "ON wcmo.workflow_command_details_id = wcd.id "
                + "JOIN wfa.workflow_define_object AS wdo "
                + "ON wcmo.workflow_define_object_id = wdo.id "
                + "JOIN wfa.workflow_define_object_property_value AS wdopv "
                + "ON wdopv.workflow_define_object_id = wdo.id "
                + "JOIN wfa.workflow_incremental_naming_policy AS winp "
                + "ON wdopv.workflow_incremental_naming_policy_id = winp.id "
                + "JOIN wfa.workflow_resource_selector AS wrs "
                + "ON wrs.id = winp.workflow_resource_selector_id "
                + "JOIN wfa.finder AS finder " + "ON finder.id = wrs.finder_id "
                + "WHERE finder.id = :finderId");
        query.setParameter("finderId", finderId);
        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));

        // searching finder in conditional find command create property value.
        query = entityManager.createNativeQuery("SELECT wf.name FROM wfa.workflow AS wf "
                + "JOIN wfa.workflow_row AS row " + "ON row.workflow_id = wf.id "
                + "JOIN wfa.workflow_command_details AS wcd " + "ON wcd.workflow_row_id = row.id "
                + "JOIN wfa.workflow_command_mapped_object AS wcmo "
                + "ON wcmo.workflow_command_details_id = wcd.id "
                + "JOIN wfa.workflow_define_object AS wdo "
                + "ON wcmo.workflow_define_object_id = wdo.id "
                + "JOIN wfa.workflow_define_object_property_value AS wdopv "
                + "ON wdopv.workflow_define_object_id = wdo.id "
                + "JOIN wfa.workflow_resource_selector AS wrs "
                + "ON wrs.id = wdopv.workflow_resource_selector_id "
                + "JOIN wfa.finder AS finder " + "ON finder.id = wrs.finder_id "
                + "WHERE finder.id = :finderId");
        query.setParameter("finderId", finderId);
        resultList.addAll(HibernateUtils.<String>getResultListAndCast(query));

        return resultList;
    }

    @Override
    public Set<String> getWorkflowNamesUsingCommand(int commandId) {
        Query query = entityManager.createNativeQuery("SELECT wf.name FROM wfa.workflow_command AS wc, "
                + "wfa.command_definition AS cd, " + "wfa.workflow AS wf "
                + "WHERE wc.command_definition_id = cd.id "
                + "AND wc.workflow_id = wf.id "
                + "AND cd.id = :commandId");
        query.setParameter("commandId", commandId);
        // The set collapses names of workflows that use the command in several positions.
        return new HashSet<String>(HibernateUtils.<String>getResultListAndCast(query));
    }

    /**
     * After the base validation, iterator names must be unique across the rows that have loop
     * info; HashSet.add returning false detects a repeat and a WfaException names it. Two loops
     * without an iterator name also count as a repeat, because the set holds a single null. User
     * input cycles are rejected afterwards.
     */
    @Override
    public void validate(TabularWorkflow tabularWorkflow) {
        super.validate(tabularWorkflow);
        // check for uniqueness of iterator names
        Set<String> names = new HashSet<>();
        for (Row row : tabularWorkflow.getRows()) {
            if (row.getRowLoopInfo() != null && !names.add(row.getRowLoopInfo().getIteratorName())) {
                throw new WfaException("Iterator name: '" + row.getRowLoopInfo().getIteratorName()
                        + "' is not unique");
            }
        }
        checkForCyclicUserInputs(tabularWorkflow.getAllUserInputs());
    }

    /**
     * Soft delete. Private finders and their private filters are removed through their DAOs, while
     * the workflow row stays with deleted set to the current time in milliseconds, a new UUID and
     * emptied child collections. The workflow is also unlinked from its categories. Because
     * deleted is then non-zero, lookups that filter on deleted = 0 no longer see it.
     */
    public void removeById(int id) {
        TabularWorkflow workflow = getById(id);
        if (logger.isDebugEnabled()) {
            logger.debug("Removing workflow: " + workflow);
        }

        for (Finder finder : getAllPrivateFinders(workflow)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Removing private finder: " + finder);
            }
            finderDao.removeById(finder.getId());
            // The filters are read from the finder object already in memory, after the finder
            // itself was removed.
            for (Filter filter : finder.getFilters()) {
                if (filter.isPrivateFilter()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing private filter: " + filter);
                    }
                    filterDao.removeById(filter.getId());
                }
            }
        }
        workflow.setDeleted(System.currentTimeMillis());
        workflow.setUuid(UUID.randomUUID().toString()); // assign a new unique uuid to the deleted workflow
        workflow.getRows().clear();
        workflow.getFindCharts().clear();
        workflow.getCommands().clear();
        workflow.getReturnParameters().clear();
        workflow.getWorkflowConstants().clear();
        workflow.getUserInputGroups().clear();

        // now remove the workflows from their categories
        List<Category> categories = categoryDao.getCategoriesByWorkflowId(id);
        // Each category that lists the workflow drops its header by id.
        for (Category category : categories) {
            category.removeWorkflowHeader(id);
        }
    }

    /**
     * Returns private finders in selector order; a finder referenced by several selectors appears
     * once per selector.
     */
    @Override
    public List<Finder> getAllPrivateFinders(TabularWorkflow tabularWorkflow) {
        List<Finder> privateFinderList = new ArrayList<>();
        for (ResourceSelector resourceSelector : getAllWorkflowResourceSelectors(tabularWorkflow)) {
            if (resourceSelector.getFinder() != null && resourceSelector.getFinder().isPrivateFinder()) {
                privateFinderList.add(resourceSelector.getFinder());
            }
        }
        return privateFinderList;
    }

    /**
     * Soft-deletes every non-deleted workflow one at a time; getAll refreshes selectors and
     * applies policies to each before it is removed.
     */
    public void removeAll() {
        for (TabularWorkflow workflow : getAll()) {
            removeById(workflow.getId());
        }
    }

    public List<String> getAllNames() {
        Query namedQuery = entityManager.createNamedQuery("QUERY_GET_ALL_NAMES");
        return HibernateUtils.<String>getResultListAndCast(namedQuery);
    }

    /**
     * Visits the workflow and, through the owning DAOs, everything it depends on: find chart
     * dictionary entries, policies and finders; row loop finders; define-object policies and
     * SEARCH_OR_DEFINE dictionary entries; selector finders or their filters; command definitions
     * and child workflows; called functions; and dictionary entries of user inputs. The same
     * dependency may be visited more than once.
     */
    @Override
    public void traverseAndVisit(int id, BaseEntityVisitor visitor) {
        super.traverseAndVisit(id, visitor);
        TabularWorkflow workflow = getById(id);

        // find charts
        for (FindChart findChart : workflow.getFindCharts()) {
            for (FindChartNode findChartNode : findChart.getNodes()) {
                if (findChartNode instanceof DefineNode) {
                    DefineNode defineNode = (DefineNode) findChartNode;
                    if (defineNode.getDictionaryEntry() != null) {
                        dictionaryDao.traverseAndVisit(defineNode.getDictionaryEntry().getId(), visitor);
                    }
                    if (defineNode.getPolicy() != null) {
                        policyDao.traverseAndVisit(defineNode.getPolicy().getId(), visitor);
                    }
                } else if (findChartNode instanceof FinderNode) {
                    FinderNode finderNode = (FinderNode) findChartNode;
                    finderDao.traverseAndVisit(finderNode.getFinder().getId(), visitor);
                }
            }
        }

        // rows
        for (Row row : workflow.getRows()) {
            // loop info of row
            if (row.getRowLoopInfo() != null && row.getRowLoopInfo().getResourceSelector() != null
                    && row.getRowLoopInfo().getResourceSelector().getFinder() != null) {
                finderDao.traverseAndVisit(row.getRowLoopInfo().getResourceSelector().getFinder().getId(), visitor);
            }
            // commands
            for (CommandDetails commandDetails : row.getCommandDetailsList()) {
                if (commandDetails == null) {
                    continue;
                }
                for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
                    // policy of define object
                    if (commandMappedObject.getDefineObject() != null
                            && commandMappedObject.getDefineObject().getPolicy() != null) {
                        policyDao.traverseAndVisit(commandMappedObject.getDefineObject().getPolicy().getId(),
                                visitor);
                    }
                    // for SEARCH_OR_DEFINE also get to the dictionary entry
                    if (commandDetails.getWorkflowCommand().getCommandDefinition().getType()
                            == CommandType.SEARCH_OR_DEFINE) {
                        dictionaryDao.traverseAndVisit(commandMappedObject.getDictionaryEntry().getId(), visitor);
                    }
                }
            }
        }

        // resources
        for (ResourceSelector resourceSelector : getAllWorkflowResourceSelectors(workflow)) {
            Finder finder = resourceSelector.getFinder();
            if (finder != null) {
                // A private finder is not visited itself; its filters are visited one by one
                // instead, while a shared finder is visited whole.
                if (finder.isPrivateFinder()) {
                    for (Filter filter : finder.getFilters()) {
                        filterDao.traverseAndVisit(filter.getId(), visitor);
                    }
                } else {
                    finderDao.traverseAndVisit(finder.getId(), visitor);
                }
            }
            // get dictionary entry of resource
            dictionaryDao.traverseAndVisit(resourceSelector.getDictionaryEntry().getId(), visitor);
        }

        // commands
        for (WorkflowCommand workflowCommand : workflow.getCommands()) {
            // Every command's definition is visited whatever its type.
            commandDao.traverseAndVisit(workflowCommand.getCommandDefinition().getId(), visitor);
            // Child workflows go through this same method, so the visit descends through every
            // level of nesting.
            if (workflowCommand.getCommandDefinition().getType() == CommandType.CHILD_WORKFLOW_EXECUTION) {
                traverseAndVisit(workflowCommand.getChildWorkflow().getId(), visitor);
            }
        }

        // functions
        for (FunctionDefinition functionDefinition : getAllWorkflowFunctions(workflow)) {
            functionsDao.traverseAndVisit(functionDefinition.getId(), visitor);
        }

        // user inputs
        for (UserInput userInput : workflow.getAllUserInputs()) {
            if (userInput.getType() == UserInputType.Type.DICTIONARY_ENTRY) {
                DictionaryEntryUserInputType dictionaryEntryUserInputType
                        = (DictionaryEntryUserInputType) userInput.getUserInputType();
                dictionaryDao.traverseAndVisit(dictionaryEntryUserInputType.getDictionaryEntry().getId(), visitor);
            }
        }
    }

    /**
     * Evicts the instance from the Hibernate session behind the entity manager; later changes to
     * it are not tracked or flushed by that session.
     */
    @Override
    public void detachWorkflow(TabularWorkflow workflow) {
        Session hSession = (Session) this.entityManager.getDelegate();
        hSession.evict(workflow);
    }

    /**
     * Deletes every private finder that no resource selector references, found through a LEFT JOIN
     * whose selector side is NULL; each deletion goes through finderDao.removeById.
     */
    @Override
    public void removeOrphanPrivateFinders() {
        // flush pending changes so that the LEFT JOIN lookup below sees the current state
        finderDao.flushChanges();
        entityManager.flush();

        Query nativeQuery = entityManager
                .createNativeQuery("SELECT f.id "
                        + "FROM wfa.finder AS f "
                        + "LEFT JOIN wfa.workflow_resource_selector AS rs "
                        + "ON rs.finder_id = f.id "
                        + "WHERE f.private_finder = TRUE "
                        + "AND rs.id IS NULL;");
        List<Integer> orphanFinderIds = HibernateUtils.<Integer>getResultListAndCast(nativeQuery);
        for (Integer orphanFinderId : orphanFinderIds) {
            finderDao.removeById(orphanFinderId);
        }
    }

    /**
     * Same pattern for filters: a private filter that no finder links through finder_filter is
     * deleted through filterDao.
     */
    private void removeOrphanPrivateFilters() {
        // flush pending changes so that the LEFT JOIN lookup below sees the current state
        filterDao.flushChanges();
        entityManager.flush();

        Query nativeQuery = entityManager
                .createNativeQuery("SELECT filter.id "
                        + "FROM wfa.filter AS filter "
                        + "LEFT JOIN wfa.finder_filter AS finder_filter "
                        + "ON finder_filter.filter_id = filter.id "
                        + "WHERE filter.private_filter = TRUE "
                        + "AND finder_filter.finder_id IS NULL;");
        List<Integer> orphanFiltererIds = HibernateUtils.<Integer>getResultListAndCast(nativeQuery);
        for (Integer orphanFilterId : orphanFiltererIds) {
            filterDao.removeById(orphanFilterId);
        }
    }

    protected String getSchemeNamePath() {
        return "schemeNames";
    }


    /**
     * JPQL prefix search among non-deleted workflows. The argument is pasted into the LIKE literal
     * followed by %, so for example Copy matches Copy, Copy 1 and Copy of x. Any escaping has to
     * be done before the call.
     */
    protected Query getNextAvailableNameQuery(String escapedName) {
        return entityManager.createQuery(
                "SELECT w.name FROM TabularWorkflow AS w WHERE w.name LIKE '" + escapedName + "%' AND w.deleted" +
                        " = 0");
    }

    /**
     * Names the soft-delete property that removeById sets.
     */
    protected String getRestrictedField() {
        return "deleted";
    }

    //Returns true if every command in the workflow and in its child workflows has at least one command
    //implementation which can be run on the current platform.
    @Override
    public boolean hasCompatibleImplementation(Integer workflowId) {
        // Reads the ids of direct child workflows from this workflow's command rows. The workflow
        // itself and each child are then checked with the count query, stopping at the first
        // incompatible child; children of children are not read here.
        Query query = entityManager.createNativeQuery("SELECT child_workflow_id FROM wfa.workflow_command  WHERE " +
                "workflow_id = :workflowId  AND child_workflow_id IS NOT NULL");
        query.setParameter("workflowId", workflowId);

        List<Integer> workflowIds = HibernateUtils.<Integer>getResultListAndCast(query);
        boolean parentWorkflow = checkCompatibility(workflowId);
        boolean childWorkflow = true;
        for (Integer id : workflowIds) {
            if (!checkCompatibility(id)) {
                childWorkflow = false;
                break;
            }
        }
        return parentWorkflow && childWorkflow;

    }

    //Check for compatibility of  single workflow
    private boolean checkCompatibility(Integer workflowId) {
        List<ScriptLanguage> supportedLanguages = new LinkedList<>();
        List<String> parameterList = new LinkedList<>();
        String replaceableQuery;
        supportedLanguages.addAll(PlatformUtils.getLanguageListForCurrentPlatform());
        replaceableQuery = "";
        // Builds one OR term per supported language with numbered parameters. For two languages
        // the condition reads command_language = :cmdLanguage0 OR command_language =
        // :cmdLanguage1, and the matching values are bound in the same order below.
        for (int index = 0; index < supportedLanguages.size(); index++) {
            String commandLanguage = "wfa.command_implementation.command_language = :cmdLanguage";
            ScriptLanguage language = supportedLanguages.get(index);
            commandLanguage = commandLanguage + Integer.toString(index);
            if (index != supportedLanguages.size() - 1) {
                replaceableQuery = replaceableQuery + commandLanguage + " OR \n";
            } else {
                replaceableQuery = replaceableQuery + commandLanguage;
            }
            parameterList.add(ScriptLanguage.getStringFromScriptLanguage(language));
        }

        //@formatter:off
        replaceableQuery = ("SELECT (SELECT COUNT(*)\n"
                + "FROM wfa.workflow_command \n"
                + "WHERE wfa.workflow_command.workflow_id = :workflowId AND wfa.workflow_command.child_workflow_id IS "
                + " NULL)\n"
                + "-\n"
                + "(SELECT COUNT(DISTINCT workflow_command.position)\n"
                + "FROM wfa.workflow_command, wfa.command_implementation,wfa.command_definition, wfa.workflow\n"
                + "WHERE wfa.workflow_command.command_definition_id = wfa.command_implementation.command_definition_id \n"
                + "AND wfa.workflow.id = workflow_command.workflow_id \n"
                + "AND wfa.workflow_command.workflow_id = :workflowId \n"
                + "AND wfa.workflow_command.command_definition_id = wfa.command_definition.id\n"
                + "AND (EVALCONDITION)\n"
                + "AND wfa.command_definition.type <> 'CHILD_WORKFLOW_EXECUTION')")
                .replaceAll("EVALCONDITION", replaceableQuery);
        //@formatter:on

        Query query = entityManager.createNativeQuery(replaceableQuery);
        query.setParameter("workflowId", workflowId);
        for (int j = 0; j < parameterList.size(); j++) {
            query.setParameter("cmdLanguage" + Integer.toString(j), parameterList.get(j));
        }

        // The query subtracts the number of command positions that have an implementation in a
        // supported language (child workflow commands excluded) from the number of commands
        // without a child workflow; 0 means every such command can run. Example: 5 commands of
        // which 4 have a supported implementation give 1, so the result is false. The native count
        // difference arrives as a BigInteger.
        BigInteger compatibilityCheck = (BigInteger) HibernateUtils.getSingleResultAndCast(query);
        if (compatibilityCheck.intValue() == 0) {
            return true;
        }
        return false;
    }

    //checks for compatibility of workflow and all it's child workflows.
    @Override
    public boolean hasCompatibleImplementation(TabularWorkflow workflow) {
        // In-memory variant: asks commandDao about every command definition of the workflow and
        // then of each direct child workflow, returning false at the first command without a
        // compatible implementation.
        if (!checkCompatibility(workflow)) {
            return false;
        }
        for (WorkflowCommand workflowCommand : workflow.getCommands()) {
            if (workflowCommand.getChildWorkflow() != null) {
                if (!checkCompatibility(workflowCommand.getChildWorkflow())) {
                    return false;
                }
            }
        }
        return true;
    }

    //checks for compatibility of workflow and its commands.
    private boolean checkCompatibility(TabularWorkflow workflow) {
        for (WorkflowCommand workflowCommand : workflow.getCommands()) {
            if (!commandDao.hasCompatibleImplementation(workflowCommand.getCommandDefinition())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the comma-separated field, takes the first entry containing the fixed label and
     * returns its last whitespace-separated word, so an entry ending in 9.1 gives 9.1. An empty or
     * null field, or no matching entry, gives null.
     */
    @Override
    public String getMinONTAPVersionFromSoftwareVersionsField(TabularWorkflow workflow) {
        if (StringUtils.isEmpty(workflow.getMinSoftwareVersions())) {
            return null;
        }

        String[] softwareVersions = StringUtils.split(workflow.getMinSoftwareVersions(), ",");
        for (String softwareVersion : softwareVersions) {
            if (softwareVersion.contains("Clustered Data ONTAP")) {
                String[] terms = StringUtils.split(softwareVersion);
                return terms[terms.length - 1];
            }
        }

        return null;
    }

    /**
     * The workflow path loses its first character, expected to be a leading slash, while the job
     * path is split as given. Segment counts must be equal; segments the sorter recognises as user
     * inputs match anything, and all others must be equal. Example: job path a/x/c matches
     * workflow path /a/P/c when P is a user input segment, while a/x has 2 segments against 3 and
     * fails. A job path with a leading slash starts with an empty segment.
     */
    public static boolean isCustomUriPathAMatchToWorkflow(String customUriPathInJob, String customUriPathOfWorkflow) {
        String[] uriSegmentsOfJob = customUriPathInJob.split("/");
        String[] uriSegmentsOfWorkflow = customUriPathOfWorkflow.substring(1).split("/");

        if (uriSegmentsOfJob.length != uriSegmentsOfWorkflow.length) {
            return false;
        }

        for (int i = 0; i < uriSegmentsOfWorkflow.length; i++) {
            String uriPathSegment = uriSegmentsOfJob[i];
            String workflowPathSegment = uriSegmentsOfWorkflow[i];

            // check if it is a user input
            if (TabularWorkflowCustomUriPathSorter.isUserInput(workflowPathSegment)) {
                // it is a user input, no need to test further
            } else if (!uriPathSegment.equals(workflowPathSegment)) {
                // not a user input, so we match the exact path segments
                return false;
            }
        }

        return true;
    }

    /**
     * Loads non-deleted workflows with the given HTTP method and a custom path, keeps those whose
     * path matches, orders them most specific first by reversing the sorter's order and returns
     * the first one post-processed, or null when none match. Several matches are logged as a
     * warning, and the first one still wins.
     */
    @Override
    public TabularWorkflow getMatchingCustomUriPathWorkflow(CustomHttpMethodType customHttpMethodType,
            String customUriPathInJob) {
        // Get all non deleted workflows with the custom http method type and with a non null custom uri path
        Query query = entityManager.createNativeQuery(" SELECT wf.* "
                + " FROM wfa.workflow wf"
                + " WHERE wf.deleted = 0 "
                + " AND wf.custom_http_method_type = :customHttpMethodType "
                + " AND wf.custom_uri_path IS NOT NULL ", TabularWorkflow.class)
                .setParameter("customHttpMethodType", customHttpMethodType.name());

        List<TabularWorkflow> workflowsWithCustomUriPathsForType =
                HibernateUtils.<TabularWorkflow>getResultListAndCast(query);

        // Among the fetched workflows, only those that match the customUriPath of the job are retained.
        List<TabularWorkflow> matchedWorkflows = new ArrayList<>();
        // The anonymous predicate reads customUriPathInJob directly, which compiles because the
        // parameter is never reassigned.
        matchedWorkflows.addAll(CollectionUtils.select(
                workflowsWithCustomUriPathsForType, new Predicate() {
                    @Override
                    public boolean evaluate(Object o) {
                        return isCustomUriPathAMatchToWorkflow(customUriPathInJob,
                                ((TabularWorkflow) o).getCustomUriPath());
                    }
                }));

        // Sort the list
        Collections.sort(matchedWorkflows, new TabularWorkflowCustomUriPathSorter());
        // Ordering of workflows must be from the most specific to the least specific
        // that is why we need to reverse the sorted list
        Collections.reverse(matchedWorkflows);

        if (matchedWorkflows.isEmpty()) {
            return null;
        } else {
            if (matchedWorkflows.size() > 1) {
                logger.warn("More than one workflow matched the given customUriPath : " + customUriPathInJob
                        +" and custom HTTP method type: " + customHttpMethodType);
            }
            return postProcessGetSingleWorkflow(matchedWorkflows.get(0));
        }
    }
}
