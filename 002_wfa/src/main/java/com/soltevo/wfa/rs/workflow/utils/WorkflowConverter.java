/*
 * Translates workflow definitions between the persisted engine model and the REST detail model, in
 * both directions. fromEntity overloads build detail objects and toEntity overloads build
 * entities, and each recurses into commands, rows, find charts, finders, filters, dictionary
 * entries, policies and user inputs. Overloads are picked by the static argument type. Apart from
 * a logger, the instance state is the injected collaborators, which some conversions query for
 * reservations, categories, compatibility, disabled entries, schemes and referenced entries.
 * Commands are converted before rows, because rows find their command by alias in the already
 * converted list.
 */
package com.soltevo.wfa.rs.workflow.utils;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandImplementation;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.ErrorNode;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.findchart.ReturnNode;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.workflow.BooleanUserInputType;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.engine.workflow.EnumUserInputType;
import com.soltevo.wfa.engine.workflow.NumberUserInputType;
import com.soltevo.wfa.engine.workflow.PasswordUserInputType;
import com.soltevo.wfa.engine.workflow.QueryMultiSelectUserInputType;
import com.soltevo.wfa.engine.workflow.QueryUserInputType;
import com.soltevo.wfa.engine.workflow.ReturnParameter;
import com.soltevo.wfa.engine.workflow.RowSelectionType;
import com.soltevo.wfa.engine.workflow.StringUserInputType;
import com.soltevo.wfa.engine.workflow.TableUserInputType;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.WorkflowConstant;
import com.soltevo.wfa.engine.workflow.simple.AlwaysCondition;
import com.soltevo.wfa.engine.workflow.simple.ChildWorkflowUserInputValue;
import com.soltevo.wfa.engine.workflow.simple.ChildWorkflowValue;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.simple.ExistenceCondition;
import com.soltevo.wfa.engine.workflow.simple.ExpressionCondition;
import com.soltevo.wfa.engine.workflow.simple.ExpressionValue;
import com.soltevo.wfa.engine.workflow.simple.FilterParameterValue;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingValue;
import com.soltevo.wfa.engine.workflow.simple.NaturalKeyValue;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelectorType;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelectorValue;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;
import com.soltevo.wfa.engine.workflow.table.LoopVariable;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.filter.ParameterType;
import com.soltevo.wfa.finders.model.filter.SQLOperator;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.finders.model.finder.SortingOrderType;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.finders.model.policies.PolicyProperty;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.rs.command.model.CommandDefinition;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.workflow.detail.module.CommandDetails;
import com.soltevo.wfa.rs.workflow.detail.module.CommandImplementationDetail;
import com.soltevo.wfa.rs.workflow.detail.module.CommandMappedObject;
import com.soltevo.wfa.rs.workflow.detail.module.CommandParameterMappingDetail;
import com.soltevo.wfa.rs.workflow.detail.module.CommandParameterValue;
import com.soltevo.wfa.rs.workflow.detail.module.Criterion;
import com.soltevo.wfa.rs.workflow.detail.module.CriterionGroup;
import com.soltevo.wfa.rs.workflow.detail.module.DefineObject;
import com.soltevo.wfa.rs.workflow.detail.module.DictionaryEntryDetail;
import com.soltevo.wfa.rs.workflow.detail.module.DictionaryEntryPropertyDetail;
import com.soltevo.wfa.rs.workflow.detail.module.ExecutionCondition;
import com.soltevo.wfa.rs.workflow.detail.module.Filter;
import com.soltevo.wfa.rs.workflow.detail.module.Finder;
import com.soltevo.wfa.rs.workflow.detail.module.IncrementalNamingPolicy;
import com.soltevo.wfa.rs.workflow.detail.module.ParameterDefinitionDetail;
import com.soltevo.wfa.rs.workflow.detail.module.PolicyDetail;
import com.soltevo.wfa.rs.workflow.detail.module.ResourceSelector;
import com.soltevo.wfa.rs.workflow.detail.module.RowLoopInfo;
import com.soltevo.wfa.rs.workflow.detail.module.SchemeDetail;
import com.soltevo.wfa.rs.workflow.detail.module.UserInputDetail;
import com.soltevo.wfa.rs.workflow.detail.module.UserInputTypeDetail;
import com.soltevo.wfa.rs.workflow.detail.module.WorkflowCommand;
import com.soltevo.wfa.rs.workflow.detail.module.WorkflowDetailRepresentation;
import com.soltevo.wfa.rs.workflow.detail.module.WorkflowRow;
import com.soltevo.wfa.ui.SchemeFacade;
import com.soltevo.wfa.ui.TesterFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps no state between calls besides its collaborators, so one instance can convert many
 * workflows in turn. A collaborator is set only by the constructors that take it and stays null
 * otherwise. Some conversions check for a missing collaborator and skip the lookup, such as the
 * dictionary acquisition state and the scheme id lookup. Others need a constructor that supplies
 * it: compatibility checks, possible user input values and reference type lookups.
 */
public class WorkflowConverter {

    /**
     * Asked for the possible values of user inputs, and only when a caller requests that all user
     * input values be populated.
     */
    private TesterFacade testerFacade;
    /**
     * Read in fromEntity(TabularWorkflow) for the global reservation switch, and only when the
     * workflow itself considers reserved elements.
     */
    private ReservationsDao reservationsDao;
    /**
     * Supplies the category names of a workflow, looked up by its id, when a workflow is converted
     * to its detail form.
     */
    private CategoryDao categoryDao;
    /**
     * Answers whether a command definition has a compatible implementation. Used for the
     * per-command compatible flag and for the platformCompatible Yes/No text.
     */
    private CommandDao commandDao;
    /**
     * Answers the same compatibility question for commands that run a child workflow, keyed by the
     * child workflow id.
     */
    private TabularWorkflowDao workflowDao;
    /**
     * Provides the set of disabled dictionary entry uuids for the acquisition state. Also resolves
     * the referenced entry of an ObjectReference by uuid when a property is converted back to an
     * entity.
     */
    private DictionaryDao dictionaryDao;
    /**
     * Looks up a persisted scheme by uuid so that a converted scheme entity can take the id of the
     * existing scheme.
     */
    private SchemeFacade schemeFacade;
    private static final Logger LOGGER = Logger.getLogger(WorkflowConverter.class);

    /**
     * Leaves every collaborator null. Fits conversions that touch none of them, such as plain
     * field copies of conditions, loop variables or parameters.
     */
    public WorkflowConverter() {
    }

    /**
     * Enough for dictionary and scheme conversions: the acquisition state and the scheme id lookup
     * work. Command compatibility, child workflow and user input value lookups have no
     * collaborator here.
     */
    public WorkflowConverter(DictionaryDao dictionaryDao, SchemeFacade schemeFacade) {
        this.dictionaryDao = dictionaryDao;
        this.schemeFacade = schemeFacade;
    }

    /**
     * Enough for command definition and dictionary conversions, including the platformCompatible
     * text. Scheme ids are not looked up, because schemeFacade stays null and
     * toEntity(SchemeDetail) checks for that.
     */
    public WorkflowConverter(CommandDao commandDao, DictionaryDao dictionaryDao) {
        this.commandDao = commandDao;
        this.dictionaryDao = dictionaryDao;
    }

    /**
     * Supplies every collaborator, which fromEntity(TabularWorkflow) needs for reservations,
     * categories and compatibility, and, when requested, for possible user input values.
     */
    public WorkflowConverter(TesterFacade testerFacade, TabularWorkflowDao workflowDao, CommandDao commandDao, ReservationsDao reservationsDao, CategoryDao categoryDao, DictionaryDao dictionaryDao, SchemeFacade schemeFacade) {
        this.testerFacade = testerFacade;
        this.workflowDao = workflowDao;
        this.commandDao = commandDao;
        this.reservationsDao = reservationsDao;
        this.categoryDao = categoryDao;
        this.dictionaryDao = dictionaryDao;
        this.schemeFacade = schemeFacade;
    }

    /**
     * Builds the full detail view of a workflow. User input groups come first, then commands, then
     * rows that point at those commands, then find charts and metadata. A last pass stores on each
     * converted command whether it has a compatible implementation. populateAllUserInputValues is
     * handed to every user input conversion and decides whether testerFacade is asked for possible
     * values.
     */
    public WorkflowDetailRepresentation fromEntity(TabularWorkflow tabularWorkflow, boolean populateAllUserInputValues) {
        WorkflowDetailRepresentation workflowDetailRepresentation = new WorkflowDetailRepresentation();
        workflowDetailRepresentation.setId(tabularWorkflow.getId());
        // The reservation flag given to the user input conversion is true only when the workflow
        // opts in and the global configuration is enabled. Because && short-circuits,
        // reservationsDao is not called for workflows that do not opt in. Example:
        // considerReservedElements true with the configuration disabled gives false for every
        // group.
        workflowDetailRepresentation.setUserInputGroups(tabularWorkflow.getUserInputGroups().stream().map(userInputGroup -> fromEntity(userInputGroup, tabularWorkflow.getName(), tabularWorkflow.isConsiderReservedElements() && reservationsDao.getConfiguration().isEnable(), populateAllUserInputValues)).collect(Collectors.toList()));
        // Commands are converted into a list before the rows, because fromEntity(Row, List)
        // resolves each command detail's alias against this list. The same objects are stored on
        // the representation and get their compatible flag in the loop at the end.
        List<WorkflowCommand> workflowCommands = tabularWorkflow.getCommands().stream().map(workflowCommandEntity -> fromEntity(workflowCommandEntity)).collect(Collectors.toList());
        List<WorkflowRow> rows = new ArrayList<>();
        for (Row row : tabularWorkflow.getRows()) {
            rows.add(fromEntity(row, workflowCommands));
        }
        tabularWorkflow.getFindCharts().size(); // force to load find chart
        List<String> categories = categoryDao.getCategoryNamesByWorkflowId(tabularWorkflow.getId());
        // A null category result becomes an empty list, so clients get an empty list rather than
        // null for a workflow with no categories.
        workflowDetailRepresentation.setCategories((categories != null) ? categories : new ArrayList<>());
        workflowDetailRepresentation.setCertification(tabularWorkflow.getCertification().toString());
        workflowDetailRepresentation.setId(tabularWorkflow.getId());
        workflowDetailRepresentation.setName(tabularWorkflow.getName());
        workflowDetailRepresentation.setDescription(tabularWorkflow.getDescription());
        workflowDetailRepresentation.setRows(rows);
        workflowDetailRepresentation.setFindCharts(tabularWorkflow.getFindCharts().stream().map(findChart -> fromEntity(findChart)).collect(Collectors.toSet()));
        workflowDetailRepresentation.setReadyForProduction(tabularWorkflow.isReadyForProduction());
        // Return parameters and constants are copied with their ids. On the way back, toEntity
        // keeps the return parameter ids but rebuilds constants from name, value and description
        // only.
        workflowDetailRepresentation.setReturnParameters(tabularWorkflow.getReturnParameters().stream().map(returnParameter -> new com.soltevo.wfa.rs.workflow.model.ReturnParameter(returnParameter.getId(), returnParameter.getName(), returnParameter.getValue(), returnParameter.getDescription())).collect(Collectors.toList()));
        workflowDetailRepresentation.setWorkflowConstants(tabularWorkflow.getWorkflowConstants().stream().map(workflowConstant -> new com.soltevo.wfa.rs.workflow.detail.module.WorkflowConstant(workflowConstant.getId(), workflowConstant.getName(), workflowConstant.getValue(), workflowConstant.getDescription())).collect(Collectors.toList()));
        workflowDetailRepresentation.setWorkflowCommands(workflowCommands);
        workflowDetailRepresentation.setUuid(tabularWorkflow.getUuid());
        workflowDetailRepresentation.setCertification(tabularWorkflow.getCertification().toString());
        workflowDetailRepresentation.setConsiderReservedElements(tabularWorkflow.isConsiderReservedElements());
        workflowDetailRepresentation.setCustomUriPath(tabularWorkflow.getCustomUriPath());
        // NA is reported as POST, and every other method passes through unchanged. Example: a
        // workflow stored with NA shows POST, and saving that detail back through toEntity stores
        // POST.
        workflowDetailRepresentation.setCustomHttpMethodType((tabularWorkflow.getCustomHttpMethodType() == CustomHttpMethodType.NA) ? CustomHttpMethodType.POST : tabularWorkflow.getCustomHttpMethodType());
        workflowDetailRepresentation.setEnableElementExistenceValidation(tabularWorkflow.isEnableElementExistenceValidation());
        workflowDetailRepresentation.setMinSoftwareVersions(tabularWorkflow.getMinSoftwareVersions());
        // The stored version string is wrapped first in the common Version and then in the REST
        // Version. toEntity turns it back into a string with getVersionString.
        workflowDetailRepresentation.setVersion(new com.soltevo.wfa.rs.model.Version(new com.soltevo.wfa.common.entity.Version(tabularWorkflow.getVersion())));
        workflowDetailRepresentation.setSchemeNames(tabularWorkflow.getSchemeNames());
        workflowDetailRepresentation.setHelpContentAvailable(tabularWorkflow.hasHelpContent());
        workflowDetailRepresentation.setUpdatedBy(tabularWorkflow.getUpdatedBy());
        workflowDetailRepresentation.setDeleted(tabularWorkflow.getDeleted());
        workflowDetailRepresentation.setLockedBy(tabularWorkflow.getLockedBy());
        workflowDetailRepresentation.setUpdatedOn(tabularWorkflow.getUpdatedOn());
        // A command without a child workflow is checked by turning its detail command definition
        // back into an entity and asking commandDao. A command with a child workflow is checked
        // through workflowDao, using the child's id. Both collaborators must be present, so this
        // needs the full constructor.
        for (WorkflowCommand workflowCommand : workflowDetailRepresentation.getWorkflowCommands()) {
            if (workflowCommand.getChildWorkflow() == null) {
                workflowCommand.setCompatible(commandDao.hasCompatibleImplementation(toEntity(workflowCommand.getCommandDefinition())));
            } else {
                workflowCommand.setCompatible(workflowDao.hasCompatibleImplementation(workflowCommand.getChildWorkflow().getId()));
            }
        }
        return workflowDetailRepresentation;
    }

    /**
     * Builds a new workflow entity from its detail form, and returns null for null input. Commands
     * are converted first, and the same entity instances are both set on the workflow and handed
     * to the row conversion. As a result, each row's command details point at objects that belong
     * to this workflow's command list.
     */
    public TabularWorkflow toEntity(WorkflowDetailRepresentation fromUI) {
        if (fromUI == null) {
            return null;
        }
        TabularWorkflow workflow = new TabularWorkflow(fromUI.getName(), fromUI.getDescription());
        List<com.soltevo.wfa.engine.workflow.simple.WorkflowCommand> workflowCommands = fromUI.getWorkflowCommands().stream().map(workflowCommand -> toEntity(workflowCommand)).collect(Collectors.toList());
        workflow.setId(fromUI.getId());
        workflow.setConsiderReservedElements(fromUI.isConsiderReservedElements());
        workflow.setCustomUriPath(fromUI.getCustomUriPath());
        workflow.setCustomHttpMethodType(fromUI.getCustomHttpMethodType());
        workflow.setDeleted(fromUI.getDeleted());
        workflow.setEnableElementExistenceValidation(fromUI.isEnableElementExistenceValidation());
        workflow.setMinSoftwareVersions(fromUI.getMinSoftwareVersions());
        workflow.setReadyForProduction(fromUI.isReadyForProduction());
        workflow.setSchemeNames(fromUI.getSchemeNames());
        // Certification.valueOf needs the exact constant name. A name that matches none throws
        // IllegalArgumentException and a null name throws NullPointerException, which aborts the
        // whole conversion.
        workflow.setCertification(Certification.valueOf(fromUI.getCertification()));
        workflow.setLockedBy(fromUI.getLockedBy());
        workflow.setUpdatedBy(fromUI.getUpdatedBy());
        workflow.setUpdatedOn(fromUI.getUpdatedOn());
        // The detail version must be present; only its string form is kept on the entity.
        workflow.setVersion(fromUI.getVersion().getVersionString());
        workflow.setUuid(fromUI.getUuid());
        workflow.setCommands(workflowCommands);
        workflow.setFindCharts(fromUI.getFindCharts().stream().map(findChart -> toEntity(findChart)).collect(Collectors.toSet()));
        workflow.setReturnParameters(fromUI.getReturnParameters().stream().map(returnParameter -> toEntity(returnParameter)).collect(Collectors.toList()));
        // Constants are rebuilt from name, value and description, so the entity constants carry no
        // id from the detail.
        workflow.setWorkflowConstants(fromUI.getWorkflowConstants().stream().map(workflowConstant -> new WorkflowConstant(workflowConstant.getName(), workflowConstant.getValue(), workflowConstant.getDescription())).collect(Collectors.toList()));
        // Rows are resolved against workflowCommands by alias. See toEntity(CommandDetails, List)
        // for what happens when an alias matches no command or several.
        workflow.setRows(fromUI.getRows().stream().map(workflowRow -> toEntity(workflowRow, workflowCommands)).collect(Collectors.toList()));
        workflow.setUserInputGroups(fromUI.getUserInputGroups().stream().map(userInputGroup -> toEntity(userInputGroup)).collect(Collectors.toList()));
        return workflow;
    }

