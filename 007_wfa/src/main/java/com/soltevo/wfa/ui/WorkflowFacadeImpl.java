package com.soltevo.wfa.ui;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.VersionUpdateType;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.io.Zip;
import com.soltevo.wfa.common.persistence.EncryptedStringType;
import com.soltevo.wfa.common.validation.ReferencesValidator;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.job.WorkflowExecutionJobExecutor;
import com.soltevo.wfa.engine.job.WorkflowJobExecution;
import com.soltevo.wfa.engine.job.WorkflowPlanningJobExecutor;
import com.soltevo.wfa.engine.log.ExecutionLogFacade;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.settings.WorkflowDisplaySettings;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowCustomUriPathSorter;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.engine.workflow.table.WorkflowExecution;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Criterion;
import com.soltevo.wfa.finders.model.filter.CriterionGroup;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Operator;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.backend.ScheduleAssociationDao;
import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.DelayedJobSchedule;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobHistory;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.ui.convert.WorkflowConverter;
import com.soltevo.wfa.ui.domain.ImmediateParentInfo;
import com.soltevo.wfa.ui.domain.TestQueryResultsWithColumnsInfo;
import com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType;
import com.soltevo.wfa.ui.domain.workflow.UserInput;
import com.soltevo.wfa.ui.domain.workflow.Workflow;
import com.soltevo.wfa.ui.domain.workflow.WorkflowCommand;
import com.soltevo.wfa.ui.domain.workflow.monitoring.CommandExecutionArguments;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionDetails;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionResult;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionStatus;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowJobHistory;
import com.soltevo.wfa.ui.utils.XmlPrinter;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UsersDao;
import com.soltevo.wfa.utils.WorkflowStatusUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Stateless
@RolesAllowed("guest")
public class WorkflowFacadeImpl extends BaseEntityFacadeImpl<TabularWorkflow> implements ServerWorkflowFacade {

    public static final Logger logger = Logger.getLogger(WorkflowFacadeImpl.class);

    @EJB
    UsersDao usersDao;

    @EJB
    private CategoryDao categoryDao;

    @EJB
    private TabularWorkflowDao workflowDao;

    @EJB
    private CommandDao commandDao;

    @EJB
    private WorkflowPlanningJobExecutor workflowPlanningJobExecutor;

    @EJB
    private WorkflowExecutionJobExecutor workflowExecutionJobExecutor;

    @EJB
    private WorkflowMonitoringDao workflowMonitoringDao;

    @EJB
    private JobsDao jobsDao;

    @EJB
    private ExecutionLogFacade executionLogFacade;

    @EJB
    private DARFacade darFacade;

    @EJB
    private TesterFacade testerFacade;

    @EJB
    private ScheduleAssociationDao scheduleAssociationDao;

    @Resource(mappedName = "java:/restricted-ds")
    private DataSource restrictedDataSource;


    public void setWorkflowDao(TabularWorkflowDao workflowDao) {
        this.workflowDao = workflowDao;
    }

    public void setCategoryDao(CategoryDao categoryDao) {
        this.categoryDao = categoryDao;
    }

    /**
     * Removes workflows, if unused
     *
     * @param workflowIds the ids of the workflows to remove
     * @throws com.soltevo.wfa.common.WfaException
     *          if a workflow is used
     */
    @Override
    @RolesAllowed("architect")
    public void removeWorkflows(int[] workflowIds, boolean fromPackDeletion) {
        if (!fromPackDeletion) {
            super.removeEntitiesPreCheck(workflowIds);
        }

        List<TabularWorkflow> workflowsToDeleteInOrder = sortWorkflowsInDeletionOrder(workflowIds);

        for (TabularWorkflow workflow : workflowsToDeleteInOrder) {
            int workflowId = workflow.getId();
            TabularWorkflow tabularWorkflow = workflowDao.getById(workflowId);
            ReferencesValidator.validateReferences(tabularWorkflow, getReferencingEntitiesByClass(tabularWorkflow));

            if (!scheduleAssociationDao.getAllScheduleAssociationsByWorkflowId(workflowId).isEmpty()) {
                throw new WfaException("Unable to delete the \u2018" + workflow.getName() + "' workflow because it is associated with recurring schedules. Delete the associated recurring schedules before deleting the workflow.");
            }


            workflowDao.removeById(workflowId);
        }

        // Delete help content, if any for all the workflows.
        for (TabularWorkflow workflow : workflowsToDeleteInOrder) {
            deleteHelpContent(workflow.getUuid());
        }
    }

    @Override
    @RolesAllowed("architect")
    public void removeWorkflows(int[] workflowIds) {
        removeWorkflows(workflowIds, false);
    }

    @Override
    public void unlockEntity(int entityId) {
        super.unlockEntity(entityId);

        // The private finders and filters the workflow in question makes use must now also be unlocked
        TabularWorkflow workflow = workflowDao.getById(entityId);

        for (BaseEntity privateEntity : getAllPrivateObjects(workflow)) {
            if (privateEntity.getCertification() == Certification.NONE)
                continue;
            // Call the appropriate facade to do the unlocking.

            ServerBaseEntityFacade baseEntityFacade = darFacade.getEntitySpecificFacade(privateEntity);
            if (baseEntityFacade != null) {
                baseEntityFacade.unlockEntity(privateEntity.getId());
            }

        }
    }


    /**
     * Returns all private objects used by this workflow
     *
     * @param workflow the workflow to process
     * @return the private objects used by this workflow
     */
    private Set<BaseEntity> getAllPrivateObjects(TabularWorkflow workflow) {
        Set<BaseEntity> privateEntities = new HashSet<BaseEntity>();
        for (ResourceSelector resourceSelector : workflowDao.getAllWorkflowResourceSelectors(workflow)) {

            Finder finder = resourceSelector.getFinder();

            // ignore resource selectors that don't have a finder
            if (finder == null) continue;

            // If it's private add it to the set
            if (finder.isPrivateFinder()) {
                // and add all private filters used by this finder
                privateEntities.add(finder);
                for (Filter filter : finder.getFilters()) {
                    if (filter.isPrivateFilter())
                        privateEntities.add(filter);
                }
            }
        }
        return privateEntities;
    }


    /**
     * Gets all workflow headers
     *
     * @return the workflow headers
     */
    @Override
    public Document getAllWorkflowHeadersXML() {
        return new WorkflowXmlPrinter(categoryDao, workflowDao).toXml(workflowDao.getAllWorkflowHeaders());
    }

    @Override
    public List<Workflow> getAllWorkflows() {
        List<TabularWorkflow> tabularWorkflows = getAllEntities();
        return convertTabularWorkflows(tabularWorkflows);
    }

    @Override
    public List<WorkflowHeader> getAllRelevantChildWorkflowHeadersForAWorkflow(Workflow workflow) {
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        TabularWorkflow tabularWorkflow = workflowConverter.toEntity(workflow);

        if (tabularWorkflow.getId() != 0) {
            // If a workflow is already included in another workflow, it is not possible to include
            // another workflow into that one.
            List<TabularWorkflow> parents = workflowDao.getParentsOfChildWorkflow(tabularWorkflow.getId());
            if (!parents.isEmpty()) {
                return new ArrayList<WorkflowHeader>();
            }
        }

        // Exclude the workflow itself from the candidate child workflows.
        List<WorkflowHeader> childWorkflowHeaders = workflowDao.getAllChildWorkflowHeaders();
        WorkflowHeader workflowHeader = new WorkflowHeader();
        workflowHeader.setName(tabularWorkflow.getName());
        childWorkflowHeaders.remove(workflowHeader);
        return childWorkflowHeaders;
    }

    @Override
    public HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(TabularWorkflow workflow) {
        HashMap<String, List<BaseEntity>> referencingEntitiesMap = new HashMap<String, List<BaseEntity>>();
        List<BaseEntity> tabularWorkflows = new ArrayList<BaseEntity>(workflowDao.getParentsOfChildWorkflow(workflow.getId()));
        if (!tabularWorkflows.isEmpty()) {
            referencingEntitiesMap.put(TabularWorkflow.class.getSimpleName(), tabularWorkflows);
        }
        return referencingEntitiesMap;
    }

    @Override
    public Document getAllWorkflowExecutions(int resultLimit) {
        User currentUser = usersDao.getCurrentUser();
        return new WorkflowExecutionXmlPrinter().toXml(currentUser.isOperator() || currentUser.isApprover() ? categoryDao.getWorkflowExecutionsDataByCategory(resultLimit)
                : workflowDao.getWorkflowExecutionsData(resultLimit));
    }

    @Override
    public Document getWorkflowExecutions(Date fromDate, Date toDate, int resultLimit) {
        User currentUser = usersDao.getCurrentUser();
        return new WorkflowExecutionXmlPrinter().toXml(currentUser.isOperator() || currentUser.isApprover() ? categoryDao.getWorkflowExecutionsDataByCategory(fromDate, toDate, resultLimit)
                : workflowDao.getWorkflowExecutionsData(fromDate, toDate, resultLimit));
    }

    @Override
    public Workflow cloneWorkflow(int id) {
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);

        // Use the clone method of the workflow dao for cloning.
        TabularWorkflow tabularWorkflow = workflowDao.clone(id);
        Workflow workflow = workflowConverter.fromEntity(tabularWorkflow);
        workflow = fillInMissingDefineNodeAttributes(workflow);
        updateWorkflowCompatibility(workflow);