    /**
     * Copies the four fields one to one. The argument must be non-null, because getId is read from
     * it directly.
     */
    public ReturnParameter toEntity(com.soltevo.wfa.rs.workflow.model.ReturnParameter returnParameter) {
        ReturnParameter returnParameterEntity = new ReturnParameter();
        returnParameterEntity.setId(returnParameter.getId());
        returnParameterEntity.setDescription(returnParameter.getDescription());
        returnParameterEntity.setName(returnParameter.getName());
        returnParameterEntity.setValue(returnParameter.getValue());
        return returnParameterEntity;
    }

    /**
     * Converts the root and the node list separately, each by a fresh recursive walk, so a node
     * that is both the root and in the list becomes two equal but distinct detail objects. Returns
     * null for null input.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.FindChart fromEntity(FindChart findChartEntity) {
        if (findChartEntity == null) {
            return null;
        }
        com.soltevo.wfa.rs.workflow.detail.module.FindChart findChart = new com.soltevo.wfa.rs.workflow.detail.module.FindChart();
        findChart.setId(findChartEntity.getId());
        findChart.setDescription(findChartEntity.getDescription());
        findChart.setName(findChartEntity.getName());
        findChart.setRoot(fromEntity(findChartEntity.getRoot()));
        findChart.setNodes(findChartEntity.getNodes().stream().map(findChartNode -> fromEntity(findChartNode)).collect(Collectors.toList()));
        return findChart;
    }

    /**
     * Mirror of fromEntity(FindChart): the root and the nodes are rebuilt independently into new
     * entities, and null input gives null.
     */
    public FindChart toEntity(com.soltevo.wfa.rs.workflow.detail.module.FindChart findChart) {
        if (findChart == null) {
            return null;
        }
        FindChart findChartEntity = new FindChart();
        findChartEntity.setId(findChart.getId());
        findChartEntity.setDescription(findChart.getDescription());
        findChartEntity.setName(findChart.getName());
        findChartEntity.setRoot(toEntity(findChart.getRoot()));
        findChartEntity.setNodes(findChart.getNodes().stream().map(findChartNode -> toEntity(findChartNode)).collect(Collectors.toList()));
        return findChartEntity;
    }

    /**
     * Sets refrenceType to errorNode, finderNode, returnNode or defineNode from the runtime class
     * and copies the fields of that kind. A node of any other class keeps only its id. The found,
     * not-found and outgoing links are converted recursively, depth first, and each link yields a
     * new detail object.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.FindChartNode fromEntity(FindChartNode findChartNodeEntity) {
        if (findChartNodeEntity == null) {
            return null;

        }
        com.soltevo.wfa.rs.workflow.detail.module.FindChartNode findChartNode = new com.soltevo.wfa.rs.workflow.detail.module.FindChartNode();
        findChartNode.setId(findChartNodeEntity.getId());
        if (findChartNodeEntity instanceof ErrorNode) {
            findChartNode.setRefrenceType("errorNode");
            findChartNode.setErrorMessage(((ErrorNode) findChartNodeEntity).getErrorMessage());
        } else if (findChartNodeEntity instanceof FinderNode) {
            findChartNode.setRefrenceType("finderNode");
            findChartNode.setVariable(((FinderNode) findChartNodeEntity).getVariable());
            findChartNode.setFinder(fromEntity(((FinderNode) findChartNodeEntity).getFinder()));
            findChartNode.setFoundNode(fromEntity(((FinderNode) findChartNodeEntity).getFoundNode()));
            findChartNode.setNotFoundNode(fromEntity(((FinderNode) findChartNodeEntity).getNotFoundNode()));
            // The parameter map is copied entry by entry into a new map. Collectors.toMap rejects
            // null values, so every finder parameter value must be non-null.
            findChartNode.setFinderParameterValues(((FinderNode) findChartNodeEntity).getFinderParameterValues().entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue())));
        } else if (findChartNodeEntity instanceof ReturnNode) {
            // Same copy rule as for finder parameters: a null value in the variable map throws
            // NullPointerException.
            findChartNode.setVariableToValue(((ReturnNode) findChartNodeEntity).getVariableToValue().entrySet().stream().collect(Collectors.toMap(returnNodeEntry -> returnNodeEntry.getKey(), returnNodeEntry -> returnNodeEntry.getValue())));
            findChartNode.setRefrenceType("returnNode");
        } else if (findChartNodeEntity instanceof DefineNode) {
            findChartNode.setRefrenceType("defineNode");
            findChartNode.setVariable(((DefineNode) findChartNodeEntity).getVariable());
            findChartNode.setOutgoingNode(fromEntity(((DefineNode) findChartNodeEntity).getOutgoingNode()));
            findChartNode.setDictionaryEntry(fromEntity(((DefineNode) findChartNodeEntity).getDictionaryEntry()));
            findChartNode.setDefineNodeProperties(((DefineNode) findChartNodeEntity).getDefineNodeProperties().stream().map(defineNodeProperty -> fromEntity(defineNodeProperty)).collect(Collectors.toList()));
            findChartNode.setPolicy(fromEntity(((DefineNode) findChartNodeEntity).getPolicy()));
        }
        return findChartNode;
    }

    /**
     * Rebuilds an entity node from the refrenceType string, which must be non-null and is compared
     * case-sensitively with the four names fromEntity writes. An unknown name yields null, so that
     * node drops out of the link of the node that points to it.
     */
    public FindChartNode toEntity(com.soltevo.wfa.rs.workflow.detail.module.FindChartNode findChartNode) {
        if (findChartNode == null) {
            return null;
        }
        FindChartNode result = null;
        if (findChartNode.getRefrenceType().equals("errorNode")) {
            ErrorNode errorNode = new ErrorNode(findChartNode.getErrorMessage());
            errorNode.setId(findChartNode.getId());
            result = errorNode;
        } else if (findChartNode.getRefrenceType().equals("finderNode")) {
            FinderNode finderNode = new FinderNode();
            finderNode.setVariable(findChartNode.getVariable());
            // The finder is converted with no filter parameter values. Its filters therefore take
            // their parameters from the detail filter definitions rather than from bound values.
            finderNode.setFinder(toEntity(findChartNode.getFinder(), null));
            finderNode.setFoundNode(toEntity(findChartNode.getFoundNode()));
            finderNode.setNotFoundNode(toEntity(findChartNode.getNotFoundNode()));
            finderNode.setFinderParameterValues(findChartNode.getFinderParameterValues().entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue())));
            finderNode.setId(findChartNode.getId());
            result = finderNode;
        } else if (findChartNode.getRefrenceType().equals("returnNode")) {
            ReturnNode returnNode = new ReturnNode();
            returnNode.setVariableToValue(findChartNode.getVariableToValue().entrySet().stream().collect(Collectors.toMap(returnNodeEntry -> returnNodeEntry.getKey(), returnNodeEntry -> returnNodeEntry.getValue())));
            returnNode.setId(findChartNode.getId());
            result = returnNode;
        } else if (findChartNode.getRefrenceType().equals("defineNode")) {
            DefineNode defineNode = new DefineNode();
            defineNode.setVariable(findChartNode.getVariable());
            defineNode.setOutgoingNode(toEntity(findChartNode.getOutgoingNode()));
            defineNode.setDictionaryEntry(toEntity(findChartNode.getDictionaryEntry()));
            // Properties go into a TreeSet ordered by DefineNodePropertyComparator. The entity's
            // order comes from that comparator, and of two properties it ranks equal, only the
            // first is kept.
            defineNode.setDefineNodeProperties(findChartNode.getDefineNodeProperties().stream().map(defineNodeProperty -> toEntity(defineNodeProperty)).collect(Collectors.toCollection(() -> new TreeSet<>(new DefineNodeProperty.DefineNodePropertyComparator()))));
            defineNode.setPolicy(toEntity(findChartNode.getPolicy()));
            defineNode.setId(findChartNode.getId());
            result = defineNode;
        }
        return result;
    }

    /**
     * Copies the policy and converts its dictionary entry and properties. Properties are collected
     * with Collectors.toSet, which does not keep the entity's order.
     */
    public PolicyDetail fromEntity(Policy policyEntity) {
        if (policyEntity == null) {
            return null;
        }
        PolicyDetail policyDetail = new PolicyDetail();
        policyDetail.setId(policyEntity.getId());
        policyDetail.setName(policyEntity.getName());
        policyDetail.setDescription(policyEntity.getDescription());
        policyDetail.setDictionaryEntry(fromEntity(policyEntity.getDictionaryEntry()));
        policyDetail.setPolicyProperties(policyEntity.getPolicyProperties().stream().map(policyProperty -> fromEntity(policyProperty)).collect(Collectors.toSet()));
        return policyDetail;
    }

    /**
     * Copies id and value and converts the linked dictionary entry property; null input gives
     * null.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.PolicyProperty fromEntity(PolicyProperty policyPropertyEntity) {
        if (policyPropertyEntity == null) {
            return null;
        }
        com.soltevo.wfa.rs.workflow.detail.module.PolicyProperty policyProperty = new com.soltevo.wfa.rs.workflow.detail.module.PolicyProperty();
        policyProperty.setId(policyPropertyEntity.getId());
        policyProperty.setValue(policyPropertyEntity.getValue());
        policyProperty.setDictionaryEntryProperty(fromEntity(policyPropertyEntity.getDictionaryEntryProperty()));
        return policyProperty;
    }

    /**
     * Same shape as the policy property conversion: id, value and the converted dictionary entry
     * property.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.DefineNodeProperty fromEntity(DefineNodeProperty defineNodePropertyEntity) {
        if (defineNodePropertyEntity == null) {
            return null;
        }
        com.soltevo.wfa.rs.workflow.detail.module.DefineNodeProperty defineNodeProperty = new com.soltevo.wfa.rs.workflow.detail.module.DefineNodeProperty();
        defineNodeProperty.setId(defineNodePropertyEntity.getId());
        defineNodeProperty.setValue(defineNodePropertyEntity.getValue());
        defineNodeProperty.setDictionaryEntryProperty(fromEntity(defineNodePropertyEntity.getDictionaryEntryProperty()));
        return defineNodeProperty;
    }

    /**
     * The detail is constructed from the entity and then gets its common fields set explicitly;
     * subtype fields follow. For an ObjectAttribute, the attribute type and enum values are
     * copied, and the string length only for String attributes. For an ObjectReference, only the
     * referenced entry's uuid is kept. toEntity(DictionaryEntryPropertyDetail) must therefore
     * fetch that entry again through dictionaryDao.
     */
    public DictionaryEntryPropertyDetail fromEntity(DictionaryEntryProperty dictionaryEntryPropertyEntity) {
        if (dictionaryEntryPropertyEntity == null) {
            return null;
        }
        DictionaryEntryPropertyDetail dictionaryEntryProperty = new DictionaryEntryPropertyDetail(dictionaryEntryPropertyEntity);
        dictionaryEntryProperty.setId(dictionaryEntryPropertyEntity.getId());
        dictionaryEntryProperty.setUuid(dictionaryEntryPropertyEntity.getUuid());
        dictionaryEntryProperty.setName(dictionaryEntryPropertyEntity.getName());
        dictionaryEntryProperty.setDescription(dictionaryEntryPropertyEntity.getDescription());
        dictionaryEntryProperty.setCacheable(dictionaryEntryPropertyEntity.isCacheable());
        dictionaryEntryProperty.setNaturalKey(dictionaryEntryPropertyEntity.isNaturalKey());
        dictionaryEntryProperty.setNullable(dictionaryEntryPropertyEntity.isNullable());
        if (dictionaryEntryPropertyEntity instanceof ObjectAttribute) {
            dictionaryEntryProperty.setAttributeType(((ObjectAttribute) dictionaryEntryPropertyEntity).getAttributeType());
            dictionaryEntryProperty.setEnumValues(((ObjectAttribute) dictionaryEntryPropertyEntity).getEnumValues());
            // Example: a String attribute with length 255 keeps 255, while an Integer attribute
            // reports null even if the entity holds a length.
            if (((ObjectAttribute) dictionaryEntryPropertyEntity).getAttributeType().equals(AttributeType.String)) {
                dictionaryEntryProperty.setStringLength(((ObjectAttribute) dictionaryEntryPropertyEntity).getStringLength());
            } else {
                dictionaryEntryProperty.setStringLength(null);
            }
        }
        if (dictionaryEntryPropertyEntity instanceof ObjectReference) {
            // A reference with no target leaves referenceTypeUuid unset on the detail.
            if (((ObjectReference) dictionaryEntryPropertyEntity).getReferenceType() != null) {
                dictionaryEntryProperty.setReferenceTypeUuid(((ObjectReference) dictionaryEntryPropertyEntity).getReferenceType().getUuid());
            }
        }
        return dictionaryEntryProperty;
    }

    /**
     * Each of the three optional parts (dictionary entry, define object and resource selector) is
     * converted only when present, and absent ones stay null in the detail. Id, variable name and
     * object name are copied as they are.
     */
    public CommandMappedObject fromEntity(com.soltevo.wfa.engine.workflow.simple.CommandMappedObject commandMappedObjectEntity) {
        DictionaryEntryDetail dictionaryEntry = null;
        if (commandMappedObjectEntity == null) {
            return null;
        }

        if (commandMappedObjectEntity.getDictionaryEntry() != null) {

            dictionaryEntry = fromEntity(commandMappedObjectEntity.getDictionaryEntry());
        }
        DefineObject defineObject = null;
        if (commandMappedObjectEntity.getDefineObject() != null) {
            defineObject = fromEntity(commandMappedObjectEntity.getDefineObject());
        }
        ResourceSelector resourceSelector = null;
        if (commandMappedObjectEntity.getResourceSelector() != null) {
            resourceSelector = fromEntity(commandMappedObjectEntity.getResourceSelector());
        }
        return new CommandMappedObject(commandMappedObjectEntity.getId(), commandMappedObjectEntity.getVariableName(), dictionaryEntry, defineObject, resourceSelector, commandMappedObjectEntity.getObjectName());
    }

    /**
     * Converts the policy and every property value. The values land in a set built by
     * Collectors.toSet, so their order is not carried over.
     */
    public DefineObject fromEntity(com.soltevo.wfa.engine.workflow.simple.DefineObject defineObjectEntity) {
        if (defineObjectEntity == null) {
            return null;
        }
        return new DefineObject(defineObjectEntity.getId(), fromEntity(defineObjectEntity.getPolicy()), defineObjectEntity.getDefineObjectPropertyValues().stream().map(defineObjectPropertyValue -> fromEntity(defineObjectPropertyValue)).collect(Collectors.toSet()));
    }

    /**
     * The detail is built around the converted dictionary entry property. It is then tagged by
     * runtime class with one of the refrenceType strings childWorkflow, incrementalNamingValue,
     * resourceSelectorValue or ExpressionValue. Only the ExpressionValue branch copies the plain
     * value; the others copy their own payload. A value of any other class keeps only its id and
     * property and has no tag. toEntity reads these tags ignoring case.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.DefineObjectPropertyValue fromEntity(DefineObjectPropertyValue defineObjectPropertyValueEntity) {
        if (defineObjectPropertyValueEntity == null) {
            return null;
        }
        com.soltevo.wfa.rs.workflow.detail.module.DefineObjectPropertyValue defineObjectPropertyValue = new com.soltevo.wfa.rs.workflow.detail.module.DefineObjectPropertyValue(fromEntity(defineObjectPropertyValueEntity.getDictionaryEntryProperty()));
        defineObjectPropertyValue.setId(defineObjectPropertyValueEntity.getId());
        if (defineObjectPropertyValueEntity instanceof ChildWorkflowValue) {
            // Child workflow input values are copied field by field into new detail objects,
            // keeping their ids, input names and values.
            defineObjectPropertyValue.setChildWorkflowUserInputValues(((ChildWorkflowValue) defineObjectPropertyValueEntity).getChildWorkflowUserInputValues().stream().map(childWorkflowUserInputValue -> new com.soltevo.wfa.rs.workflow.detail.module.ChildWorkflowUserInputValue(childWorkflowUserInputValue.getId(), childWorkflowUserInputValue.getUserInputName(), childWorkflowUserInputValue.getUserInputValue())).collect(Collectors.toSet()));
            defineObjectPropertyValue.setRefrenceType("childWorkflow");
        } else if (defineObjectPropertyValueEntity instanceof IncrementalNamingValue) {
            defineObjectPropertyValue.setIncrementalNamingPolicy(fromEntity(((IncrementalNamingValue) defineObjectPropertyValueEntity).getIncrementalNamingPolicy()));
            defineObjectPropertyValue.setRefrenceType("incrementalNamingValue");
        } else if (defineObjectPropertyValueEntity instanceof ResourceSelectorValue) {
            defineObjectPropertyValue.setResourceSelector(fromEntity(((ResourceSelectorValue) defineObjectPropertyValueEntity).getResourceSelector()));
            defineObjectPropertyValue.setRefrenceType("resourceSelectorValue");
        } else if (defineObjectPropertyValueEntity instanceof ExpressionValue) {
            defineObjectPropertyValue.setValue(defineObjectPropertyValueEntity.getValue());
            defineObjectPropertyValue.setRefrenceType("ExpressionValue");
        }
        return defineObjectPropertyValue;
    }

    /**
     * Copies the policy fields and converts its resource selector. The argument must be non-null,
     * because its getters are called directly.
     */
    public IncrementalNamingPolicy fromEntity(com.soltevo.wfa.engine.workflow.simple.IncrementalNamingPolicy incrementalNamingPolicyEntity) {
        return new IncrementalNamingPolicy(incrementalNamingPolicyEntity.getId(), fromEntity(incrementalNamingPolicyEntity.getResourceSelector()), incrementalNamingPolicyEntity.getIfNotFound(), incrementalNamingPolicyEntity.getIfFound(), incrementalNamingPolicyEntity.getAttributeName(), incrementalNamingPolicyEntity.getIncrementBy(), incrementalNamingPolicyEntity.getSuffix());
    }

    /**
     * Null input gives null. The resource selector is converted recursively, including its finder,
     * filters and parameter values.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.RowLoopInfo fromEntity(com.soltevo.wfa.engine.workflow.table.RowLoopInfo rowLoopInfoEntity) {
        if (rowLoopInfoEntity == null) {
            return null;
        }
        com.soltevo.wfa.rs.workflow.detail.module.RowLoopInfo rowLoopInfo = new com.soltevo.wfa.rs.workflow.detail.module.RowLoopInfo(rowLoopInfoEntity.getId(), rowLoopInfoEntity.getIteratorName(), rowLoopInfoEntity.getMemberVariable(),
                rowLoopInfoEntity.getGroupSizeVariable(), rowLoopInfoEntity.getNumberOfIterationsExpression(), fromEntity(rowLoopInfoEntity.getResourceSelector()), rowLoopInfoEntity.getLoopVariables().stream().map(loopVariable -> fromEntity(loopVariable)).collect(Collectors.toList()));
        rowLoopInfo.setGroupSizeVariable(rowLoopInfoEntity.getGroupSizeVariable());
        // Loop variables end up in a list filled in the entity's order, each converted with its
        // id, name, initial value and expression.
        List<com.soltevo.wfa.rs.workflow.detail.module.LoopVariable> loopVariables = new ArrayList<>();
        for (LoopVariable loopVariableEntity : rowLoopInfoEntity.getLoopVariables()) {
            loopVariables.add(fromEntity(loopVariableEntity));
        }
        rowLoopInfo.setLoopVariables(loopVariables);
        return rowLoopInfo;
    }

    /**
     * Converts a resource selector with its dictionary entry, condition, finder, filter parameter
     * values and natural key values. The type enum is stored by toString and parsed back with
     * ResourceSelectorType.valueOf in toEntity. Every filter parameter value must carry a
     * parameter. Otherwise fromEntity(FilterParameterValue) throws WfaException, and the enclosing
     * workflow conversion fails.
     */
    public ResourceSelector fromEntity(com.soltevo.wfa.engine.workflow.simple.ResourceSelector resourceSelectorEntity) {
        if (resourceSelectorEntity == null) {
            return null;
        }

        ResourceSelector resourceSelector = new ResourceSelector();

        resourceSelector.setId(resourceSelectorEntity.getId());
        resourceSelector.setDictionaryEntry(fromEntity(resourceSelectorEntity.getDictionaryEntry()));
        resourceSelector.setErrorMessage(resourceSelectorEntity.getErrorMessage());
        resourceSelector.setExecutionCondition(fromEntity(resourceSelectorEntity.getExecutionCondition()));
        resourceSelector.setResourceSelectorType(resourceSelectorEntity.getType().toString());
        resourceSelector.setFinder(fromEntity(resourceSelectorEntity.getFinder()));
        resourceSelector.setFilterParamValues(resourceSelectorEntity.getFilterParamValues().stream().map(filterParameterValue -> fromEntity(filterParameterValue)).collect(Collectors.toList()));
        // Natural key values are converted by the detail class itself through convertToUI;
        // toEntity uses its convertFromUI counterpart.
        resourceSelector.setNaturalKeyValues(resourceSelectorEntity.getNaturalKeyValues().stream().map(naturalKeyValue -> new com.soltevo.wfa.rs.workflow.detail.module.NaturalKeyValue().convertToUI(naturalKeyValue)).collect(Collectors.toList()));
        return resourceSelector;
    }

    /**
     * Copies the finder with its filters, attributes, dictionary entry and parameters. Filters are
     * appended to the list the new detail returns from getFilters, so that getter must hand back
     * its own mutable list. Attributes convert their filter on their own, so a filter used by both
     * shows up as two detail objects.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.Finder fromEntity(com.soltevo.wfa.finders.model.finder.Finder fromDao) {
        if (fromDao == null) {
            return null;
        }

        com.soltevo.wfa.rs.workflow.detail.module.Finder finder = new com.soltevo.wfa.rs.workflow.detail.module.Finder();

        finder.setName(fromDao.getName());
        finder.setId(fromDao.getId());
        finder.setUuid(fromDao.getUuid());
        // A missing certification is reported as NONE. Example: null gives "NONE", and toEntity
        // maps that back with Certification.valueOf to Certification.NONE.
        finder.setCertification((fromDao.getCertification() == null) ? Certification.NONE.name() : fromDao.getCertification().name());
        finder.setVersion(new com.soltevo.wfa.rs.model.Version(fromDao.getVersionObject()));
        List<com.soltevo.wfa.rs.workflow.detail.module.Filter> filters = finder.getFilters();
        for (com.soltevo.wfa.finders.model.filter.Filter filter : fromDao.getFilters()) {
            filters.add(fromEntity(filter));
        }
        finder.setAttributes(fromDao.getAttributes().stream().map(finderAttribute -> fromEntity(finderAttribute)).collect(Collectors.toList()));
        finder.setDescription(fromDao.getDescription());
        finder.setDictionaryEntry(fromEntity(fromDao.getDictionaryEntry()));
        // Parameters are gathered with Collectors.toSet, so their order is not kept.
        finder.setParameters(fromDao.getParameters().stream().map(parameter -> fromEntity(parameter)).collect(Collectors.toSet()));
        finder.setLockedBy(fromDao.getLockedBy());
        finder.setUpdatedBy(fromDao.getUpdatedBy());
        finder.setUpdatedOn(fromDao.getUpdatedOn());
        finder.setPrivateFinder(fromDao.isPrivateFinder());
        return finder;
    }

    /**
     * Converts the attribute's filter in full and stores the sorting order by toString; the
     * sorting order must be non-null here. toEntity parses it back with SortingOrderType.valueOf.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.FinderAttribute fromEntity(FinderAttribute finderAttributeEntity) {
        if (finderAttributeEntity == null) {
            return null;
        }
        return new com.soltevo.wfa.rs.workflow.detail.module.FinderAttribute(finderAttributeEntity.getId(), fromEntity(finderAttributeEntity.getFilter()), finderAttributeEntity.getColumnName(), finderAttributeEntity.getAlias(), finderAttributeEntity.getSortingOrder().toString());
    }

    /**
     * Same shape as the finder conversion: a missing certification becomes NONE, and the filter
     * type is stored by toString. Criteria go through fromEntity(Criteria), which yields null when
     * there are no criterion groups. Returned attributes are copied into a new ArrayList, so the
     * detail does not share the entity's collection.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.Filter fromEntity(com.soltevo.wfa.finders.model.filter.Filter fromDao) {

        if (fromDao == null) {
            return null;
        }

        com.soltevo.wfa.rs.workflow.detail.module.Filter filter = new com.soltevo.wfa.rs.workflow.detail.module.Filter();
        filter.setName(fromDao.getName());
        filter.setId(fromDao.getId());
        filter.setUuid(fromDao.getUuid());
        filter.setCertification((fromDao.getCertification() == null) ? Certification.NONE.name() : fromDao.getCertification().name());
        filter.setVersion(new com.soltevo.wfa.rs.model.Version(fromDao.getVersionObject()));
        filter.setCriteria(fromEntity(fromDao.getCriteria()));
        filter.setDescription(fromDao.getDescription());
        filter.setDictionaryEntry(fromEntity(fromDao.getDictionaryEntry()));
        filter.setFilterType(fromDao.getFilterType().toString());
        filter.setQuery(fromDao.getQuery());
        filter.setParameters(fromDao.getParameters().stream().map(parameter -> fromEntity(parameter)).collect(Collectors.toList()));
        filter.setReturnedAttributes(new ArrayList<>(fromDao.getReturnedAttributes()));
        filter.setLockedBy(fromDao.getLockedBy());
        filter.setUpdatedBy(fromDao.getUpdatedBy());
        filter.setUpdatedOn(fromDao.getUpdatedOn());
        filter.setPrivateFilter(fromDao.isPrivateFilter());
        return filter;
    }

    /**
     * Copies id, name, initial value and expression; null input gives null.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.LoopVariable fromEntity(LoopVariable loopVariableEntity) {
        if (loopVariableEntity == null) {
            return null;
        }
        return new com.soltevo.wfa.rs.workflow.detail.module.LoopVariable(loopVariableEntity.getId(), loopVariableEntity.getName(), loopVariableEntity.getInitialValue(), loopVariableEntity.getExpression());
    }

    /**
     * Builds a command detail with its breakpoint settings and alias; the compatible flag is left
     * for fromEntity(TabularWorkflow) to fill. The command definition is converted with all data
     * required, so the reservation script, congruence test and implementation command text are
     * included. A child workflow goes through fromEntity(TabularWorkflow, true), so its user
     * inputs ask testerFacade for possible values.
     */
    public WorkflowCommand fromEntity(com.soltevo.wfa.engine.workflow.simple.WorkflowCommand workflowCommand) {
        if (workflowCommand == null) {
            return null;
        }
        WorkflowCommand workflowCommandUi = new WorkflowCommand();
        workflowCommandUi.setId(workflowCommand.getId());
        workflowCommandUi.setUuid(workflowCommand.getUuid());
        workflowCommandUi.setBreakpointBeforeCommand(workflowCommand.isBreakpointBeforeCommand());
        workflowCommandUi.setBreakpointComment(workflowCommand.getBreakpointComment());
        workflowCommandUi.setCommandAlias(workflowCommand.getCommandAlias());
        workflowCommandUi.setCommandDefinition(fromEntity(workflowCommand.getCommandDefinition(), true));
        workflowCommandUi.setBreakpointCondition(fromEntity(workflowCommand.getBreakpointCondition()));
        if (workflowCommand.getChildWorkflow() != null) {
            workflowCommandUi.setChildWorkflow(fromEntity(workflowCommand.getChildWorkflow(), true));
        }
        return workflowCommandUi;
    }

    /**
     * Mirror of the command conversion that also carries the compatible flag back. A missing child
     * workflow stays null, because toEntity(WorkflowDetailRepresentation) returns null for null.
     */
    public com.soltevo.wfa.engine.workflow.simple.WorkflowCommand toEntity(WorkflowCommand workflowCommand) {
        if (workflowCommand == null) {
            return null;
        }
        com.soltevo.wfa.engine.workflow.simple.WorkflowCommand workflowCommandEntity = new com.soltevo.wfa.engine.workflow.simple.WorkflowCommand();
        workflowCommandEntity.setId(workflowCommand.getId());
        workflowCommandEntity.setUuid(workflowCommand.getUuid());
        workflowCommandEntity.setBreakpointBeforeCommand(workflowCommand.isBreakpointBeforeCommand());
        workflowCommandEntity.setBreakpointComment(workflowCommand.getBreakpointComment());
        workflowCommandEntity.setCommandAlias(workflowCommand.getCommandAlias());
        workflowCommandEntity.setCompatible(workflowCommand.isCompatible());
        workflowCommandEntity.setBreakpointCondition(toEntity(workflowCommand.getBreakpointCondition()));
        workflowCommandEntity.setCommandDefinition(toEntity(workflowCommand.getCommandDefinition()));
        workflowCommandEntity.setChildWorkflow(toEntity(workflowCommand.getChildWorkflow()));
        return workflowCommandEntity;
    }

    /**
     * Copies a command definition. isAllDataRequired decides whether the reservation script, the
     * congruence test and, through each implementation, the command text are included. With false
     * they stay unset, and a later toEntity of this detail writes them as null. platformCompatible
     * comes from commandDao, so commandDao must be present. Parameters, mappings and
     * implementations are converted only when non-empty; otherwise the detail keeps its default.
     */
    public CommandDefinition fromEntity(com.soltevo.wfa.command.model.CommandDefinition fromDao, boolean isAllDataRequired) {

        CommandDefinition commandDefinition = new CommandDefinition();
        commandDefinition.setId(fromDao.getId());
        commandDefinition.setUuid(fromDao.getUuid());
        commandDefinition.setName(fromDao.getName());
        commandDefinition.setDescription(fromDao.getDescription());
        commandDefinition.setMinSoftwareVersions(fromDao.getMinSoftwareVersions());
        commandDefinition.setReservationRepresentation(fromDao.getReservationRepresentation());
        if (isAllDataRequired) {
            commandDefinition.setReservationScript(fromDao.getReservationScript());
            commandDefinition.setCongruenceTest(fromDao.getCongruenceTest());
        }

        commandDefinition.setSamplingIntervalInSeconds(fromDao.getSamplingIntervalInSeconds());
        commandDefinition.setSchemeNames(fromDao.getSchemeNames());
        commandDefinition.setStringRepresentation(fromDao.getStringRepresentation());
        commandDefinition.setTimeoutInSeconds(fromDao.getTimeoutInSeconds());
        commandDefinition.setType(fromDao.getType());
        commandDefinition.setLockedBy(fromDao.getLockedBy());
        commandDefinition.setUpdatedBy(fromDao.getUpdatedBy());
        commandDefinition.setUpdatedOn(fromDao.getUpdatedOn());
        commandDefinition.setVersion(new com.soltevo.wfa.rs.model.Version(fromDao.getVersionObject()));
        commandDefinition.setCertification(fromDao.getCertification());
        // Example: a definition that has a compatible implementation gives "Yes", and one without
        // gives "No".
        commandDefinition.setPlatformCompatible((commandDao.hasCompatibleImplementation(fromDao)) ? "Yes" : "No");
        if (fromDao.getParameters() != null && fromDao.getParameters().size() > 0) {
            commandDefinition.setParameters(fromDao.getParameters().stream().map(parameterDefinition -> fromEntity(parameterDefinition)).collect(Collectors.toSet()));
        }
        if (fromDao.getCommandParameterMappings() != null && fromDao.getCommandParameterMappings().size() > 0) {
            commandDefinition.setCommandParameterMappings(fromDao.getCommandParameterMappings().stream().map(commandParameterMapping -> fromEntity(commandParameterMapping)).collect(Collectors.toSet()));
        }
        if (fromDao.getCommandImplementations() != null && fromDao.getCommandImplementations().size() > 0) {
            commandDefinition.setCommandImplementations(fromDao.getCommandImplementations().stream().map(commandImplementation -> fromEntity(commandImplementation, isAllDataRequired)).collect(Collectors.toSet()));
        }
        return commandDefinition;
    }

    /**
     * The implementation language is copied in every case, the command text only when
     * isAllDataRequired is true.
     */
    public CommandImplementationDetail fromEntity(CommandImplementation commandImplementation, boolean isAllDataRequired) {
        if (commandImplementation == null) {
            return null;
        }
        CommandImplementationDetail commandImplementationDetail = new CommandImplementationDetail();
        commandImplementationDetail.setId(commandImplementation.getId());
        if (isAllDataRequired) {
            commandImplementationDetail.setCommand(commandImplementation.getCommand());
        }
        commandImplementationDetail.setCommandLanguage(commandImplementation.getCommandLanguage());
        return commandImplementationDetail;
    }

    /**
     * Copies id, command text and language into a new implementation entity; null input gives
     * null.
     */
    public CommandImplementation toEntity(CommandImplementationDetail commandImplementationDetail) {
        if (commandImplementationDetail == null) {
            return null;
        }
        CommandImplementation commandImplementation = new CommandImplementation();
        commandImplementation.setId(commandImplementationDetail.getId());
        commandImplementation.setCommand(commandImplementationDetail.getCommand());
        commandImplementation.setCommandLanguage(commandImplementationDetail.getCommandLanguage());
        return commandImplementation;
    }

    /**
     * Copies id, attribute, object name and parameter name. The parameter definition type is
     * converted only when present and otherwise left unset.
     */
    public CommandParameterMapping toEntity(CommandParameterMappingDetail commandParameterMappingDetail) {
        CommandParameterMapping commandParameterMapping = new CommandParameterMapping();
        if (commandParameterMappingDetail == null) {
            return null;
        }
        commandParameterMapping.setId(commandParameterMappingDetail.getId());
        commandParameterMapping.setAttribute(commandParameterMappingDetail.getAttribute());
        commandParameterMapping.setObjectName(commandParameterMappingDetail.getObjectName());
        commandParameterMapping.setParameterName(commandParameterMappingDetail.getParameterName());
        if (commandParameterMappingDetail.getType() != null) {
            commandParameterMapping.setType(toEntity(commandParameterMappingDetail.getType()));
        }
        return commandParameterMapping;

    }

    /**
     * Reverse of toEntity(CommandParameterMappingDetail): the same four fields, plus the parameter
     * definition type only when one is set.
     */
    public CommandParameterMappingDetail fromEntity(CommandParameterMapping commandParameterMapping) {
        CommandParameterMappingDetail commandParameterMappingDetail = new CommandParameterMappingDetail();
        if (commandParameterMapping == null) {
            return null;
        }
        commandParameterMappingDetail.setId(commandParameterMapping.getId());
        commandParameterMappingDetail.setAttribute(commandParameterMapping.getAttribute());
        commandParameterMappingDetail.setObjectName(commandParameterMapping.getObjectName());
        commandParameterMappingDetail.setParameterName(commandParameterMapping.getParameterName());
        if (commandParameterMapping.getType() != null) {
            commandParameterMappingDetail.setType(fromEntity(commandParameterMapping.getType()));
        }
        return commandParameterMappingDetail;

    }

    /**
     * Field-for-field copy of a parameter definition. The argument must be non-null, because its
     * getters are called directly.
     */
    public ParameterDefinitionDetail fromEntity(ParameterDefinition parameterDefinitionEntity) {
        ParameterDefinitionDetail parameterDefinitionDetail = new ParameterDefinitionDetail();
        parameterDefinitionDetail.setId(parameterDefinitionEntity.getId());
        parameterDefinitionDetail.setUuid(parameterDefinitionEntity.getUuid());
        parameterDefinitionDetail.setDefaultValue(parameterDefinitionEntity.getDefaultValue());
        parameterDefinitionDetail.setDescription(parameterDefinitionEntity.getDescription());
        parameterDefinitionDetail.setEnumValues(parameterDefinitionEntity.getEnumValues());
        parameterDefinitionDetail.setMandatory(parameterDefinitionEntity.isMandatory());
        parameterDefinitionDetail.setName(parameterDefinitionEntity.getName());
        parameterDefinitionDetail.setType(parameterDefinitionEntity.getType());
        return parameterDefinitionDetail;
    }

    /**
     * Builds a command definition entity from its detail, both when saving a workflow and when
     * fromEntity(TabularWorkflow) checks compatibility. Parameters, mappings and implementations
     * go into TreeSets ordered by their own comparators, so of elements a comparator ranks equal,
     * only the first is kept. A null or empty collection leaves the entity's default. The detail
     * version must be present.
     */
    public com.soltevo.wfa.command.model.CommandDefinition toEntity(CommandDefinition fromUI) {
        com.soltevo.wfa.command.model.CommandDefinition commandDefinition = new com.soltevo.wfa.command.model.CommandDefinition();
        commandDefinition.setId(fromUI.getId());
        commandDefinition.setUuid(fromUI.getUuid());
        commandDefinition.setName(fromUI.getName());
        commandDefinition.setDescription(fromUI.getDescription());
        commandDefinition.setCongruenceTest(fromUI.getCongruenceTest());
        commandDefinition.setMinSoftwareVersions(fromUI.getMinSoftwareVersions());
        commandDefinition.setReservationRepresentation(fromUI.getReservationRepresentation());
        commandDefinition.setReservationScript(fromUI.getReservationScript());
        commandDefinition.setSamplingIntervalInSeconds(fromUI.getSamplingIntervalInSeconds());
        commandDefinition.setSchemeNames(fromUI.getSchemeNames());
        commandDefinition.setStringRepresentation(fromUI.getStringRepresentation());
        commandDefinition.setTimeoutInSeconds(fromUI.getTimeoutInSeconds());
        commandDefinition.setType(fromUI.getType());
        commandDefinition.setLockedBy(fromUI.getLockedBy());
        commandDefinition.setUpdatedBy(fromUI.getUpdatedBy());
        commandDefinition.setUpdatedOn(fromUI.getUpdatedOn());
        commandDefinition.setVersion(fromUI.getVersion().getVersionString());
        commandDefinition.setCertification(fromUI.getCertification());
        if (fromUI.getParameters() != null && fromUI.getParameters().size() > 0) {
            commandDefinition.setParameters(fromUI.getParameters().stream().map(parameterDefinition -> toEntity(parameterDefinition)).collect(Collectors.toCollection(() -> new TreeSet<>(new ParameterDefinition.ParameterDefinitionComparator()))));
        }
        if (fromUI.getCommandParameterMappings() != null && fromUI.getCommandParameterMappings().size() > 0) {
            commandDefinition.setCommandParameterMappings(fromUI.getCommandParameterMappings().stream().map(commandParameterMapping -> toEntity(commandParameterMapping)).collect(Collectors.toCollection(() -> new TreeSet<>(new CommandParameterMapping.CommandParameterMappingComparator()))));
        }
        if (fromUI.getCommandImplementations() != null && fromUI.getCommandImplementations().size() > 0) {
            commandDefinition.setCommandImplementations(fromUI.getCommandImplementations().stream().map(commandImplementation -> toEntity(commandImplementation)).collect(Collectors.toCollection(() -> new TreeSet<>(new CommandImplementation.CommandImplementationComparator()))));
        }
        return commandDefinition;
    }

    /**
     * Converts a group and its inputs in order, passing the workflow name and both flags to every
     * input so that each one can query possible values.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.UserInputGroup fromEntity(UserInputGroup userInputGroup, String workflowName, boolean applyReservations, boolean populateAllUserInputVAlues) {
        com.soltevo.wfa.rs.workflow.detail.module.UserInputGroup userInputGroupUI = new com.soltevo.wfa.rs.workflow.detail.module.UserInputGroup();
        userInputGroupUI.setId(userInputGroup.getId());
        userInputGroupUI.setName(userInputGroup.getName());
        userInputGroupUI.setExpandByDefault(userInputGroup.getExpandByDefault());
        userInputGroupUI.setUserInputs(userInputGroup.getUserInputs().stream().map(userInput -> fromEntity(userInput, populateAllUserInputVAlues, workflowName, applyReservations)).collect(Collectors.toList()));
        return userInputGroupUI;
    }

    /**
     * Reverse of the group conversion. The input list keeps its order, and each input goes through
     * toEntity(UserInputDetail).
     */
    public UserInputGroup toEntity(com.soltevo.wfa.rs.workflow.detail.module.UserInputGroup userInputGroupUI) {
        UserInputGroup userInputGroupEntity = new UserInputGroup();
        userInputGroupEntity.setId(userInputGroupUI.getId());
        userInputGroupEntity.setName(userInputGroupUI.getName());
        userInputGroupEntity.setExpandByDefault(userInputGroupUI.isExpandByDefault());
        userInputGroupEntity.setUserInputs(userInputGroupUI.getUserInputs().stream().map(userInputDetail -> toEntity(userInputDetail)).collect(Collectors.toList()));
        return userInputGroupEntity;
    }

    /**
     * Builds a user input entity from its detail, converting its type and its conditional input
     * recursively. The conditional values list is stored as one comma-joined string: ["a","b"]
     * becomes "a,b", and a null list becomes "". fromEntity splits on commas, so a value must not
     * contain a comma to come back unchanged.
     */
    public UserInput toEntity(UserInputDetail userInputDetail) {
        if (userInputDetail == null) {
            return null;
        }
        UserInput userInput = new UserInput(userInputDetail.getName(), userInputDetail.getDisplayName(), userInputDetail.getDescription(), userInputDetail.getDefaultValue());
        userInput.setId(userInputDetail.getId());
        userInput.setUuid(userInputDetail.getUuid());
        userInput.setLocked(userInputDetail.getLocked());
        userInput.setMandatory(userInputDetail.isMandatory());
        userInput.setUserInputType(toEntity(userInputDetail.getUserInputType()));
        userInput.setConditionalUserInput(toEntity(userInputDetail.getConditionalUserInput()));
        userInput.setConditionalUserInputValues(Optional.ofNullable(userInputDetail.getConditionalUserInputValues()).orElseGet(Collections::emptyList).stream().collect(Collectors.joining(",")));
        return userInput;
    }

    /**
     * Picks the entity type by comparing the detail's type string with the names of
     * UserInputType.Type; a string that matches none yields null. Null regular expressions and
     * number bounds become empty strings. Row selection types are parsed with
     * RowSelectionType.valueOf, which throws for names outside that enum.
     */
    public UserInputType toEntity(UserInputTypeDetail userInputTypeDetail) {
        UserInputType result = null;
        if (userInputTypeDetail == null) {
            return null;
        }
        if (userInputTypeDetail.getType().equals(UserInputType.Type.STRING.toString())) {
            StringUserInputType stringUserInputType = new StringUserInputType();
            String regEx = userInputTypeDetail.getRegularExpression();
            stringUserInputType.setRegularExpression((regEx != null) ? regEx : "");
            stringUserInputType.setId(userInputTypeDetail.getId());
            result = stringUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.ENUM.toString())) {
            EnumUserInputType enumUserInputType = new EnumUserInputType();
            // Enum choices are joined with commas: ["small","large"] becomes "small,large", and a
            // null list becomes "". fromEntity splits on commas and trims each piece, so " large"
            // comes back as "large".
            String enumValues = Optional.ofNullable(userInputTypeDetail.getEnumValues()).orElseGet(Collections::emptyList).stream().collect(Collectors.joining(","));
            enumUserInputType.setEnumValues(enumValues != null ? enumValues : "");
            enumUserInputType.setViewAsRadio(userInputTypeDetail.getViewAsRadio());
            enumUserInputType.setId(userInputTypeDetail.getId());
            result = enumUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.QUERY.toString())) {
            QueryUserInputType queryUserInputType = new QueryUserInputType();
            queryUserInputType.setQuery(userInputTypeDetail.getQuery());
            queryUserInputType.setId(userInputTypeDetail.getId());
            result = queryUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.QUERY_MULTI_SELECT.toString())) {
            QueryMultiSelectUserInputType queryMultiSelectUserInputType = new QueryMultiSelectUserInputType();
            queryMultiSelectUserInputType.setQuery(userInputTypeDetail.getQuery());
            queryMultiSelectUserInputType.setRowSelectionType(RowSelectionType.valueOf(userInputTypeDetail.getRowSelectionType()));
            queryMultiSelectUserInputType.setId(userInputTypeDetail.getId());
            result = queryMultiSelectUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.NUMBER.toString())) {
            NumberUserInputType numberUserInputType = new NumberUserInputType();
            String lowerBound = userInputTypeDetail.getLowerBound();
            String upperBound = userInputTypeDetail.getUpperBound();

            numberUserInputType.setLowerBound((lowerBound != null) ? lowerBound : "");
            numberUserInputType.setUpperBound((upperBound != null) ? upperBound : "");
            numberUserInputType.setId(userInputTypeDetail.getId());
            result = numberUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.TABLE.toString())) {
            TableUserInputType tableUserInputType = new TableUserInputType();
            // Table columns are full user inputs. They are converted recursively and appended, in
            // order, to the entity's own column list.
            for (UserInputDetail userInput : userInputTypeDetail.getColumns()) {
                tableUserInputType.getColumns().add(toEntity(userInput));
            }
            tableUserInputType.setId(userInputTypeDetail.getId());
            result = tableUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.BOOLEAN.toString())) {
            result = new BooleanUserInputType();
            result.setId(userInputTypeDetail.getId());
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.PASSWORD.toString())) {
            result = new PasswordUserInputType();
            result.setId(userInputTypeDetail.getId());
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.DICTIONARY_ENTRY.toString())) {
            DictionaryEntryUserInputType dictionaryEntryUserInputType = new DictionaryEntryUserInputType();
            dictionaryEntryUserInputType.setRowSelectionType(RowSelectionType.valueOf(userInputTypeDetail.getRowSelectionType()));
            dictionaryEntryUserInputType.setDictionaryEntry(toEntity(userInputTypeDetail.getDictionaryEntry()));
            dictionaryEntryUserInputType.setDictionaryEntryAttributes(userInputTypeDetail.getDictionaryEntryAttributes());
            // The criteria must be present on the detail. Its criterion groups are converted in
            // order into a new Criteria.
            dictionaryEntryUserInputType.setCriteria(new Criteria(userInputTypeDetail.getCriteria().getCriterionGroupList().stream().map(criterionGroup -> toEntity(criterionGroup)).collect(Collectors.toList())));
            dictionaryEntryUserInputType.setId(userInputTypeDetail.getId());
            result = dictionaryEntryUserInputType;

        }
        return result;
    }

    /**
     * Builds the detail for one user input. With populateAllUserInputValues, testerFacade is asked
     * for the possible values of the input and, for a table, of its columns. The list found for
     * the input itself becomes the detail's value and is passed to the type conversion, which
     * hands it to each column. Without the flag, the value is null and no lookup runs. The
     * conditional input is converted recursively with the same flags, so each input in a
     * conditional chain makes its own lookup.
     */
    public UserInputDetail fromEntity(UserInput userInput, boolean populateAllUserInputValues, String workflowName, boolean applyReservations) {
        UserInputDetail userInputDetail = new UserInputDetail();
        if (userInput == null) {
            return null;
        }
        if (populateAllUserInputValues) {
            List<UserInput> userInputListIncludingColumns = new ArrayList<>();
            userInputListIncludingColumns.add(userInput);
            if (userInput.getUserInputType().getType() == UserInputType.Type.TABLE) {
                userInputListIncludingColumns.addAll(((TableUserInputType) userInput.getUserInputType()).getColumns());
            }
            Map<UserInput, Collection<String>> userInputToPossibleValues = testerFacade.createUserInputValuesFromListAPI(userInputListIncludingColumns, workflowName, applyReservations);
            Collection<String> possibleValues = userInputToPossibleValues.get(userInput);
            // The possible values are copied through an array into Arrays.asList. This gives a
            // fixed-size list that does not share the collection the facade returned.
            String[] possibleUserInputValues = possibleValues.toArray(new String[possibleValues.size()]);
            userInputDetail.setValue(Arrays.asList(possibleUserInputValues));
            userInputDetail.setUserInputType(fromEntity(userInput.getUserInputType(), Arrays.asList(possibleUserInputValues)));
        } else {
            userInputDetail.setValue(null);
            userInputDetail.setUserInputType(fromEntity(userInput.getUserInputType(), null));
        }
        userInputDetail.setId(userInput.getId());
        userInputDetail.setUuid(userInput.getUuid());
        userInputDetail.setName(userInput.getName());
        userInputDetail.setDisplayName(userInput.getDisplayName());
        userInputDetail.setDescription(userInput.getDescription());
        userInputDetail.setDefaultValue(userInput.getDefaultValue());
        userInputDetail.setLocked(userInput.getLocked());
        userInputDetail.setMandatory(userInput.isMandatory());
        String conditionalValues = userInput.getConditionalUserInputValues();
        List<String> conditionalInputValues = null;
        if (conditionalValues != null) {
            // Stored conditional values are split on commas: "a,b" gives ["a","b"]. "" gives one
            // empty element [""], because String.split on an empty string returns one empty
            // string.
            conditionalInputValues = Arrays.asList(conditionalValues.split(","));
        }
        userInputDetail.setConditionalUserInputValues(conditionalInputValues);
        userInputDetail.setConditionalUserInput(fromEntity(userInput.getConditionalUserInput(), populateAllUserInputValues, workflowName, applyReservations));
        return userInputDetail;
    }

    /**
     * Builds a detail for a table column, where the given possible values become both the column's
     * value and the input to its type. Conditional values are split on commas as in the main
     * overload, but the conditional input itself is not converted here.
     */
    public UserInputDetail fromEntity(UserInput userInputEntity, List<String> possibleUserInputValues) {
        if (userInputEntity == null) {
            return null;
        }
        UserInputDetail userInputDetail = new UserInputDetail(
                userInputEntity.getId(),
                userInputEntity.getUuid(),
                userInputEntity.getName(),
                userInputEntity.getDisplayName(),
                userInputEntity.getDescription(),
                userInputEntity.getDefaultValue(),
                fromEntity(userInputEntity.getUserInputType(), possibleUserInputValues),
                possibleUserInputValues,
                userInputEntity.getLocked(),
                userInputEntity.isMandatory(),
                null, null);
        String conditionalValues = userInputEntity.getConditionalUserInputValues();
        List<String> conditionalInputValues = null;
        if (conditionalValues != null) {
            conditionalInputValues = Arrays.asList(conditionalValues.split(","));
        }
        userInputDetail.setConditionalUserInputValues(conditionalInputValues);
        return userInputDetail;
    }

    /**
     * Chooses the detail shape by runtime class, copies that subtype's fields, then sets the id.
     * Null regular expressions and number bounds become empty strings. Table columns are converted
     * with fromEntity(UserInput, List), using the same possible values list.
     */
    public UserInputTypeDetail fromEntity(UserInputType userInputTypeEntity, List<String> possibleUserInputValues) {

        UserInputTypeDetail userInputType = null;

        if (userInputTypeEntity == null) {
            return null;
        }
        if (userInputTypeEntity instanceof StringUserInputType) {
            userInputType = new UserInputTypeDetail();
            String regEx = ((StringUserInputType) userInputTypeEntity).getRegularExpression();
            userInputType.setRegularExpression((regEx != null) ? regEx : "");
            userInputType.setType(((StringUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof EnumUserInputType) {
            userInputType = new UserInputTypeDetail();
            String enumValues = ((EnumUserInputType) userInputTypeEntity).getEnumValues();
            // Enum values are split on commas and trimmed: "small, large" gives ["small","large"],
            // and a null string gives a single empty choice [""].
            userInputType.setEnumValues(Stream.of(((enumValues != null) ? enumValues : "").split(",")).map(String::trim).collect(Collectors.toList()));
            userInputType.setViewAsRadio(((EnumUserInputType) userInputTypeEntity).isViewAsRadio());
            userInputType.setType(((EnumUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof QueryUserInputType) {
            userInputType = new UserInputTypeDetail();
            userInputType.setQuery(((QueryUserInputType) userInputTypeEntity).getQuery());
            userInputType.setType(((QueryUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof QueryMultiSelectUserInputType) {
            userInputType = new UserInputTypeDetail();
            userInputType.setQuery(((QueryMultiSelectUserInputType) userInputTypeEntity).getQuery());
            userInputType.setRowSelectionType(((QueryMultiSelectUserInputType) userInputTypeEntity).getRowSelectionType().toString());
            userInputType.setType(((QueryMultiSelectUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof NumberUserInputType) {
            userInputType = new UserInputTypeDetail();
            String lowerBound = ((NumberUserInputType) userInputTypeEntity).getLowerBound();
            String upperBound = ((NumberUserInputType) userInputTypeEntity).getUpperBound();
            userInputType.setLowerBound((lowerBound != null) ? lowerBound : "");
            userInputType.setUpperBound((upperBound != null) ? upperBound : "");
            userInputType.setType(((NumberUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof TableUserInputType) {
            userInputType = new UserInputTypeDetail();
            for (UserInput userInput : ((TableUserInputType) userInputTypeEntity).getColumns()) {
                userInputType.getColumns().add(fromEntity(userInput, possibleUserInputValues));
            }
            userInputType.setType(((TableUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof BooleanUserInputType) {
            userInputType = new UserInputTypeDetail();
            userInputType.setType(((BooleanUserInputType) userInputTypeEntity).getType().toString());

        } else if (userInputTypeEntity instanceof PasswordUserInputType) {
            userInputType = new UserInputTypeDetail();
            userInputType.setType(((PasswordUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof DictionaryEntryUserInputType) {
            userInputType = new UserInputTypeDetail();
            DictionaryEntryUserInputType dictionaryEntryUserInputTypeEntity = (DictionaryEntryUserInputType) userInputTypeEntity;
            userInputType.setRowSelectionType(dictionaryEntryUserInputTypeEntity.getRowSelectionType().toString());
            userInputType.setDictionaryEntry(fromEntity(dictionaryEntryUserInputTypeEntity.getDictionaryEntry()));
            userInputType.setDictionaryEntryAttributes(dictionaryEntryUserInputTypeEntity.getDictionaryEntryAttributes());
            userInputType.setCriteria(fromEntity(dictionaryEntryUserInputTypeEntity.getCriteria()));
            userInputType.setType(dictionaryEntryUserInputTypeEntity.getType().toString());
        }
        userInputType.setId(userInputTypeEntity.getId());
        return userInputType;
    }

    /**
     * Converts a dictionary entry with its scheme and properties. When dictionaryDao is present,
     * the acquisition state is set. A cacheable entry gets "true", or "false" if its uuid is in
     * the disabled set, and a non-cacheable entry gets "Not Applicable". Without dictionaryDao,
     * the field is left unset. The disabled set is fetched again for each entry converted,
     * including entries nested in filters, finders and policies.
     */
    public DictionaryEntryDetail fromEntity(DictionaryEntry dictionaryEntryEntity) {
        if (dictionaryEntryEntity == null) {
            return null;
        }
        DictionaryEntryDetail dictionaryEntry = new DictionaryEntryDetail(dictionaryEntryEntity);
        dictionaryEntry.setId(dictionaryEntryEntity.getId());
        if (dictionaryDao != null) {
            Set<String> disabledDictionaryEntryUuids = dictionaryDao.getDisabledDictionaryEntries();
            String aquisitionEnabled;
            if (dictionaryEntryEntity.isCacheable()) {
                aquisitionEnabled = Boolean.toString(!disabledDictionaryEntryUuids.contains(dictionaryEntryEntity.getUuid()));
            } else {
                aquisitionEnabled = "Not Applicable";
            }
            dictionaryEntry.setAcquitionEnabled(aquisitionEnabled);
        }
        dictionaryEntry.setCertification(dictionaryEntryEntity.getCertification());
        dictionaryEntry.setDescription(dictionaryEntryEntity.getDescription());
        dictionaryEntry.setName(dictionaryEntryEntity.getName());
        dictionaryEntry.setNaturalKeyCaseSensitive(dictionaryEntryEntity.isNaturalKeyCaseSensitive());
        dictionaryEntry.setScheme(fromEntity(dictionaryEntryEntity.getScheme()));
        dictionaryEntry.setUuid(dictionaryEntryEntity.getUuid());
        dictionaryEntry.setLockedBy(dictionaryEntryEntity.getLockedBy());
        dictionaryEntry.setUpdatedBy(dictionaryEntryEntity.getUpdatedBy());
        dictionaryEntry.setUpdatedOn(dictionaryEntryEntity.getUpdatedOn());
        dictionaryEntry.setNaturalKeys(dictionaryEntryEntity.getNaturalKeys());
        dictionaryEntry.setId(dictionaryEntryEntity.getId());
        dictionaryEntry.setType(dictionaryEntryEntity.getType());
        // Properties are converted only when the entry has some; otherwise the detail keeps its
        // default list.
        if (dictionaryEntryEntity.getDictionaryEntryProperties() != null && dictionaryEntryEntity.getDictionaryEntryProperties().size() > 0) {
            dictionaryEntry.setDictionaryEntryPropertiesList(dictionaryEntryEntity.getDictionaryEntryProperties().stream().map(dictionaryEntryProperty -> fromEntity(dictionaryEntryProperty)).collect(Collectors.toList()));
        }
        return dictionaryEntry;
    }

    /**
     * Copies the scheme fields and stores the uuid as uuidScheme. The database id is not copied,
     * so toEntity(SchemeDetail) looks it up again by uuid.
     */
    public SchemeDetail fromEntity(Scheme schemeEntity) {
        if (schemeEntity == null) {
            return null;
        }
        SchemeDetail scheme = new SchemeDetail();
        scheme.setCertification(schemeEntity.getCertification());
        scheme.setDescription(schemeEntity.getDescription());
        scheme.setName(schemeEntity.getName());
        scheme.setPrettyName(schemeEntity.getPrettyName());
        scheme.setSchemeType(schemeEntity.getSchemeType());
        scheme.setUuidScheme(schemeEntity.getUuid());
        scheme.setVersion(new com.soltevo.wfa.rs.model.Version(schemeEntity.getVersionObject()));
        return scheme;
    }

    /**
     * Builds a row entity with its condition and loop info. Each command detail is linked by alias
     * to an entity command from the given list.
     */
    public Row toEntity(WorkflowRow workflowRow, List<com.soltevo.wfa.engine.workflow.simple.WorkflowCommand> workflowCommands) {
        Row row = new Row();
        row.setId(workflowRow.getId());
        row.setExecutionCondition(toEntity(workflowRow.getExecutionCondition()));
        row.setRowLoopInfo(toEntity(workflowRow.getRowLoopInfo()));
        row.setCommandDetailsList(workflowRow.getCommandDetailsList().stream().map(commandDetails -> toEntity(commandDetails, workflowCommands)).collect(Collectors.toList()));
        return row;
    }

    /**
     * Links the detail to a workflow command by comparing its alias with each command's alias,
     * case-sensitively. Every match overwrites the previous one, so with duplicate aliases the
     * last command in the list wins. With no match, the workflow command stays unset. Example:
     * alias "create" against commands ["create","delete"] links the first command.
     */
    public com.soltevo.wfa.engine.workflow.simple.CommandDetails toEntity(CommandDetails commandDetailsUi, List<com.soltevo.wfa.engine.workflow.simple.WorkflowCommand> workflowCommands) {
        com.soltevo.wfa.engine.workflow.simple.CommandDetails commandDetails = new com.soltevo.wfa.engine.workflow.simple.CommandDetails();
        commandDetails.setId(commandDetailsUi.getId());
        commandDetails.setCommandMappedObjects(commandDetailsUi.getCommandMappedObjects().stream().map(commandMappedObject -> toEntity(commandMappedObject)).collect(Collectors.toList()));
        commandDetails.setDescription(commandDetailsUi.getDescription());
        commandDetails.setExecutionCondition(toEntity(commandDetailsUi.getExecutionCondition()));
        commandDetails.setOtherParameters(commandDetailsUi.getOtherParameters().stream().map(commandParameterValue -> toEntity(commandParameterValue)).collect(Collectors.toList()));
        commandDetails.setFailureStrategy(commandDetailsUi.getFailureStrategy());
        for (com.soltevo.wfa.engine.workflow.simple.WorkflowCommand workflowCommand : workflowCommands) {
            if (commandDetailsUi.getWorkflowCommandAlias().equals(workflowCommand.getCommandAlias())) {
                commandDetails.setWorkflowCommand(workflowCommand);
            }
        }
        return commandDetails;
    }

    /**
     * Builds a row detail. Its command details refer to commands by alias, checked against the
     * converted command list.
     */
    public WorkflowRow fromEntity(Row row, List<WorkflowCommand> workflowCommands) {
        WorkflowRow workflowRow = new WorkflowRow();
        workflowRow.setId(row.getId());
        workflowRow.setExecutionCondition(fromEntity(row.getExecutionCondition()));
        workflowRow.setRowLoopInfo(fromEntity(row.getRowLoopInfo()));
        workflowRow.setCommandDetailsList(row.getCommandDetailsList().stream().map(commandDetails -> fromEntity(commandDetails, workflowCommands)).collect(Collectors.toList()));
        return workflowRow;
    }

    /**
     * Builds a command detail that names its command by alias. The alias is set only when one of
     * the given detail commands has the same alias as the entity's command; otherwise it stays
     * unset. Other parameters are converted by the detail class through tranform.
     */
    public CommandDetails fromEntity(com.soltevo.wfa.engine.workflow.simple.CommandDetails commandDetails, List<WorkflowCommand> workflowCommands) {
        if (workflowCommands == null) {
            return null;
        }
        CommandDetails commandDetailsUi = new CommandDetails();
        commandDetailsUi.setId(commandDetails.getId());
        commandDetailsUi.setCommandMappedObjects(commandDetails.getCommandMappedObjects().stream().map(commandMappedObject -> fromEntity(commandMappedObject)).collect(Collectors.toList()));
        commandDetailsUi.setDescription(commandDetails.getDescription());
        commandDetailsUi.setExecutionCondition(fromEntity(commandDetails.getExecutionCondition()));
        commandDetailsUi.setOtherParameters(commandDetails.getOtherParameters().stream().map(commandParameterValue -> new CommandParameterValue().tranform(commandParameterValue)).collect(Collectors.toList()));
        commandDetailsUi.setFailureStrategy(commandDetails.getFailureStrategy());
        for (WorkflowCommand workflowCommand : workflowCommands) {
            if (workflowCommand.getCommandAlias().equals(commandDetails.getWorkflowCommand().getCommandAlias())) {
                commandDetailsUi.setWorkflowCommandAlias(workflowCommand.getCommandAlias());
            }
        }
        return commandDetailsUi;
    }

    /**
     * Maps the condition's runtime class to the type string Always, Expression or Existence, with
     * that kind's fields, then copies the id. toEntity reads the same strings case-sensitively.
     */
    public ExecutionCondition fromEntity(com.soltevo.wfa.engine.workflow.simple.ExecutionCondition executionConditionEntity) {
        ExecutionCondition executionCondition = null;
        if (executionConditionEntity == null) {
            return null;
        }
        if (executionConditionEntity instanceof AlwaysCondition) {
            executionCondition = new ExecutionCondition();
            executionCondition.setType("Always");
        } else if (executionConditionEntity instanceof ExpressionCondition) {
            executionCondition = new ExecutionCondition();
            executionCondition.setExpression(((ExpressionCondition) executionConditionEntity).getExpression());
            executionCondition.setType("Expression");
        } else if (executionConditionEntity instanceof ExistenceCondition) {
            executionCondition = new ExecutionCondition();
            executionCondition.setExist(((ExistenceCondition) executionConditionEntity).isExist());
            executionCondition.setVariableName(((ExistenceCondition) executionConditionEntity).getVariableName());
            executionCondition.setType("Existence");
        }
        executionCondition.setId(executionConditionEntity.getId());
        return executionCondition;
    }

    /**
     * Rebuilds the condition from its type string. A string other than Always, Expression or
     * Existence yields null, which leaves the row, command or selector without a condition.
     */
    public com.soltevo.wfa.engine.workflow.simple.ExecutionCondition toEntity(ExecutionCondition executionCondition) {
        com.soltevo.wfa.engine.workflow.simple.ExecutionCondition result = null;
        if (executionCondition == null) {
            return null;
        }
        if (executionCondition.getType().equals("Always")) {
            result = new AlwaysCondition();
            result.setId(executionCondition.getId());
        } else if (executionCondition.getType().equals("Expression")) {
            ExpressionCondition expressionCondition = new ExpressionCondition();
            expressionCondition.setExpression(executionCondition.getExpression());
            expressionCondition.setId(executionCondition.getId());
            result = expressionCondition;
        } else if (executionCondition.getType().equals("Existence")) {
            ExistenceCondition existenceCondition = new ExistenceCondition();
            existenceCondition.setExist(executionCondition.isExist());
            existenceCondition.setVariableName(executionCondition.getVariableName());
            existenceCondition.setId(executionCondition.getId());
            result = existenceCondition;
        }
        return result;
    }

    /**
     * Copies id and value and converts the dictionary entry property, which for a reference needs
     * dictionaryDao.
     */
    public DefineNodeProperty toEntity(com.soltevo.wfa.rs.workflow.detail.module.DefineNodeProperty defineNodeProperty) {
        if (defineNodeProperty == null) {
            return null;
        }
        DefineNodeProperty defineNodePropertyEntity = new DefineNodeProperty();
        defineNodePropertyEntity.setId(defineNodeProperty.getId());
        defineNodePropertyEntity.setValue(defineNodeProperty.getValue());
        defineNodePropertyEntity.setDictionaryEntryProperty(toEntity(defineNodeProperty.getDictionaryEntryProperty()));
        return defineNodePropertyEntity;
    }

    /**
     * Wraps the converted parameter definition together with the value and keeps the id. The
     * argument and its parameter definition must both be non-null, because neither is checked.
     */
    public com.soltevo.wfa.engine.workflow.simple.CommandParameterValue toEntity(CommandParameterValue commandParameterValue) {
        com.soltevo.wfa.engine.workflow.simple.CommandParameterValue parameterValue = new com.soltevo.wfa.engine.workflow.simple.CommandParameterValue(toEntity(commandParameterValue.getParameterDefinition()), commandParameterValue.getValue());
        parameterValue.setId(commandParameterValue.getId());
        return parameterValue;
    }

    /**
     * Field-for-field copy into a new parameter definition, the reverse of
     * fromEntity(ParameterDefinition), keeping id and uuid.
     */
    public ParameterDefinition toEntity(ParameterDefinitionDetail parameterDefinition) {
        ParameterDefinition parameterDefinitionEntity = new ParameterDefinition();
        parameterDefinitionEntity.setId(parameterDefinition.getId());
        parameterDefinitionEntity.setDefaultValue(parameterDefinition.getDefaultValue());
        parameterDefinitionEntity.setDescription(parameterDefinition.getDescription());
        parameterDefinitionEntity.setEnumValues(parameterDefinition.getEnumValues());
        parameterDefinitionEntity.setMandatory(parameterDefinition.isMandatory());
        parameterDefinitionEntity.setName(parameterDefinition.getName());
        parameterDefinitionEntity.setType(parameterDefinition.getType());
        parameterDefinitionEntity.setUuid(parameterDefinition.getUuid());
        return parameterDefinitionEntity;
    }

    /**
     * Mirrors fromEntity by converting only the parts that are present. A dictionary entry, define
     * object or resource selector that is null stays null on the entity.
     */
    public com.soltevo.wfa.engine.workflow.simple.CommandMappedObject toEntity(CommandMappedObject commandMappedObject) {

        DictionaryEntry dictionaryEntry = null;
        if (commandMappedObject == null) {
            return null;
        }

        if (commandMappedObject.getDictionaryEntry() != null) {
            dictionaryEntry = toEntity(commandMappedObject.getDictionaryEntry());
        }
        com.soltevo.wfa.engine.workflow.simple.DefineObject defineObject = null;
        if (commandMappedObject.getDefineObject() != null) {
            defineObject = toEntity(commandMappedObject.getDefineObject());
        }
        com.soltevo.wfa.engine.workflow.simple.ResourceSelector resourceSelector = null;
        if (commandMappedObject.getResourceSelector() != null) {
            resourceSelector = toEntity(commandMappedObject.getResourceSelector());
        }

        com.soltevo.wfa.engine.workflow.simple.CommandMappedObject commandMappedObjectEntity = new com.soltevo.wfa.engine.workflow.simple.CommandMappedObject();
        commandMappedObjectEntity.setDefineObject(defineObject);
        commandMappedObjectEntity.setDictionaryEntry(dictionaryEntry);
        commandMappedObjectEntity.setObjectName(commandMappedObject.getObjectName());
        commandMappedObjectEntity.setResourceSelector(resourceSelector);
        commandMappedObjectEntity.setVariableName(commandMappedObject.getVariableName());
        commandMappedObjectEntity.setId(commandMappedObject.getId());
        return commandMappedObjectEntity;

    }

    /**
     * Property values are set only when the detail has a list, and then go into a TreeSet ordered
     * by DefineObjectPropertyValueComparator. The policy goes through toEntity(PolicyDetail),
     * which returns null for null.
     */
    public com.soltevo.wfa.engine.workflow.simple.DefineObject toEntity(DefineObject defineObject) {
        if (defineObject == null) {
            return null;
        }
        com.soltevo.wfa.engine.workflow.simple.DefineObject defineObjectEntity = new com.soltevo.wfa.engine.workflow.simple.DefineObject();
        defineObjectEntity.setId(defineObject.getId());
        defineObjectEntity.setPolicy(toEntity(defineObject.getPolicy()));
        if (defineObject.getDefineObjectPropertyValues() != null) {
            defineObjectEntity.setDefineObjectPropertyValues(defineObject.getDefineObjectPropertyValues().stream().map(defineObjectPropertyValue -> toEntity(defineObjectPropertyValue)).collect(Collectors.toCollection(() -> new TreeSet<>(new DefineObjectPropertyValue.DefineObjectPropertyValueComparator()))));
        }
        return defineObjectEntity;
    }

    /**
     * Chooses the entity subtype from refrenceType, ignoring case, so "expressionvalue" matches
     * just like "ExpressionValue". An unknown tag yields null. Each branch converts the dictionary
     * entry property and its own payload, and keeps the id.
     */
    public DefineObjectPropertyValue toEntity(com.soltevo.wfa.rs.workflow.detail.module.DefineObjectPropertyValue defineObjectPropertyValue) {
        if (defineObjectPropertyValue == null) {
            return null;
        }
        DefineObjectPropertyValue result = null;
        if (defineObjectPropertyValue.getRefrenceType().equalsIgnoreCase("childWorkflow")) {
            // Child workflow input values go into a TreeSet ordered by their comparator; the
            // detail's list must be non-null.
            ChildWorkflowValue childWorkflowValue = new ChildWorkflowValue(toEntity(defineObjectPropertyValue.getDictionaryEntryProperty()), defineObjectPropertyValue.getChildWorkflowUserInputValues().stream().map(childWorkflowUserInputValue -> toEntity(childWorkflowUserInputValue)).collect(Collectors.toCollection(() -> new TreeSet<>(new ChildWorkflowUserInputValue.ChildWorkflowUserInputValueComparator()))));
            childWorkflowValue.setId(defineObjectPropertyValue.getId());
            result = childWorkflowValue;
        } else if (defineObjectPropertyValue.getRefrenceType().equalsIgnoreCase("incrementalNamingValue")) {
            IncrementalNamingValue incrementalNamingValue = new IncrementalNamingValue();
            incrementalNamingValue.setDictionaryEntryProperty(toEntity(defineObjectPropertyValue.getDictionaryEntryProperty()));
            incrementalNamingValue.setIncrementalNamingPolicy(toEntity(defineObjectPropertyValue.getIncrementalNamingPolicy()));
            incrementalNamingValue.setId(defineObjectPropertyValue.getId());
            result = incrementalNamingValue;
        } else if (defineObjectPropertyValue.getRefrenceType().equalsIgnoreCase("resourceSelectorValue")) {
            ResourceSelectorValue resourceSelectorValue = new ResourceSelectorValue(toEntity(defineObjectPropertyValue.getDictionaryEntryProperty()), toEntity(defineObjectPropertyValue.getResourceSelector()));
            resourceSelectorValue.setId(defineObjectPropertyValue.getId());
            result = resourceSelectorValue;
        } else if (defineObjectPropertyValue.getRefrenceType().equalsIgnoreCase("ExpressionValue")) {
            ExpressionValue expressionValue = new ExpressionValue(toEntity(defineObjectPropertyValue.getDictionaryEntryProperty()), defineObjectPropertyValue.getValue());
            expressionValue.setId(defineObjectPropertyValue.getId());
            result = expressionValue;
        }
        return result;

    }

    /**
     * Reverse of fromEntity(IncrementalNamingPolicy). The argument must be non-null, and its
     * resource selector is converted recursively.
     */
    public com.soltevo.wfa.engine.workflow.simple.IncrementalNamingPolicy toEntity(IncrementalNamingPolicy incrementalNamingPolicy) {
        com.soltevo.wfa.engine.workflow.simple.IncrementalNamingPolicy incrementalNamingPolicyEntity = new com.soltevo.wfa.engine.workflow.simple.IncrementalNamingPolicy();
        incrementalNamingPolicyEntity.setId(incrementalNamingPolicy.getId());
        incrementalNamingPolicyEntity.setAttributeName(incrementalNamingPolicy.getAttributeName());
        incrementalNamingPolicyEntity.setIfFound(incrementalNamingPolicy.getIfFound());
        incrementalNamingPolicyEntity.setIfNotFound(incrementalNamingPolicy.getIfNotFound());
        incrementalNamingPolicyEntity.setIncrementBy(incrementalNamingPolicy.getIncrementBy());
        incrementalNamingPolicyEntity.setSuffix(incrementalNamingPolicy.getSuffix());
        incrementalNamingPolicyEntity.setResourceSelector(toEntity(incrementalNamingPolicy.getResourceSelector()));
        return incrementalNamingPolicyEntity;
    }

    /**
     * Builds the entity from input name and value and keeps the id; the argument must be non-null.
     */
    public ChildWorkflowUserInputValue toEntity(com.soltevo.wfa.rs.workflow.detail.module.ChildWorkflowUserInputValue childWorkflowUserInputValue) {
        ChildWorkflowUserInputValue childWorkflowUserInputValueEntity = new ChildWorkflowUserInputValue(childWorkflowUserInputValue.getUserInputName(), childWorkflowUserInputValue.getUserInputValue());
        childWorkflowUserInputValueEntity.setId(childWorkflowUserInputValue.getId());
        return childWorkflowUserInputValueEntity;
    }

    /**
     * Copies the loop settings and appends each loop variable, in detail order, to the entity's
     * own list. The detail's loop variable list must be non-null.
     */
    public com.soltevo.wfa.engine.workflow.table.RowLoopInfo toEntity(RowLoopInfo rowLoopInfo) {
        if (rowLoopInfo == null) {
            return null;
        }
        com.soltevo.wfa.engine.workflow.table.RowLoopInfo serverRowLoopInfo = new com.soltevo.wfa.engine.workflow.table.RowLoopInfo();
        serverRowLoopInfo.setId(rowLoopInfo.getId());
        serverRowLoopInfo.setIteratorName(rowLoopInfo.getIteratorName());
        serverRowLoopInfo.setResourceSelector(toEntity(rowLoopInfo.getResourceSelector()));
        serverRowLoopInfo.setNumberOfIterationsExpression(rowLoopInfo.getNumberOfIterationsExpression());
        serverRowLoopInfo.setMemberVariable(rowLoopInfo.getMemberVariable());
        serverRowLoopInfo.setGroupSizeVariable(rowLoopInfo.getGroupSizeVariable());
        for (com.soltevo.wfa.rs.workflow.detail.module.LoopVariable loopVariable : rowLoopInfo.getLoopVariables()) {
            serverRowLoopInfo.getLoopVariables().add(toEntity(loopVariable));
        }
        return serverRowLoopInfo;
    }

    /**
     * Builds a resource selector entity. Filter parameter values are converted first into a
     * TreeSet, and that set is then read back and passed to the finder conversion. The finder's
     * filters therefore reuse the very Parameter objects the values hold; converting the finder
     * before setting the values would hand it no values. The type is parsed with
     * ResourceSelectorType.valueOf.
     */
    public com.soltevo.wfa.engine.workflow.simple.ResourceSelector toEntity(ResourceSelector resourceSelector) {
        if (resourceSelector == null) {
            return null;

        }
        com.soltevo.wfa.engine.workflow.simple.ResourceSelector resourceSelectorEntity = new com.soltevo.wfa.engine.workflow.simple.ResourceSelector();
        resourceSelectorEntity.setId(resourceSelector.getId());
        resourceSelectorEntity.setDictionaryEntry(toEntity(resourceSelector.getDictionaryEntry()));
        resourceSelectorEntity.setErrorMessage(resourceSelector.getErrorMessage());
        resourceSelectorEntity.setExecutionCondition(toEntity(resourceSelector.getExecutionCondition()));
        resourceSelectorEntity.setType(ResourceSelectorType.valueOf(resourceSelector.getResourceSelectorType()));
        // Each value gets a fresh Parameter entity built from its detail parameter, and values the
        // comparator ranks equal collapse to one.
        resourceSelectorEntity.setFilterParamValues(resourceSelector.getFilterParamValues().stream().map(filterParameterValue -> new FilterParameterValue(toEntity(filterParameterValue.getParameter()), filterParameterValue.getValue())).collect(Collectors.toCollection(() -> new TreeSet<>(new FilterParameterValue.FilterParameterValueComparator()))));
        resourceSelectorEntity.setFinder(toEntity(resourceSelector.getFinder(), resourceSelectorEntity.getFilterParamValues()));
        // Natural key values are converted by the detail class through convertFromUI and ordered
        // by NaturalKeyValueComparator.
        resourceSelectorEntity.setNaturalKeyValues(resourceSelector.getNaturalKeyValues().stream().map(naturalKeyValue -> new com.soltevo.wfa.rs.workflow.detail.module.NaturalKeyValue().convertFromUI(naturalKeyValue)).collect(Collectors.toCollection(() -> new TreeSet<>(new NaturalKeyValue.NaturalKeyValueComparator()))));
        return resourceSelectorEntity;
    }

    /**
     * Builds a finder entity. Filters are converted first into a TreeSet ordered by
     * FilterComparator and set on the finder. Attributes are converted afterwards against
     * finder.getFilters(), so each attribute can point at the same filter object the finder holds.
     * Parameters are added to the finder's existing set only when the detail has some.
     */
    public com.soltevo.wfa.finders.model.finder.Finder toEntity(Finder fromUI, Set<FilterParameterValue> filterParameterValues) {
        if (fromUI == null) {
            return null;
        }
        com.soltevo.wfa.finders.model.finder.Finder finder = new com.soltevo.wfa.finders.model.finder.Finder();
        finder.setName(fromUI.getName());
        finder.setUuid(fromUI.getUuid());
        finder.setId(fromUI.getId());
        finder.setCertification(Certification.valueOf(fromUI.getCertification()));
        finder.setVersion(fromUI.getVersion().getVersionString());
        finder.setDescription(fromUI.getDescription());
        finder.setDictionaryEntry(toEntity(fromUI.getDictionaryEntry()));
        finder.setLockedBy(fromUI.getLockedBy());
        finder.setUpdatedBy(fromUI.getUpdatedBy());
        finder.setUpdatedOn(fromUI.getUpdatedOn());
        finder.setPrivateFinder(fromUI.isPrivateFinder());
        finder.setFilters(fromUI.getFilters().stream().map(filter -> toEntity(filter, filterParameterValues)).collect(Collectors.toCollection(() -> new TreeSet<>(new com.soltevo.wfa.finders.model.filter.Filter.FilterComparator()))));
        if (fromUI.getParameters() != null && fromUI.getParameters().size() > 0) {
            finder.getParameters().addAll(fromUI.getParameters().stream().map(filterParameter -> toEntity(filterParameter)).collect(Collectors.toCollection(() -> new TreeSet<>(new Parameter.ParameterComparator()))));
        }
        finder.setAttributes(fromUI.getAttributes().stream().map(finderAttribute -> toEntity(finderAttribute, finder.getFilters())).collect(Collectors.toList()));
        return finder;
    }

    /**
     * Looks for the first filter in the given set whose name equals the attribute's filter name.
     * If none matches, the attribute's filter is converted on its own with no bound parameter
     * values. Example: with filters byName and byId, an attribute on byId reuses that byId object.
     * The sorting order must be a SortingOrderType name.
     */
    public FinderAttribute toEntity(com.soltevo.wfa.rs.workflow.detail.module.FinderAttribute finderAttribute, Set<com.soltevo.wfa.finders.model.filter.Filter> filters) {
        if (finderAttribute == null) {
            return null;
        }
        Optional<com.soltevo.wfa.finders.model.filter.Filter> matchingFilter = filters.stream().filter(candidate -> candidate.getName().equals(finderAttribute.getFilter().getName())).findFirst();
        com.soltevo.wfa.finders.model.filter.Filter filter = matchingFilter.orElse(null);
        FinderAttribute finderAttributeEntity = new FinderAttribute((filter != null) ? filter : toEntity(finderAttribute.getFilter(), null), finderAttribute.getColumnName(), finderAttribute.getAlias(), SortingOrderType.valueOf(finderAttribute.getSortingOrder()));
        finderAttributeEntity.setId(finderAttribute.getId());
        return finderAttributeEntity;
    }

    /**
     * Builds a filter entity. Criteria and dictionary entry are converted only when present, and
     * the filter type is parsed with FilterType.valueOf.
     */
    public com.soltevo.wfa.finders.model.filter.Filter toEntity(Filter fromUI, Set<FilterParameterValue> filterParameterValues) {
        if (fromUI == null) {
            return null;
        }
        com.soltevo.wfa.finders.model.filter.Filter filter = new com.soltevo.wfa.finders.model.filter.Filter();
        filter.setId(fromUI.getId());
        filter.setName(fromUI.getName());
        filter.setUuid(fromUI.getUuid());
        filter.setCertification(Certification.valueOf(fromUI.getCertification()));
        filter.setVersion(fromUI.getVersion().getVersionString());
        if (fromUI.getCriteria() != null) {
            filter.setCriteria(new Criteria(fromUI.getCriteria().getCriterionGroupList().stream().map(criterionGroup -> toEntity(criterionGroup)).collect(Collectors.toList())));
        }
        filter.setDescription(fromUI.getDescription());
        if (fromUI.getDictionaryEntry() != null) {
            filter.setDictionaryEntry(toEntity(fromUI.getDictionaryEntry()));
        }
        filter.setFilterType(FilterType.valueOf(fromUI.getFilterType()));
        filter.setQuery(fromUI.getQuery());
        // Without bound values, the filter gets fresh Parameter entities from its own definitions.
        // With bound values, it gets the Parameter object of each value whose parameter name
        // matches one of its parameters, and parameters without a value are left out. Example:
        // parameters host and port with one value bound for host give a filter holding only the
        // host parameter.
        if (filterParameterValues == null) {
            if (fromUI.getParameters() != null && fromUI.getParameters().size() > 0) {
                filter.setParameters(fromUI.getParameters().stream().map(parameterDetail -> toEntity(parameterDetail)).collect(Collectors.toCollection(() -> new TreeSet<>(new Parameter.ParameterComparator()))));
            }
        } else {
            for (FilterParameterValue filterParameterValue : filterParameterValues) {
                for (com.soltevo.wfa.rs.workflow.detail.module.Parameter parameter : fromUI.getParameters()) {
                    if (filterParameterValue.getParameter().getName().equals(parameter.getName())) {
                        filter.getParameters().add(filterParameterValue.getParameter());
                    }
                }
            }
        }
        if (fromUI.getReturnedAttributes() != null && fromUI.getReturnedAttributes().size() > 0) {
            // Returned attributes go into a naturally ordered TreeSet, so they come out sorted
            // with duplicates removed.
            filter.setReturnedAttributes(fromUI.getReturnedAttributes().stream().collect(Collectors.toCollection(() -> new TreeSet<>())));
        }
        filter.setLockedBy(fromUI.getLockedBy());
        filter.setUpdatedBy(fromUI.getUpdatedBy());
        filter.setUpdatedOn(fromUI.getUpdatedOn());
        filter.setPrivateFilter(fromUI.isPrivateFilter());
        return filter;
    }

    /**
     * The group's SQL operator is parsed only when present and is null otherwise; criteria are
     * converted in order.
     */
    public com.soltevo.wfa.finders.model.filter.CriterionGroup toEntity(CriterionGroup criterionGroup) {
        if (criterionGroup == null) {
            return null;
        }
        SQLOperator sqlOperator = null;
        if (criterionGroup.getSqlCondition() != null) {
            sqlOperator = SQLOperator.valueOf(criterionGroup.getSqlCondition());
        }
        return new com.soltevo.wfa.finders.model.filter.CriterionGroup(sqlOperator, criterionGroup.getCriterionList().stream().map(criterion -> toEntity(criterion)).collect(Collectors.toList()));
    }

    /**
     * A null criterion value becomes an empty string, and the SQL operator is parsed with
     * SQLOperator.valueOf only when present. The argument must be non-null.
     */
    public com.soltevo.wfa.finders.model.filter.Criterion toEntity(Criterion criterion) {
        SQLOperator sqlOperator = null;
        if (criterion.getSqlCondition() != null) {
            sqlOperator = SQLOperator.valueOf(criterion.getSqlCondition());
        }
        com.soltevo.wfa.finders.model.filter.Criterion criterionEntity = new com.soltevo.wfa.finders.model.filter.Criterion(sqlOperator, criterion.getAttribute(), criterion.getOperator(), (criterion.getValue() != null) ? criterion.getValue() : "");
        criterionEntity.setParameter(toEntity(criterion.getParameter()));
        return criterionEntity;
    }

    /**
     * A null or empty parameter type gives a parameter with no type; any other string must be a
     * ParameterType name.
     */
    public Parameter toEntity(com.soltevo.wfa.rs.workflow.detail.module.Parameter parameter) {
        if (parameter == null) {
            return null;
        }
        ParameterType parameterType = null;
        if (parameter.getParameterType() != null && !parameter.getParameterType().isEmpty() && !parameter.getParameterType().equals("")) {
            parameterType = ParameterType.valueOf(parameter.getParameterType());
        }
        Parameter parameterEntity = new Parameter(parameter.getName(), parameter.getLabel(), parameterType, parameter.getDescription());
        parameterEntity.setUuid(parameter.getUuid());
        parameterEntity.setId(parameter.getId());
        return parameterEntity;
    }

    /**
     * Builds a dictionary entry entity with its scheme and properties. The uuid is copied only
     * when non-empty, so a null or empty uuid leaves the entity's own value in place. The property
     * list and the version must be present on the detail.
     */
    public DictionaryEntry toEntity(DictionaryEntryDetail dictionaryEntry) {
        if (dictionaryEntry == null) {
            return null;
        }
        DictionaryEntry dictionaryEntryEntity = new DictionaryEntry();
        dictionaryEntryEntity.setId(dictionaryEntry.getId());
        dictionaryEntryEntity.setCertification(dictionaryEntry.getCertification());
        dictionaryEntryEntity.setDescription(dictionaryEntry.getDescription());
        dictionaryEntryEntity.setName(dictionaryEntry.getName());
        dictionaryEntryEntity.setNaturalKeyCaseSensitive(dictionaryEntry.isNaturalKeyCaseSensitive());
        dictionaryEntryEntity.setScheme(toEntity(dictionaryEntry.getScheme()));
        if (StringUtils.isNotEmpty(dictionaryEntry.getUuid())) {
            dictionaryEntryEntity.setUuid(dictionaryEntry.getUuid());
        }
        dictionaryEntryEntity.setDictionaryEntryProperties(dictionaryEntry.getDictionaryEntryPropertiesList().stream().map(dictionaryEntryProperty -> toEntity(dictionaryEntryProperty)).collect(Collectors.toList()));
        dictionaryEntryEntity.setCertification(dictionaryEntry.getCertification());
        dictionaryEntryEntity.setVersion(dictionaryEntry.getVersion().getVersionString());
        dictionaryEntryEntity.setType(dictionaryEntry.getType());
        return dictionaryEntryEntity;
    }

    /**
     * Builds a scheme entity. When the detail has a uuid and schemeFacade is present, the
     * persisted scheme with that uuid supplies the id, so the entity refers to the existing
     * scheme. Otherwise, or when no scheme has that uuid, the id stays unset.
     */
    public Scheme toEntity(SchemeDetail scheme) {
        if (scheme == null) {
            return null;
        }
        Scheme schemeEntity = new Scheme();
        if (StringUtils.isNotEmpty(scheme.getUuidScheme()) && schemeFacade != null) {
            Scheme schemeDb = schemeFacade.getByUuid(scheme.getUuidScheme());
            if (schemeDb != null) {
                schemeEntity.setId(schemeDb.getId());
            }
        }
        schemeEntity.setCertification(scheme.getCertification());
        schemeEntity.setDescription(scheme.getDescription());
        schemeEntity.setName(scheme.getName());
        schemeEntity.setPrettyName(scheme.getPrettyName());
        schemeEntity.setSchemeType(scheme.getSchemeType());
        schemeEntity.setUuid(scheme.getUuidScheme());
        schemeEntity.setVersion(scheme.getVersion().getVersionString());
        return schemeEntity;
    }

    /**
     * Builds the loop variable from name, initial value and expression and keeps the id; the
     * argument must be non-null.
     */
    public LoopVariable toEntity(com.soltevo.wfa.rs.workflow.detail.module.LoopVariable loopVariable) {
        LoopVariable loopVariableEntity = new LoopVariable(loopVariable.getName(), loopVariable.getInitialValue(), loopVariable.getExpression());
        loopVariableEntity.setId(loopVariable.getId());
        return loopVariableEntity;
    }

    /**
     * Builds a policy entity for its dictionary entry and name. Properties go into a TreeSet
     * ordered by PolicyPropertyComparator.
     */
    public com.soltevo.wfa.finders.model.policies.Policy toEntity(PolicyDetail policy) {
        if (policy == null) {
            return null;
        }
        com.soltevo.wfa.finders.model.policies.Policy policyEntity = new com.soltevo.wfa.finders.model.policies.Policy(toEntity(policy.getDictionaryEntry()), policy.getName());
        policyEntity.setId(policy.getId());
        policyEntity.setDescription(policy.getDescription());
        policyEntity.setPolicyProperties(policy.getPolicyProperties().stream().map(policyProperty -> toEntity(policyProperty)).collect(Collectors.toCollection(() -> new TreeSet<>(new PolicyProperty.PolicyPropertyComparator()))));
        policyEntity.setDictionaryEntry(toEntity(policy.getDictionaryEntry()));
        return policyEntity;
    }

    /**
     * Copies id and value and converts the dictionary entry property; null input gives null.
     */
    public PolicyProperty toEntity(com.soltevo.wfa.rs.workflow.detail.module.PolicyProperty policyProperty) {
        if (policyProperty == null) {
            return null;
        }
        PolicyProperty policyPropertyEntity = new PolicyProperty();
        policyPropertyEntity.setId(policyProperty.getId());
        policyPropertyEntity.setValue(policyProperty.getValue());
        policyPropertyEntity.setDictionaryEntryProperty(toEntity(policyProperty.getDictionaryEntryProperty()));
        return policyPropertyEntity;
    }

    /**
     * Chooses the subtype from the detail. An attribute type that is set gives an ObjectAttribute;
     * otherwise a non-empty reference uuid gives an ObjectReference. Null names and descriptions
     * become empty strings, and the string length is copied only for String attributes.
     */
    public DictionaryEntryProperty toEntity(DictionaryEntryPropertyDetail dictionaryEntryProperty) {
        if (dictionaryEntryProperty == null) {
            return null;
        }
        com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty result = null;
        if (dictionaryEntryProperty.getAttributeType() != null) {
            ObjectAttribute objectAttribute = new ObjectAttribute(dictionaryEntryProperty.getName(), dictionaryEntryProperty.getAttributeType(), dictionaryEntryProperty.isNaturalKey());
            objectAttribute.setEnumValues(dictionaryEntryProperty.getEnumValues());
            objectAttribute.setUuid((dictionaryEntryProperty.getUuid() != null) ? dictionaryEntryProperty.getUuid() : null);
            objectAttribute.setName((dictionaryEntryProperty.getName() != null) ? dictionaryEntryProperty.getName() : "");
            objectAttribute.setDescription((dictionaryEntryProperty.getDescription() != null) ? dictionaryEntryProperty.getDescription() : "");
            objectAttribute.setNaturalKey(dictionaryEntryProperty.isNaturalKey());
            objectAttribute.setCacheable(dictionaryEntryProperty.isCacheable());
            objectAttribute.setNullable(dictionaryEntryProperty.isNullable());
            if (dictionaryEntryProperty.getAttributeType().equals(AttributeType.String)) {
                objectAttribute.setStringLength(dictionaryEntryProperty.getStringLength());
            }
            result = objectAttribute;
        } else if (StringUtils.isNotEmpty(dictionaryEntryProperty.getReferenceTypeUuid())) {
            ObjectReference objectReference = new ObjectReference();
            objectReference.setUuid((dictionaryEntryProperty.getUuid() != null) ? dictionaryEntryProperty.getUuid() : null);
            objectReference.setName((dictionaryEntryProperty.getName() != null) ? dictionaryEntryProperty.getName() : "");
            objectReference.setDescription((dictionaryEntryProperty.getDescription() != null) ? dictionaryEntryProperty.getDescription() : "");
            objectReference.setNaturalKey(dictionaryEntryProperty.isNaturalKey());
            objectReference.setCacheable(dictionaryEntryProperty.isCacheable());
            objectReference.setNullable(dictionaryEntryProperty.isNullable());
            // The referenced entry is fetched by uuid through dictionaryDao, so reference
            // properties need a converter built with a dictionaryDao.
            objectReference.setReferenceType(dictionaryDao.getByUuid(dictionaryEntryProperty.getReferenceTypeUuid()));
            result = objectReference;
        }
        result.setId(dictionaryEntryProperty.getId());
        return result;
    }

    /**
     * The parameter type is stored by toString, or as null when unset; toEntity(Parameter) treats
     * null and empty alike.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.Parameter fromEntity(Parameter parameterEntity) {
        if (parameterEntity == null) {
            return null;
        }
        String parameterType = null;
        if (parameterEntity.getType() != null) {
            parameterType = parameterEntity.getType().toString();
        }
        return new com.soltevo.wfa.rs.workflow.detail.module.Parameter(parameterEntity.getId(), parameterEntity.getName(), parameterEntity.getLabel(), parameterType, parameterEntity.getDescription(), parameterEntity.getUuid());
    }

    /**
     * A value without a parameter is refused with WfaException rather than producing a detail with
     * a null parameter.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.FilterParameterValue fromEntity(FilterParameterValue filterParameterValueEntity) {
        if (filterParameterValueEntity == null) {
            return null;
        }
        if (filterParameterValueEntity.getParameter() == null) {
            throw new WfaException("Filter parameter value should have a parameter.");
        }
        return new com.soltevo.wfa.rs.workflow.detail.module.FilterParameterValue(filterParameterValueEntity.getId(), fromEntity(filterParameterValueEntity.getParameter()), filterParameterValueEntity.getValue());
    }

    /**
     * Copies operator, attribute, value and parameter. The SQL condition is stored by toString
     * only when present.
     */
    public Criterion fromEntity(com.soltevo.wfa.finders.model.filter.Criterion criterionDb) {

        if (criterionDb == null) {
            return null;
        }
        Criterion criterion = new Criterion();
        if (criterionDb.getSqlCondition() != null) {
            criterion.setSqlCondition(criterionDb.getSqlCondition().toString());
        }
        criterion.setOperator(criterionDb.getOperator());
        criterion.setAttribute(criterionDb.getAttribute());
        criterion.setValue(criterionDb.getValue());
        criterion.setParameter(fromEntity(criterionDb.getParameter()));
        return criterion;
    }

    /**
     * Returns null for a missing group or for one with no criterion list. The operator is stored
     * by toString only when present.
     */
    public CriterionGroup fromEntity(com.soltevo.wfa.finders.model.filter.CriterionGroup criterionGroupDb) {
        if (criterionGroupDb == null || criterionGroupDb.getCriterionList() == null) {
            return null;
        }
        CriterionGroup criterionGroup = new CriterionGroup();
        if (criterionGroupDb.getSqlCondition() != null) {
            criterionGroup.setSqlCondition(criterionGroupDb.getSqlCondition().toString());
        }
        if (criterionGroupDb.getCriterionList() != null) {
            criterionGroup.setCriterionList(criterionGroupDb.getCriterionList().stream().map(criterion -> fromEntity(criterion)).collect(Collectors.toList()));
        }
        return criterionGroup;
    }

    /**
     * Returns null when there are no criterion groups. A group without a criterion list becomes a
     * null element of the result list.
     */
    public com.soltevo.wfa.rs.workflow.detail.module.Criteria fromEntity(Criteria criteriaDb) {
        if (criteriaDb == null || criteriaDb.getCriterionGroupList() == null) {
            return null;
        }
        com.soltevo.wfa.rs.workflow.detail.module.Criteria criteria = new com.soltevo.wfa.rs.workflow.detail.module.Criteria();
        criteria.setCriterionGroupList(criteriaDb.getCriterionGroupList().stream().map(criterionGroup -> fromEntity(criterionGroup)).collect(Collectors.toList()));
        return criteria;
    }

    /**
     * Builds a detail from a UI-domain user input without possible values. Conditional values are
     * split on commas, and the conditional input is converted recursively when there is one.
     */
    public UserInputDetail convert(com.soltevo.wfa.ui.domain.workflow.UserInput userInput) {
        UserInputDetail wsUserInput = new UserInputDetail(userInput.getId(), userInput.getUuid(), userInput.getName(), userInput.getDisplayName(), userInput.getDescription(), userInput.getDefaultValue(), fromEntity(userInput.getUserInputType()), null, userInput.getLocked(), userInput.isMandatory(), null, null);

        String conditionalValues = userInput.getConditionalUserInputValues();
        List<String> conditionalInputValues = null;
        if (conditionalValues != null) {
            conditionalInputValues = Arrays.asList(conditionalValues.split(","));
        }
        wsUserInput.setConditionalUserInputValues(conditionalInputValues);
        if (userInput.getConditionalUserInput() != null) {
            wsUserInput.setConditionalUserInput(convert(userInput.getConditionalUserInput()));
        }
        return wsUserInput;

    }

    /**
     * UI-domain counterpart of fromEntity(UserInputType, List), with the same dispatch by class
     * and the same empty-string and split rules. The differences are that no id is set and table
     * columns go through convert. An unmatched class yields null.
     */
    public UserInputTypeDetail fromEntity(com.soltevo.wfa.ui.domain.workflow.UserInputType userInputTypeEntity) {
        UserInputTypeDetail userInputType = null;
        if (userInputTypeEntity == null) {
            return null;
        }
        if (userInputTypeEntity instanceof com.soltevo.wfa.ui.domain.workflow.StringUserInputType) {
            userInputType = new UserInputTypeDetail();
            String regEx = ((com.soltevo.wfa.ui.domain.workflow.StringUserInputType) userInputTypeEntity).getRegularExpression();
            userInputType.setRegularExpression((regEx != null) ? regEx : "");
            userInputType.setType(((com.soltevo.wfa.ui.domain.workflow.StringUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof com.soltevo.wfa.ui.domain.workflow.EnumUserInputType) {
            userInputType = new UserInputTypeDetail();
            String enumValues = ((com.soltevo.wfa.ui.domain.workflow.EnumUserInputType) userInputTypeEntity).getEnumValues();
            userInputType.setEnumValues(Stream.of(((enumValues != null) ? enumValues : "").split(",")).map(String::trim).collect(Collectors.toList()));
            userInputType.setViewAsRadio(((com.soltevo.wfa.ui.domain.workflow.EnumUserInputType) userInputTypeEntity).getViewAsRadio());
            userInputType.setType(((com.soltevo.wfa.ui.domain.workflow.EnumUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof com.soltevo.wfa.ui.domain.workflow.QueryUserInputType) {
            userInputType = new UserInputTypeDetail();
            userInputType.setQuery(((com.soltevo.wfa.ui.domain.workflow.QueryUserInputType) userInputTypeEntity).getQuery());
            userInputType.setType(((com.soltevo.wfa.ui.domain.workflow.QueryUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType) {
            userInputType = new UserInputTypeDetail();
            userInputType.setQuery(((com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType) userInputTypeEntity).getQuery());
            userInputType.setRowSelectionType(((com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType) userInputTypeEntity).getRowSelectionType().toString());
            userInputType.setType(((com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType) userInputTypeEntity).getType().toString());
            // Column names must be non-null and are split on commas without trimming: "name, size"
            // gives ["name"," size"], unlike enum values, which are trimmed.
            userInputType.setColumnNames(Arrays.asList(((com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType) userInputTypeEntity).getColumnNames().split(",")));
        } else if (userInputTypeEntity instanceof com.soltevo.wfa.ui.domain.workflow.NumberUserInputType) {
            userInputType = new UserInputTypeDetail();
            String lowerBound = ((com.soltevo.wfa.ui.domain.workflow.NumberUserInputType) userInputTypeEntity).getLowerBound();
            String upperBound = ((com.soltevo.wfa.ui.domain.workflow.NumberUserInputType) userInputTypeEntity).getUpperBound();
            userInputType.setLowerBound((lowerBound != null) ? lowerBound : "");
            userInputType.setUpperBound((upperBound != null) ? upperBound : "");
            userInputType.setType(((com.soltevo.wfa.ui.domain.workflow.NumberUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof com.soltevo.wfa.ui.domain.workflow.TableUserInputType) {
            userInputType = new UserInputTypeDetail();
            for (com.soltevo.wfa.ui.domain.workflow.UserInput userInput : ((com.soltevo.wfa.ui.domain.workflow.TableUserInputType) userInputTypeEntity).getColumns()) {
                userInputType.getColumns().add(convert(userInput));
            }
            userInputType.setType(((com.soltevo.wfa.ui.domain.workflow.TableUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof com.soltevo.wfa.ui.domain.workflow.BooleanUserInputType) {
            userInputType = new UserInputTypeDetail();
            userInputType.setType(((com.soltevo.wfa.ui.domain.workflow.BooleanUserInputType) userInputTypeEntity).getType().toString());

        } else if (userInputTypeEntity instanceof com.soltevo.wfa.ui.domain.workflow.PasswordUserInputType) {
            userInputType = new UserInputTypeDetail();
            userInputType.setType(((com.soltevo.wfa.ui.domain.workflow.PasswordUserInputType) userInputTypeEntity).getType().toString());
        } else if (userInputTypeEntity instanceof com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType) {
            userInputType = new UserInputTypeDetail();
            com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType dictionaryEntryUserInputTypeEntity = (com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType) userInputTypeEntity;
            userInputType.setRowSelectionType(dictionaryEntryUserInputTypeEntity.getRowSelectionType().toString());
            userInputType.setDictionaryEntry(fromEntity(dictionaryEntryUserInputTypeEntity.getDictionaryEntry()));
            userInputType.setDictionaryEntryAttributes(dictionaryEntryUserInputTypeEntity.getDictionaryEntryAttributes());
            userInputType.setCriteria(fromEntity(dictionaryEntryUserInputTypeEntity.getCriteria()));
            userInputType.setType(dictionaryEntryUserInputTypeEntity.getType().toString());
        }
        return userInputType;
    }

    /**
     * Builds a UI-domain user input from its detail, converting the type and any conditional input
     * recursively. Conditional values are joined with commas only when the list is non-null, so a
     * null list leaves the target's value untouched.
     */
    public com.soltevo.wfa.ui.domain.workflow.UserInput transform(UserInputDetail userInputDetail) {

        if (userInputDetail == null) {
            return null;
        }
        com.soltevo.wfa.ui.domain.workflow.UserInput userInput = new com.soltevo.wfa.ui.domain.workflow.UserInput();

        userInput.setId(userInputDetail.getId());
        userInput.setUuid(userInputDetail.getUuid());
        userInput.setName(userInputDetail.getName());
        userInput.setDisplayName(userInputDetail.getDisplayName());
        userInput.setDescription(userInputDetail.getDescription());
        userInput.setDefaultValue(userInputDetail.getDefaultValue());
        userInput.setUserInputType(transform(userInputDetail.getUserInputType()));
        userInput.setLocked(userInputDetail.getLocked());
        userInput.setMandatory(userInputDetail.isMandatory());

        if (userInputDetail.getConditionalUserInput() != null) {
            userInput.setConditionalUserInput(transform(userInputDetail.getConditionalUserInput()));
        }
        if (userInputDetail.getConditionalUserInputValues() != null) {
            userInput.setConditionalUserInputValues(Optional.ofNullable(userInputDetail.getConditionalUserInputValues()).orElseGet(Collections::emptyList).stream().collect(Collectors.joining(",")));
        }
        return userInput;
    }

    /**
     * UI-domain counterpart of toEntity(UserInputTypeDetail), with the same type-name dispatch and
     * empty-string defaults. The differences are that no ids are set and a null viewAsRadio
     * becomes false. The dictionary entry and criteria are still converted to engine entities
     * through toEntity.
     */
    public com.soltevo.wfa.ui.domain.workflow.UserInputType transform(UserInputTypeDetail userInputTypeDetail) {
        com.soltevo.wfa.ui.domain.workflow.UserInputType result = null;
        if (userInputTypeDetail == null) {
            return null;
        }
        if (userInputTypeDetail.getType().equals(UserInputType.Type.STRING.toString())) {
            com.soltevo.wfa.ui.domain.workflow.StringUserInputType stringUserInputType = new com.soltevo.wfa.ui.domain.workflow.StringUserInputType();
            String regEx = userInputTypeDetail.getRegularExpression();
            stringUserInputType.setRegularExpression((regEx != null) ? regEx : "");
            result = stringUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.ENUM.toString())) {
            com.soltevo.wfa.ui.domain.workflow.EnumUserInputType enumUserInputType = new com.soltevo.wfa.ui.domain.workflow.EnumUserInputType();
            String enumValues = Optional.ofNullable(userInputTypeDetail.getEnumValues()).orElseGet(Collections::emptyList).stream().collect(Collectors.joining(","));
            enumUserInputType.setEnumValues((enumValues != null) ? enumValues : "");
            enumUserInputType.setViewAsRadio((userInputTypeDetail.getViewAsRadio() == null) ? Boolean.FALSE : userInputTypeDetail.getViewAsRadio());
            result = enumUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.QUERY.toString())) {
            com.soltevo.wfa.ui.domain.workflow.QueryUserInputType queryUserInputType = new com.soltevo.wfa.ui.domain.workflow.QueryUserInputType();
            queryUserInputType.setQuery(userInputTypeDetail.getQuery());
            result = queryUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.QUERY_MULTI_SELECT.toString())) {
            com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType queryMultiSelectUserInputType = new com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType();
            queryMultiSelectUserInputType.setQuery(userInputTypeDetail.getQuery());
            queryMultiSelectUserInputType.setRowSelectionType(RowSelectionType.valueOf(userInputTypeDetail.getRowSelectionType()));
            result = queryMultiSelectUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.NUMBER.toString())) {
            com.soltevo.wfa.ui.domain.workflow.NumberUserInputType numberUserInputType = new com.soltevo.wfa.ui.domain.workflow.NumberUserInputType();
            String lowerBound = userInputTypeDetail.getLowerBound();
            String upperBound = userInputTypeDetail.getUpperBound();

            numberUserInputType.setLowerBound((lowerBound != null) ? lowerBound : "");
            numberUserInputType.setUpperBound((upperBound != null) ? upperBound : "");
            result = numberUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.TABLE.toString())) {
            com.soltevo.wfa.ui.domain.workflow.TableUserInputType tableUserInputType = new com.soltevo.wfa.ui.domain.workflow.TableUserInputType();
            for (UserInputDetail userInput : userInputTypeDetail.getColumns()) {
                tableUserInputType.getColumns().add(transform(userInput));
            }
            result = tableUserInputType;
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.BOOLEAN.toString())) {
            result = new com.soltevo.wfa.ui.domain.workflow.BooleanUserInputType();
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.PASSWORD.toString())) {
            result = new com.soltevo.wfa.ui.domain.workflow.PasswordUserInputType();
        } else if (userInputTypeDetail.getType().equals(UserInputType.Type.DICTIONARY_ENTRY.toString())) {
            com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType dictionaryEntryUserInputType = new com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType();
            dictionaryEntryUserInputType.setRowSelectionType(RowSelectionType.valueOf(userInputTypeDetail.getRowSelectionType()));
            dictionaryEntryUserInputType.setDictionaryEntry(toEntity(userInputTypeDetail.getDictionaryEntry()));
            dictionaryEntryUserInputType.setDictionaryEntryAttributes(userInputTypeDetail.getDictionaryEntryAttributes());
            dictionaryEntryUserInputType.setCriteria(new Criteria(userInputTypeDetail.getCriteria().getCriterionGroupList().stream().map(criterionGroup -> toEntity(criterionGroup)).collect(Collectors.toList())));
            result = dictionaryEntryUserInputType;
        }
        return result;
    }

}