        TabularWorkflow sourceTabularWorkflow = workflowDao.getByIdDoNotPostProcess(id);
        workflow.setHelpContentAvailable(sourceTabularWorkflow.hasHelpContent());
        workflow.setCloneSourceWorkflowUuid(sourceTabularWorkflow.getUuid());
        return workflow;
    }

    /**
     * Exports the specified workflow as an DAR
     *
     * @param workflowId the id of the workflow to export
     * @return the DAR prepared for download
     */
    @Override
    public String exportWorkflow(int workflowId) {
        TabularWorkflow workflow = workflowDao.getById(workflowId);
        return darFacade.createDarForDownload(Arrays.asList(workflow), null);
    }


    private void updateWorkflowCompatibility(Workflow workflow) {
        for (WorkflowCommand workflowCommand : workflow.getWorkflowCommands()) {
            if (workflowCommand.getChildWorkflow() == null) {
                workflowCommand.setCompatible(commandDao.hasCompatibleImplementation(workflowCommand.getCommandDefinition()));
            } else {
                workflowCommand.setCompatible(workflowDao.hasCompatibleImplementation(workflowCommand.getChildWorkflow().getId()));
            }
        }
    }

    @Override
    public Workflow getWorkflow(int id) {
        Workflow workflow = convertTabularWorkflow(workflowDao.getById(id));
        updateWorkflowCompatibility(workflow);
        return workflow;
    }

    @Override
    public Workflow getWorkflowByUuid(String workflowUuid) {
        TabularWorkflow tabularWorkflow = workflowDao.getByUuid(workflowUuid);
        if (tabularWorkflow == null) {
            throw new WfaException("Workflow by UUID '" + workflowUuid + "' does not exist.");
        }
        return convertTabularWorkflow(tabularWorkflow);
    }

    /**
     * Adds, with empty values, the define node properties that are present on the dictionary entry
     * but missing on the define node.
     *
     * @param workflow the workflow to fill in attributes to
     * @return the workflow with attributes present on the Dictionary objects
     */
    private Workflow fillInMissingDefineNodeAttributes(Workflow workflow) {

        // go through finder charts
        for (FindChart findChart : workflow.getFindCharts()) {
            // go through nodes
            for (FindChartNode findChartNode : findChart.getNodes()) {
                // look for define nodes
                if (findChartNode instanceof DefineNode) {
                    DefineNode defineNode = (DefineNode) findChartNode;
                    DictionaryEntry dictionaryEntry = defineNode.getDictionaryEntry();
                    // add missing properties
                    for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntry.getDictionaryEntryProperties()) {
                        DefineNodeProperty defineNodeProperty = defineNode.getDefineNodePropertyByName(dictionaryEntryProperty.getName());
                        if (defineNodeProperty == null) {
                            defineNode.getDefineNodeProperties().add(new DefineNodeProperty(dictionaryEntryProperty, ""));
                        }
                    }
                }
            }
        }
        return workflow;
    }

    @Override
    public WorkflowHeader getWorkflowHeader(int id) {
        return workflowDao.getWorkflowHeaderById(id);
    }

    @Override
    public boolean canWorkflowBeMarkedNonReadyForProduction(Workflow childWorkflow) {
        if (childWorkflow.getId() == 0) {
            return true;
        }
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        TabularWorkflow tabularWorkflow = workflowConverter.toEntity(childWorkflow);
        List<TabularWorkflow> parentWorkflows = workflowDao.getParentsOfChildWorkflow(tabularWorkflow.getId());

        return CollectionUtils.isEmpty(parentWorkflows) || !CollectionUtils.exists(parentWorkflows, new Predicate() {

            public boolean evaluate(Object input) {
                return ((TabularWorkflow) input).isReadyForProduction();
            }
        });
    }

    @Override
    @RolesAllowed("architect")
    public int saveWorkflow(Workflow workflow) {
        return saveWorkflow(workflow, false, null);
    }

    @Override
    @RolesAllowed("architect")
    public int saveWorkflow(Workflow workflow, byte[] helpContentBytes) {
        return saveWorkflow(workflow, true, helpContentBytes);
    }

    private int saveWorkflow(Workflow workflow, boolean updateHelpContent, byte[] helpContentBytes) {
        filterOutEmptyDefineNodeValues(workflow);
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        TabularWorkflow tabularWorkflow = workflowConverter.toEntity(workflow);

        VersionUpdateType versionUpdateType = getVersionUpdateTypeAndLog(tabularWorkflow);

        validateWorkflowConfiguration(tabularWorkflow);

        int workflowId = workflowDao.save(tabularWorkflow);

        updateVersionsOfImmediateParents(versionUpdateType, tabularWorkflow);

        if (updateHelpContent || workflow.getCloneSourceWorkflowUuid() != null) {
            TabularWorkflow tabularWorkflowFromDb = workflowDao.getByIdDoNotPostProcess(workflowId);
            if (updateHelpContent) {
                processHelpContent(tabularWorkflowFromDb, helpContentBytes);
            } else if (null != workflow.getCloneSourceWorkflowUuid()) {
                TabularWorkflow sourceTabularWorkflow = workflowDao.getByUuid(workflow.getCloneSourceWorkflowUuid());
                copyHelpContent(sourceTabularWorkflow, tabularWorkflowFromDb);
            }
        }

        return workflowId;
    }

    @Override
    public int saveWorkflowAs(Workflow workflow, String newName) {
        return saveWorkflowAs(workflow, newName, false, null);
    }

    @Override
    public int saveWorkflowAs(Workflow workflow, String newName, byte[] helpContentBytes) {
        return saveWorkflowAs(workflow, newName, true, helpContentBytes);
    }

    private int saveWorkflowAs(Workflow workflow, String newName, boolean updateHelpContent, byte[] helpContentBytes) {
        filterOutEmptyDefineNodeValues(workflow);
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);

        TabularWorkflow tabularWorkflow = workflowConverter.toEntity(workflow);
        validateWorkflowConfiguration(tabularWorkflow);
        int workflowId = workflowDao.saveAs(tabularWorkflow, newName);
        TabularWorkflow newTabularWorkflowFromDb = workflowDao.getByIdDoNotPostProcess(workflowId);

        if (updateHelpContent) {
            // Set the new help content.
            processHelpContent(newTabularWorkflowFromDb, helpContentBytes);
        } else if (null != workflow.getCloneSourceWorkflowUuid()) {
            // Take the help content of the source workflow from which the clone was made.
            TabularWorkflow sourceTabularWorkflow = workflowDao.getByUuid(workflow.getCloneSourceWorkflowUuid());
            copyHelpContent(sourceTabularWorkflow, newTabularWorkflowFromDb);
        } else {
            // Simply 'Save As', so let's copy the existing help content.
            copyHelpContent(tabularWorkflow, newTabularWorkflowFromDb);
        }

        return workflowId;
    }

    @Override
    protected BaseEntityDao<TabularWorkflow> getDao() {
        return workflowDao;
    }

    @Override
    protected XmlPrinter<TabularWorkflow> getXmlPrinter() {
        throw new UnsupportedOperationException("Workflow is not supported since the workflow header issue");
    }

    /**
     * Prints workflow headers as XML rows
     */
    private static class WorkflowXmlPrinter extends XmlPrinter<WorkflowHeader> {

        private CategoryDao categoryDao;
        private TabularWorkflowDao workflowDao;

        WorkflowXmlPrinter(CategoryDao categoryDao, TabularWorkflowDao workflowDao) {
            this.categoryDao = categoryDao;
            this.workflowDao = workflowDao;
        }

        @Override
        protected void addAttributes(Element row, WorkflowHeader workflow) {
            String categoriesString = com.soltevo.wfa.common.StringUtils.getTrimmedStringList(categoryDao.getCategoryNamesByWorkflowId(workflow.getId()), 5);

            row.setAttribute("id", String.valueOf(workflow.getId()));
            row.setAttribute("name", workflow.getName());
            row.setAttribute("desc", workflow.getDescription());
            row.setAttribute("scheme", workflow.getSchemeNames());
            row.setAttribute("readyForProduction", String.valueOf(workflow.isReadyForProduction()));
            row.setAttribute("categories", categoriesString);
            row.setAttribute("updatedBy", workflow.getUpdatedBy());
            row.setAttribute("lockedBy", workflow.getLockedBy());
            row.setAttribute("updatedOn", formatTime(workflow.getUpdatedOn().getTime()));
            row.setAttribute("certification", workflow.getCertification().name());
            row.setAttribute("minSoftwareVersions", workflow.getMinSoftwareVersions());
            row.setAttribute("version", workflow.getVersion());
            row.setAttribute("platformCompatible", workflowDao.hasCompatibleImplementation(workflow.getId()) ? "Yes" : "No");
        }
    }

    @Override
    public void checkForCyclicUserInputs(List<UserInput> userInputs) {
        // Convert the user inputs to server entities before checking them.
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        List<com.soltevo.wfa.engine.workflow.UserInput> serverUserInputs = workflowConverter.toEntities(userInputs);
        workflowDao.checkForCyclicUserInputs(serverUserInputs);
    }


    @Override
    public List<ImmediateParentInfo> saveEntityPreCheckVersion(Workflow workflow) {
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        TabularWorkflow tabularWorkflow = workflowConverter.toEntity(workflow);
        return super.saveEntityPreCheckVersion(tabularWorkflow);
    }

    private void filterOutEmptyDefineNodeValues(Workflow workflow) {
        // go through finder charts
        for (FindChart findChart : workflow.getFindCharts()) {
            // go through nodes
            for (FindChartNode node : findChart.getNodes()) {
                // look for define nodes
                if (node instanceof DefineNode) {
                    DefineNode defineNode = (DefineNode) node;
                    Set<DefineNodeProperty> defineNodeProperties = new TreeSet<DefineNodeProperty>(new DefineNodeProperty.DefineNodePropertyComparator());
                    for (DefineNodeProperty defineNodeProperty : defineNode.getDefineNodeProperties()) {
                        String value = defineNodeProperty.getValue();
                        if (value != null && !value.isEmpty()) {
                            defineNodeProperties.add(defineNodeProperty);
                        }
                    }
                    defineNode.getDefineNodeProperties().clear();
                    defineNode.getDefineNodeProperties().addAll(defineNodeProperties);
                }
            }
        }
    }

    private List<Workflow> convertTabularWorkflows(List<TabularWorkflow> tabularWorkflows) {
        List<Workflow> workflows = new ArrayList<Workflow>();
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        for (TabularWorkflow tabularWorkflow : tabularWorkflows) {
            workflows.add(convertTabularWorkflow(tabularWorkflow, workflowConverter));
        }
        return workflows;
    }

    private Workflow convertTabularWorkflow(TabularWorkflow tabularWorkflow) {
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        return convertTabularWorkflow(tabularWorkflow, workflowConverter);
    }


    private Workflow convertTabularWorkflow(TabularWorkflow tabularWorkflow, WorkflowConverter workflowConverter) {
        Workflow workflow = workflowConverter.fromEntity(tabularWorkflow);
        // We are detaching this workflow from hibernate to avoid unnecessary updates.
        // So, make sure that not modifying any property of the hibernate tabularWorkflow.
        workflowDao.detachWorkflow(tabularWorkflow);
        workflow = fillInMissingDefineNodeAttributes(workflow);
        return workflow;
    }

    private void checkForReadyForProductionFlagMismatch(TabularWorkflow tabularWorkflow) {
        for (com.soltevo.wfa.engine.workflow.simple.WorkflowCommand workflowCommand : tabularWorkflow.getCommands()) {
            if (workflowCommand.getCommandDefinition().getType() == CommandType.CHILD_WORKFLOW_EXECUTION) {
                if (tabularWorkflow.isReadyForProduction() && !workflowCommand.getChildWorkflow().isReadyForProduction()) {
                    throw new WfaException("Cannot mark the workflow '" + tabularWorkflow.getName() + "' as ready for production because one or more of the child workflows are not ready for production.");
                }
            }
        }

        // Now checking the other way around. i.e. if we can mark a workflow as not ready to for production
        // or not. If a workflow is a child workflow of another one that is marked as ready for
        // production then it cannot be marked as not ready for production.
        if (tabularWorkflow.isReadyForProduction()) {
            return;
        }
        if (tabularWorkflow.getId() != 0) {
            List<TabularWorkflow> parentWorkflows = workflowDao.getParentsOfChildWorkflow(tabularWorkflow.getId());
            if (CollectionUtils.exists(parentWorkflows, new Predicate() {
                public boolean evaluate(Object input) {
                    return ((TabularWorkflow) input).isReadyForProduction();
                }
            })) {
                throw new WfaException("Cannot mark the workflow '" + tabularWorkflow.getName() + "' as not ready for production because it is included in one or more workflows that are ready for production.");
            }
        }
    }


    /**
     * Processes the help content for the specified workflow.
     *
     * @param tabularWorkflow   the tabular workflow for which to process the help
     * @param helpContentBytes, the zip file containing the help for the workflow
     */
    private void processHelpContent(TabularWorkflow tabularWorkflow, byte[] helpContentBytes) {
        if (null == helpContentBytes) {
            deleteHelpContent(tabularWorkflow.getUuid());
        } else {
            // Save the already read byte array into a temporary zip file
            FileOutputStream fos = null;
            File tempZipFile = null;
            try {
                tempZipFile = File.createTempFile("help-", ".zip", ExecutionUtils.getTempDir());
                fos = new FileOutputStream(tempZipFile);
                fos.write(helpContentBytes);
            } catch (Exception e) {
                throw new WfaException("Failed to process the help content. Please make sure that there is " +
                        "enough space available in the WFA installation directory.", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        throw new WfaException("Failed to process the help content. Please make sure that there is " +
                                "enough space available in the WFA installation directory.", ioe);
                    }
                }
            }

            // Extract the temporary zip file to a temporary directory.
            File tmpDir = ExecutionUtils.createTempDirectory();
            int numberOfExtractedFiles = 0;
            try {
                numberOfExtractedFiles = Zip.fromZip(tempZipFile.getAbsolutePath(), tmpDir);
            } catch (IOException e) {
                try {
                    FileUtils.deleteDirectory(tmpDir);
                } catch (IOException ioe) {
                    logger.debug("Failed to delete temporary directory.", ioe);
                }
                throw new WfaException("Failed to process the help content. Please make sure that the provided " +
                        "help file is a valid zip file.", e);
            } finally {
                tempZipFile.delete();
            }

            // Validate the directory structure and the contents of the extracted help files.
            try {
                if (0 == numberOfExtractedFiles) {
                    throw new WfaException("Failed to process the help content. Please make sure that the provided " +
                            "help file is a valid zip file.");
                }
                validateHelpContent(tmpDir);
            } catch (WfaException we) {
                // Need to clean up the temporary directory.
                try {
                    FileUtils.deleteDirectory(tmpDir);
                } catch (IOException e) {
                    logger.debug("Failed to delete temporary directory.", e);
                }
                throw we;
            }

            // Now delete older help, if exists, and
            // copy the files from temporary directory to the correct location
            File extractedHelpDir = new File(tmpDir, "workflow-help");
            File workflowHelpDir = new File(ExecutionUtils.getWorkflowHelpDir(), tabularWorkflow.getWorkflowHelpDirName());
            try {
                if (workflowHelpDir.exists()) {
                    FileUtils.deleteDirectory(workflowHelpDir);
                }
                FileUtils.copyDirectory(extractedHelpDir, workflowHelpDir);
            } catch (IOException e) {
                throw new WfaException("Failed to process the help content. Please make sure that there is " +
                        "enough space available in the WFA installation directory.", e);
            } finally {
                try {
                    FileUtils.deleteDirectory(tmpDir);
                } catch (IOException e) {
                    logger.debug("Failed to delete temporary directory.", e);
                }
            }
        }
    }

    /**
     * This method validates that the extracted help content mantains the required directory structure and also
     * validates the contents of the file.
     *
     * @param helpContentDir the root directory where the help content is extracted.
     */
    private void validateHelpContent(File helpContentDir) {
        // Validate directory structure - file workflow-help/index.htm should exist.
        File workflowHelpDir = new File(helpContentDir, "workflow-help");
        if (!workflowHelpDir.exists()) {
            throw new WfaException("Uploaded help file does not contain the required directory structure.");
        }

        File indexHtmFile = new File(workflowHelpDir, "index.htm");
        if (!indexHtmFile.exists()) {
            throw new WfaException("Uploaded help file does not contain the required 'index.htm' file.");
        }

        // Now go through all the file inside the directory, recursively, and make sure all files have supported extension types:
        // .jpg, .jpeg, .png, .bmp, .gif, .xml, .thmx, .css, Thumbs.db, .html, .htm
        for (File helpFile : FileUtils.listFiles(helpContentDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
            if (helpFile.isFile()) {
                String fileName = helpFile.getName().toLowerCase();
                if (!(fileName.endsWith(".htm") || fileName.endsWith(".html") ||
                        fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png") ||
                        fileName.endsWith(".bmp") || fileName.endsWith(".gif") ||
                        fileName.endsWith(".xml") || fileName.endsWith(".css") ||
                        fileName.equalsIgnoreCase("Thumbs.db") ||
                        fileName.endsWith(".thmx"))) {
                    logger.error("File '" + fileName + "' in uploaded help content file is having an unsupported file extension.");
                    throw new WfaException("The uploaded help file contains files with unsupported file extensions. " +
                            "Only .jpg, .jpeg, .png, .bmp, .gif, .xml, .thmx, .css, .html and .htm file extensions are supported.");
                }
            }
        }
    }

    /**
     * Copies the help content of the source workflow to the destination workflow. This method assumes that
     * both the source and destinations workflows are present in the database and already have UUIDs assigned.
     * Any existing help content for the destination workflow (may be empty as well) will be overwritten. If
     * source workflow does not have any help content, nothing will happen.
     *
     * @param sourceWorkflow      the source workflow
     * @param destinationWorkflow the destination workflow
     */
    private void copyHelpContent(TabularWorkflow sourceWorkflow, TabularWorkflow destinationWorkflow) {
        File sourceDir = new File(ExecutionUtils.getWorkflowHelpDir(), sourceWorkflow.getWorkflowHelpDirName());
        File destinationDir = new File(ExecutionUtils.getWorkflowHelpDir(), destinationWorkflow.getWorkflowHelpDirName());

        if (sourceDir.exists()) {
            try {
                FileUtils.copyDirectory(sourceDir, destinationDir);
            } catch (Exception e) {
                throw new WfaException("Failed to copy the help content for the workflow. Please make sure that there is " +
                        "enough space available in the WFA installation directory.", e);
            }
        }
    }

    /**
     * Deletes the help content for the specified workflow, by workflow UUID. If no such help exists,
     * it will do nothing.
     *
     * @param workflowUuid the UUID for which the help content should be deleted.
     */
    private void deleteHelpContent(String workflowUuid) {
        File helpDir = new File(ExecutionUtils.getWorkflowHelpDir(), TabularWorkflow.getWorkflowHelpDirName(workflowUuid));
        if (helpDir.exists()) {
            try {
                FileUtils.deleteDirectory(helpDir);
            } catch (IOException e) {
                throw new WfaException("Failed to delete the help content for the workflow.", e);
            }
        }
    }

    @Override
    @RolesAllowed("operator")
    public WorkflowExecutionResult buildExecutionPlanForPreview(Workflow workflow, Map<String, String> userInputs) {
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        TabularWorkflow tabularWorkflow = workflowConverter.toEntity(workflow);
        filterOutEmptyDefineNodeValues(workflow);
        validateDictionaryEntryUserInputTypeAttributes(tabularWorkflow);
        // Encrypt password user input values before planning.

        Map<String, com.soltevo.wfa.engine.workflow.UserInput> userInputDefinitions = new HashMap<String, com.soltevo.wfa.engine.workflow.UserInput>();
        for (com.soltevo.wfa.engine.workflow.UserInput userInputDefn : tabularWorkflow.getAllUserInputs()) {
            String userInputName = userInputDefn.getName();
            userInputDefinitions.put(userInputName.startsWith("$") ? userInputName.substring(1) : userInputName ,userInputDefn);
        }

        for (Map.Entry<String, String> entry : userInputs.entrySet()) {
            String key = entry.getKey().startsWith("$") ?
                    entry.getKey().substring(1) : entry.getKey();

            com.soltevo.wfa.engine.workflow.UserInput userInputDefinition = userInputDefinitions.get(key);

            if (userInputDefinition != null && userInputDefinition.getType() == UserInputType.Type.PASSWORD) {
                entry.setValue(new EncryptedStringType().encrypt(entry.getValue()));
            }
        }

        com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult workflowExecutionResult = workflowPlanningJobExecutor.plan(
                tabularWorkflow, userInputs);

        // Histories are not populated for a preview.
        List<WorkflowJobHistory> histories = Collections.emptyList();
        WorkflowExecutionResult result = workflowConverter.fromEntity(workflowExecutionResult, histories);
        setWorkflowDisplaySettings(workflowConverter, result);
        return result;
    }

    @Override
    public WorkflowExecutionResult getWorkflowExecutionResult(int workflowExecutionId) {
        WorkflowJobExecution workflowJobExecution = (WorkflowJobExecution) jobsDao.getJobExecutionById(workflowExecutionId);
        if (workflowJobExecution == null || workflowJobExecution.getStatus() == JobStatus.SCHEDULED && workflowJobExecution.getPhase() == Phase.DELAYED_PLANNING) {
            // There is no execution result yet, so the plan cannot be produced.
            throw new WfaException("Can't get execution details for Workflow with execution id '" + workflowExecutionId + "' because it has not been planned yet.");
        }
        if (workflowJobExecution.getStatus() == JobStatus.CANCELED && workflowJobExecution.getPhase() == Phase.DELAYED_PLANNING) {
            // The workflow was canceled while it was waiting for delayed planning.
            throw new WfaException("Can't get execution details for workflow with execution id '" + workflowExecutionId + "'" +
                    "because it was canceled before it completed its planning.");
        }
        if (workflowJobExecution.getStatus() == JobStatus.PLANNING && workflowJobExecution.getPhase() == Phase.PLANNING) {
            // Planning has not completed yet, so returning a null result to indicate
            // that the plan details are not currently available.
            return null;
        }

        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        List<WorkflowJobHistory> histories = getWorkflowJobHistories(workflowExecutionId);
        WorkflowExecutionResult result = workflowConverter.fromEntity(
                workflowMonitoringDao.getWorkflowExecutionResult(workflowExecutionId), histories);
        setWorkflowDisplaySettings(workflowConverter, result);
        return result;
    }

    @Override
    public Map<String, String> getWorkflowReturnParameters(int workflowExecutionId) {
        WorkflowExecutionResult workflowExecutionResult = getWorkflowExecutionResult(workflowExecutionId);
        if (workflowExecutionResult != null) {
            return workflowExecutionResult.getReturnParameters();
        }

        return Collections.emptyMap();
    }

    @Override
    public WorkflowExecutionStatus getWorkflowExecutionStatus(int workflowExecutionId) {
        com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus entity = workflowMonitoringDao.getWorkflowExecutionStatus(workflowExecutionId);
        List<WorkflowJobHistory> histories = getWorkflowJobHistories(workflowExecutionId);
        return new WorkflowConverter(workflowMonitoringDao, categoryDao).fromEntity(entity, histories);
    }

    @Override
    public String getCommandLogFragment(
            int workflowExecutionId,
            int row,
            int col,
            int workflowExecutionResultId,
            int childWorkflowExecutionResultIdForLogs) {
        if (childWorkflowExecutionResultIdForLogs != 0) {
            return executionLogFacade.getExecutionLogMessagesOfChildWorkflowInJob(workflowExecutionId, childWorkflowExecutionResultIdForLogs);
        }
        return executionLogFacade.getCommandLogMessagesInJob(workflowExecutionId, row, col, workflowExecutionResultId);
    }

    private void setWorkflowDisplaySettings(WorkflowConverter workflowConverter, WorkflowExecutionResult workflowExecutionResult) {
        if (workflowExecutionResult == null) {
            return;
        }

        for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult.getCommandExecutionArguments()) {
            setWorkflowDisplaySettings(workflowConverter, commandExecutionArguments.getChildWorkflowExecutionResult());
        }

        WorkflowDisplaySettings workflowDisplaySettings = workflowDao.getWorkflowDisplaySettings(workflowExecutionResult.getWorkflowId());
        workflowExecutionResult.setWorkflowDisplaySettings(workflowConverter.fromEntity(workflowDisplaySettings));
    }

    private List<WorkflowJobHistory> getWorkflowJobHistories(int workflowExecutionId) {
        List<WorkflowJobHistory> workflowJobHistories = new ArrayList<WorkflowJobHistory>();
        for (JobHistory jobHistory : jobsDao.getJobHistories(workflowExecutionId)) {
            if (shouldIncludeInHistory(jobHistory)) {
                workflowJobHistories.add(new WorkflowJobHistory(jobHistory.getTime(),
                        jobHistory.getStatus(),
                        jobHistory.getMessage(),
                        jobHistory.getUser()));
            }
        }

        return workflowJobHistories;
    }

    /**
     * Identifies whether a JobHistory record should be included in the job history pane of the UI or not.
     *
     * @param jobHistory the job history to be checked
     * @return true if should be included, false otherwise
     */
    private boolean shouldIncludeInHistory(JobHistory jobHistory) {
        // Don't add the transition to 'Pending' in the history.
        if (jobHistory.getStatus() == JobStatus.PENDING) {
            return false;
        }

        // Skip the 'Scheduled' status only when it was recorded on the planning queue
        if ("queue/WorkflowPlanningQueue".equals(jobHistory.getQueue()) && jobHistory.getStatus() == JobStatus.SCHEDULED) {
            return false;
        }

        return true;
    }


    @Override
    public String downloadExecutionLog(int workflowExecutionId) {
        return executionLogFacade.prepareLogsForDownload(workflowExecutionId, "", true, true);
    }

    @Override
    public String downloadPreviewLog() {
        return executionLogFacade.prepareLogsForDownload(null, "Preview", true, true);
    }

    @Override
    public String downloadFinderLog() {
        return executionLogFacade.prepareLogsForDownload(null, "testFinder", false, true);
    }

    @Override
    public String downloadFilterLog() {
        return executionLogFacade.prepareLogsForDownload(null, "testFilter", false, true);
    }

    @Override
    public int saveWorkflowDisplaySettings(com.soltevo.wfa.ui.domain.workflow.WorkflowDisplaySettings workflowDisplaySettings, int workflowId) {
        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        WorkflowDisplaySettings entity = workflowConverter.toEntity(workflowDisplaySettings);
        return workflowDao.saveWorkflowDisplaySettings(entity, workflowId);
    }

    static class WorkflowExecutionXmlPrinter extends XmlPrinter<WorkflowExecution> {

        @Override
        protected void addAttributes(Element row, WorkflowExecution workflowExecution) {
            row.setAttribute("id", String.valueOf(workflowExecution.id));
            row.setAttribute("name", workflowExecution.workflowName);

            String startTime = (workflowExecution.startTime == null ? "" : formatTime(workflowExecution.startTime));

            if (workflowExecution.status == JobStatus.SCHEDULED) {
                startTime = "";
            }

            row.setAttribute("startTime", startTime);

            String endTime = "";

            if (!startTime.isEmpty() && workflowExecution.status != JobStatus.EXECUTING && workflowExecution.status != JobStatus.ABORTING &&
                    workflowExecution.status != JobStatus.PLANNING && workflowExecution.status != JobStatus.PAUSED && workflowExecution.status != JobStatus.PENDING) {
                endTime = workflowExecution.endTime == null ? "" : formatTime(workflowExecution.endTime);
            }

            row.setAttribute("endTime", endTime);

            String status = WorkflowStatusUtil.calculateStatusString(workflowExecution.status, workflowExecution.phase);

            row.setAttribute("status", status);


            String completed = calculateCompleted(workflowExecution.phase, workflowExecution.status, workflowExecution.currentCommandIndex, workflowExecution.commandsNumber);

            row.setAttribute("completed", completed);

            String submitterUserName = (workflowExecution.userName != null && !"internal".equals(workflowExecution.userName)) ? workflowExecution.userName : "unknown";
            row.setAttribute("submittedBy", submitterUserName);

            row.setAttribute("submittedAt", workflowExecution.created == null ? "" : formatTime(workflowExecution.created.getTime()));

            String scheduledFor = DelayedJobSchedule.class.getSimpleName().equals(workflowExecution.scheduleType) ||
                    CronJobSchedule.class.getSimpleName().equals(workflowExecution.scheduleType) ? formatTime(workflowExecution.nextPlannedExecution) : "";
            row.setAttribute("scheduledFor", scheduledFor);
            row.setAttribute("workflowExecutionComment", workflowExecution.workflowExecutionComment);
            String latestStatusChange = workflowExecution.latestStatusChange == null ? "" : formatTime(workflowExecution.latestStatusChange);
            row.setAttribute("latestStatusChange", latestStatusChange);

            row.setAttribute("breakpointComment", workflowExecution.breakpointComment);

            row.setAttribute("recurringId", workflowExecution.associationId != null ? String.valueOf(workflowExecution.associationId) : "");
            row.setAttribute("scheduleName", workflowExecution.scheduleName != null ? workflowExecution.scheduleName : "");
        }

        String calculateCompleted(Phase phase, JobStatus status, Integer currentCommandIndex, Integer numberOfCommands) {
            if (phase == null || status == null || currentCommandIndex == null || numberOfCommands == null) {
                //ui has a problem parsing "n/a" as values but we don't want to show a "%" sign. Since die progress bar will be anyway unsuccessful, this values offer enough feedback for a user.
                return "?";
            }

            //the workflow is in scheduling or planning phase, in which we cannot compute percentage.
            if (phase.ordinal() < Phase.PENDING_EXECUTION.ordinal()) {
                return "?";
            }

            // for successful execution it will make sense to show 35/35 at the end - a bit better than 35/34, while for failed or canceled execution, we want to show the failed command number
            // i.e. <command number>/<total number commands> (e.g. for failed execution inside the first command, we want to show 0/52 instead of 1/52); partially successful, pause and canceled is the same
            if (phase == Phase.EXECUTION && status != JobStatus.FAILED && status != JobStatus.PAUSED && status != JobStatus.CANCELED && status != JobStatus.PARTIALLY_SUCCESSFUL) {
                currentCommandIndex++;
            }

            currentCommandIndex = Math.min(currentCommandIndex, numberOfCommands);

            return (currentCommandIndex + "/" + numberOfCommands);
        }

    }

    @Override
    public WorkflowExecutionDetails getWorkflowExecutionDetails(int workflowExecutionId) {
        com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult workflowExecutionResult = workflowMonitoringDao.getWorkflowExecutionResult(workflowExecutionId);
        if (workflowExecutionResult == null) {
            throw new WfaException("Can't get execution details for Workflow with execution id '" + workflowExecutionId
                    + "' because it was canceled before it completed its planning.");
        }

        JobExecution jobExecution = jobsDao.getJobExecutionById(workflowExecutionResult.getWorkflowExecutionId());
        if(jobExecution.getReservationCleaned()) {
            throw new WfaException("Can't resume execution of the workflow with execution id '" + workflowExecutionId + "' because the reservations have been cleaned.");
        }
        List<UserInput> userInputDefinitions = new ArrayList<UserInput>();
        TabularWorkflow workflow = workflowDao.getById(workflowExecutionResult.getWorkflowId());

        WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
        if (workflow != null) {
            for (UserInputGroup group : workflow.getUserInputGroups()) {
                for (com.soltevo.wfa.engine.workflow.UserInput userInput : group.getUserInputs()) {
                    UserInput convertedUserInput = workflowConverter.fromEntity(userInput);
                    if (userInput.getType() == UserInputType.Type.QUERY_MULTI_SELECT) {
                        QueryMultiSelectUserInputType queryMultiSelectUserInputType = (QueryMultiSelectUserInputType) convertedUserInput.getUserInputType();
                        TestQueryResultsWithColumnsInfo resultsWithColumnsInfo = testerFacade.calculateUserInputValues(userInput.getName(),
                                queryMultiSelectUserInputType.getQuery(), false, false, false);
                        queryMultiSelectUserInputType.setColumnNames(StringUtils.join(resultsWithColumnsInfo.getColumns(), ","));
                    }
                    userInputDefinitions.add(convertedUserInput);
                }
            }
        } else {
            logger.warn("Could not find workflow '" + workflowExecutionResult.getWorkflowName() + "' with id '" + workflowExecutionResult.getWorkflowId() + "' for execution id '" + workflowExecutionId + "'");
        }

        return new WorkflowExecutionDetails(workflowExecutionId, workflowExecutionResult.getWorkflowName(),
                new Date(jobExecution.getNextPlannedExecution()),
                workflowExecutionResult.getUserInput(), getBreakpointComment(workflowExecutionResult),
                userInputDefinitions);
    }

    private String getBreakpointComment(com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult workflowExecutionResult) {
        String breakPointComment = workflowExecutionJobExecutor.getBreakPointComment(workflowExecutionResult);
        if (breakPointComment == null) {
            int currentCommandIndex = workflowExecutionResult.getWorkflowExecutionStatus().getCurrentCommandIndex();
            if (currentCommandIndex < workflowExecutionResult.getCommandExecutionArguments().size()) {
                com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments commandExecutionArguments = workflowExecutionResult.getCommandExecutionArguments().get(currentCommandIndex);
                com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult childWorkflowExecutionResult = commandExecutionArguments.getChildWorkflowExecutionResult();
                if (childWorkflowExecutionResult != null) {
                    return workflowExecutionJobExecutor.getBreakPointComment(childWorkflowExecutionResult);
                }
            }
        }
        return breakPointComment;
    }

    /**
     * Sorts a list of workflows in the deletion order. Workflows that are not included in any other workflow
     * come first, followed by the workflows that are included in other workflows, so that the workflow
     * reference validation will not fail during deletion, if all of the workflows in the list are marked for deletion.
     *
     * @param workflowIdsToDelete the ids of workflows to be deleted
     * @return the list of workflows to delete in order
     */
    private List<TabularWorkflow> sortWorkflowsInDeletionOrder(int[] workflowIdsToDelete) {
        List<TabularWorkflow> workflowsWithParents = new ArrayList<TabularWorkflow>();
        List<TabularWorkflow> workflowsWithoutParents = new ArrayList<TabularWorkflow>();

        for (int workflowId : workflowIdsToDelete) {
            TabularWorkflow workflowToDelete = workflowDao.getById(workflowId);
            if (!workflowDao.getParentsOfChildWorkflow(workflowToDelete.getId()).isEmpty()) {
                workflowsWithParents.add(workflowToDelete);
            } else {
                workflowsWithoutParents.add(workflowToDelete);
            }
        }

        List<TabularWorkflow> workflowsToDelete = new ArrayList<TabularWorkflow>();

        // First add all the workflows without parents
        workflowsToDelete.addAll(workflowsWithoutParents);

        // Now add all the workflows with parents
        workflowsToDelete.addAll(workflowsWithParents);

        return workflowsToDelete;
    }

    /**
     * Does configuration validation on workflow including RESTful specific configuration. This is to be called
     * during save operation of the workflow.
     *
     * @param tabularWorkflow the workflow to be validated
     */
    private void validateWorkflowConfiguration(TabularWorkflow tabularWorkflow) {
        checkForReadyForProductionFlagMismatch(tabularWorkflow);
        validateRestConfigurationOfWorkflow(tabularWorkflow);
        validateDictionaryEntryUserInputTypeAttributes(tabularWorkflow);
    }

    /**
     * Does validation on workflow's custom RESTful URI path and custom HTTP method type values.
     *
     * @param workflow the workflow to be validated
     */
    private void validateRestConfigurationOfWorkflow(TabularWorkflow workflow) {
        // Return if the workflow is not exposed to RESTful API at all.
        if (workflow.getCustomHttpMethodType() == CustomHttpMethodType.NA && StringUtils.isEmpty(workflow.getCustomUriPath())) {
            return;
        }

        // Make sure that custom HTTP method type is configured if custom URI path is configured and vice-versa
        if (workflow.getCustomHttpMethodType() != CustomHttpMethodType.NA && StringUtils.isEmpty(workflow.getCustomUriPath())) {
            throw new WfaException("Custom URI path for workflow execution needs to be configured along with custom HTTP method type.");
        }

        if (workflow.getCustomHttpMethodType() == CustomHttpMethodType.NA && StringUtils.isNotEmpty(workflow.getCustomUriPath())) {
            throw new WfaException("Custom HTTP method type needs to be configured along with custom URI path for workflow execution.");
        }

        String customUriPath = workflow.getCustomUriPath();
        if (customUriPath.charAt(0) != '/') {
            throw new WfaException("Custom URI path for the workflow should start with /.");
        }

        // Now go through user input names and ensure proper URI path segments are used
        Set<String> userInputNames = getAllUserInputNames(workflow);
        String[] customUriPathSegments = customUriPath.substring(1).split("/");

        // Holds all the user input anmes currently used in custom URI path. At the end we have to make sure that for DELETE
        // operation, user inputs are fully used in the URI path because a DELETE RESTful invocation cannot have a body and
        // hence all the inputs required for the execution of the workflow will have to be supplied as arguments in the URI path.
        Set<String> userInputsCoveredInUriPath = new HashSet<String>();
        for (String uriPathSegment : customUriPathSegments) {
            if (uriPathSegment.isEmpty()) {
                throw new WfaException("Any of the URI path segment in the custom URI path for the workflow cannot be empty.");
            }

            // Need to make sure that the URI path segment is only alphanumeric with only exception of underscore if surrounded with {}
            if (TabularWorkflowCustomUriPathSorter.isUserInput(uriPathSegment)) {
                String uriPathUserInputName = "$" + uriPathSegment.substring(1, uriPathSegment.length() - 1);
                if (!userInputNames.contains(uriPathUserInputName)) {
                    throw new WfaException("URI path segment '" + uriPathUserInputName.substring(1) + "'" +
                            " surrounded by {} in custom URI path is not a valid user input name of the workflow.");
                }
                userInputsCoveredInUriPath.add(uriPathUserInputName);
            } else {
                // See that the URI path segment has only alphanumeric characters or underscore
                for (char c : uriPathSegment.toCharArray()) {
                    if (!(Character.isAlphabetic(c) || Character.isDigit(c) || c == '_')) {
                        throw new WfaException("URI path segment in the custom URI path for the workflow can only have alphanumeric character or underscore.");
                    }
                }
            }
        }

        // Now check for the DELETE HTTP method type case
        if (workflow.getCustomHttpMethodType() == CustomHttpMethodType.DELETE) {
            // Checking that all user inputs are covered
            if (!userInputNames.equals(userInputsCoveredInUriPath)) {
                throw new WfaException("All user inputs of the workflow should be used in custom URI path as a DELETE invocation cannot have a body.");
            }
        }

        if (customUriPath.endsWith("/")) {
            throw new WfaException("Custom URI path for the workflow should not end with /.");
        }

    }

    /**
     * This method validates the Dictionary Entry type attributes of the input: the dictionary entry and the
     * display attributes must be set and valid, and
     * <p/>
     * <li> the rules field must have either string literals (surrounded by single quotes) or references to other
     * user input names
     *
     * @param workflow the workflow to validate input for
     */
    private void validateDictionaryEntryUserInputTypeAttributes(TabularWorkflow workflow) {
        for (com.soltevo.wfa.engine.workflow.UserInput userInput : workflow.getAllUserInputs()) {
            if (userInput.getType() != UserInputType.Type.DICTIONARY_ENTRY) {
                continue;
            }


            DictionaryEntryUserInputType dictionaryEntryUserInputType = (DictionaryEntryUserInputType) userInput.getUserInputType();
            DictionaryEntry dictionaryEntry = dictionaryEntryUserInputType.getDictionaryEntry();

            if (dictionaryEntry == null) {
                throw new WfaException("User input " + userInput.getName() + ": " +
                        "Dictionary entry is mandatory.");
            }

            if (StringUtils.isEmpty(dictionaryEntryUserInputType.getDictionaryEntryAttributes())) {
                throw new WfaException("User input " + userInput.getName() + ": " +
                        "Attributes list for display is mandatory.");
            }

            for (String attribute : dictionaryEntryUserInputType.getDictionaryEntryAttributes().split(",")) {
                DictionaryEntryProperty dictionaryEntryProperty = dictionaryEntry.getDictionaryEntryPropertyByPath(attribute);
                if (dictionaryEntryProperty == null) {
                    throw new WfaException("User input " + userInput.getName() + ": " +
                            "Attribute name '" + attribute + "' is not valid for dictionary entry '" + dictionaryEntry.getSchemeDotTypeName() + "'.");
                }

                if (dictionaryEntryProperty instanceof ObjectReference) {
                    throw new WfaException("User input " + userInput.getName() + ": " +
                            "Attribute name '" + attribute + "' is a reference for dictionary entry '" + dictionaryEntry.getSchemeDotTypeName() + "'. " +
                            "Use specific attributes of the reference.");
                }
            }

            // Now make sure that rules are either string literals or references to another user input
            Set<String> userInputNames = getAllUserInputNames(workflow);

            for (CriterionGroup criterionGroup : dictionaryEntryUserInputType.getCriteria().getCriterionGroupList()) {
                for (Criterion criterion : criterionGroup.getCriterionList()) {
                    // If the operator is one of is null or is not null, ignore
                    if (criterion.getOperator() == Operator.IS_NULL || criterion.getOperator() == Operator.IS_NOT_NULL) {
                        continue;
                    }
                    String value = criterion.getValue();
                    if (value.startsWith("'") && value.endsWith("'")) {
                        // String Literal
                        continue;
                    }

                    // reference to another user input name
                    if (value.startsWith("${") && value.endsWith("}")) {
                        // Need to make sure that the another user input with that name is present in the workflow
                        String userInputName = "$" + value.substring(2, value.length() - 1);
                        if (!userInputNames.contains(userInputName)) {
                            throw new WfaException("User input " + userInput.getName() + ": " +
                                    "Value '" + value + "' in one of the rules of the user input is not referring to a valid user input name.");
                        }

                        if (userInputName.equals(userInput.getName())) {
                            throw new WfaException("User input " + userInput.getName() + ": " +
                                    "Value '" + value + "' in one of the rules of the user input is referring to itself.");
                        }

                        continue;
                    }

                    throw new WfaException("User input " + userInput.getName() + ": " +
                            "Only string literals (surrounded by single quotes) or reference to other user inputs (${UserInputName}) are allowed in the value field of rules.");
                }
            }
        }
    }

    private Set<String> getAllUserInputNames(TabularWorkflow workflow) {
        Set<String> userInputNames = new HashSet<String>();
        for (com.soltevo.wfa.engine.workflow.UserInput userInput : workflow.getAllUserInputs()) {
            userInputNames.add(userInput.getName());
        }
        return userInputNames;
    }

}
