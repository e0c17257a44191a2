/*
 * Builds the monitoring structures of a tabular workflow execution and provides planning helpers
 * that the planner and its resolver utilities call. prepareWorkflowExecutionResultSimple creates a
 * WorkflowExecutionResult whose overview rows, preview rows, command statuses and failed commands
 * are four lists with one entry per workflow row. Rows inserted into or removed from the plan must
 * go through addRowToMonitoringTables and removeRowFromMonitoringTable, which change all four
 * lists at the same position to keep index i tied to row i. The remaining helpers report 1-based
 * row positions, detect reservation flag mismatches with child workflows, format megabytes as
 * gigabytes and map each variable name to its single defining find chart or command object.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.ErrorNode;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.findchart.ReturnNode;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObjectType;
import com.soltevo.wfa.engine.workflow.simple.VariableDefiner;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.seldania.util.MapOfLists;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Static utility methods that help
 * {@link TabularWorkflowExecutionPlanner} perform manipulations which are not
 * part of planning itself (for example - preparing some structure).
 * 
 */
public class TabularWorkflowExecutionPlannerUtils {

    /**
     * The pattern allows at most two fraction digits, and the static block below raises the
     * minimum to two. As a result, 1.5 formats as "1.50G" and 2 as "2.00G".
     */
    private static final DecimalFormat gigabyteFormat = new DecimalFormat("#.##G");
    
    static {
        gigabyteFormat.setMinimumFractionDigits(2);
    }
    
    private static final Logger logger = Logger.getLogger(TabularWorkflowExecutionPlannerUtils.class);
    
    /**
     * Builds the initial monitoring result for an execution. The current row starts at the last
     * row index, so a workflow with 5 rows starts at 4 and one with no rows starts at -1.
     */
    public static WorkflowExecutionResult prepareWorkflowExecutionResultSimple(TabularWorkflow tabularWorkflow, 
            Map<String, String> userInput) {
        WorkflowExecutionStatus workflowExecutionStatus = new WorkflowExecutionStatus();
        workflowExecutionStatus.setCurrentRow(tabularWorkflow.getRows().size() - 1);
        
        WorkflowExecutionResult workflowExecutionResult = new WorkflowExecutionResult();
        workflowExecutionResult.setWorkflowName(tabularWorkflow.getName());
        workflowExecutionResult.setWorkflowId(tabularWorkflow.getId());
        for (Map.Entry<String, String> userInputEntry : userInput.entrySet()) {
            String parameterNameRaw = userInputEntry.getKey();
            // Only one leading "$" is stripped from user input names. For example, "$host" is
            // stored as "host", while "$$host" is stored as "$host".
            String parameterNameAdjusted = parameterNameRaw.startsWith("$") ? parameterNameRaw.substring(1) 
                    : parameterNameRaw;
            workflowExecutionResult.getUserInput().put(parameterNameAdjusted, userInputEntry.getValue());
        }
        workflowExecutionResult.setWorkflowExecutionStatus(workflowExecutionStatus);
        List<String> commands = new ArrayList<String>();
        Map<String, String> aliasesByChildWorkflowUuid = new HashMap<String, String>();
        Map<String, String> aliasesByCommandUuid = new HashMap<String, String>();
        // Both alias maps are keyed by command alias. Commands that run a child workflow store
        // that workflow's uuid, and all other commands store their command definition's uuid.
        for (WorkflowCommand workflowCommand : tabularWorkflow.getCommands()) {
            commands.add(workflowCommand.getCommandAlias());
            if (workflowCommand.getChildWorkflow() != null) {
                aliasesByChildWorkflowUuid.put(workflowCommand.getCommandAlias(),
                        workflowCommand.getChildWorkflow().getUuid());
            } else {
                aliasesByCommandUuid.put(workflowCommand.getCommandAlias(),
                        workflowCommand.getCommandDefinition().getUuid());
            }
        }
        workflowExecutionResult.getOverview().setAliasesByChildWorkflowUuid(aliasesByChildWorkflowUuid);
        workflowExecutionResult.getOverview().setAliasesByCommandUuid(aliasesByCommandUuid);
        
        
        // The designer column map holds, for each command alias, the object names from its
        // parameter mappings in first-seen order. An object name used by several mappings appears
        // only once.
        MapOfLists<String, String> designerCommandToColumns = new MapOfLists<String, String> ();
        for (WorkflowCommand workflowCommand : tabularWorkflow.getCommands()) {
            // Check in the command's mappings for columns it maps to, only
            // add each column once, and preserve mapping order in
            // CommandToColumns map
            for (CommandParameterMapping commandParameterMapping:
                workflowCommand.getCommandDefinition().getCommandParameterMappings()) {
                
                if (!designerCommandToColumns.get(workflowCommand.getCommandAlias()).contains(commandParameterMapping.getObjectName())) {
                    designerCommandToColumns.add(workflowCommand.getCommandAlias(), commandParameterMapping.getObjectName());
                }
            }
        }
        
        // The preview map holds one parameter name per mapping, in mapping order, and keeps
        // duplicates, unlike the designer map above.
        MapOfLists<String, String> previewCommandToColumns = new MapOfLists<String, String> ();
        for (WorkflowCommand workflowCommand : tabularWorkflow.getCommands()) {
            // Check in the command's mappings for columns it maps to, add each parameter name, and
            // preserve mapping order in CommandToColumns map
            for (CommandParameterMapping commandParameterMapping:
                workflowCommand.getCommandDefinition().getCommandParameterMappings()) {
                previewCommandToColumns.add(workflowCommand.getCommandAlias(), commandParameterMapping.getParameterName());
            }
        }
        
        //Prepare overview and preview tables for the rows in the workflow and set the commands aliases.
        for (Row row : tabularWorkflow.getRows()) {
            // Adds one empty entry per row to each of the four per-row lists, so that position i
            // in every list belongs to row i of the workflow.
            workflowExecutionResult.getOverview().getRows().add(new Hashtable<String, String>());
            workflowExecutionResult.getPreview().getRows().add(new Hashtable<String, String>());
            workflowExecutionResult.getCommandsStatus().add(new Hashtable());
            workflowExecutionResult.getFailedCommands().add(new Hashtable<String, Boolean>());
        }
        
        // The overview and the preview both receive the same alias list, in the order of
        // tabularWorkflow.getCommands().
        workflowExecutionResult.getOverview().setCommands(commands);
        workflowExecutionResult.getOverview().setCommandToColumns(designerCommandToColumns);
        workflowExecutionResult.getPreview().setCommands(commands);
        workflowExecutionResult.getPreview().setCommandToColumns(previewCommandToColumns);
        return workflowExecutionResult;
    }
    
    /**
     * Inserts an empty entry at the same position in all four per-row lists, shifting later rows
     * up by one. The position must lie between 0 and the current size, or List.add throws
     * IndexOutOfBoundsException.
     */
    public static void addRowToMonitoringTables(WorkflowExecutionResult workflowExecutionResult, int position) {
        workflowExecutionResult.getPreview().getRows().add(position, new HashMap<String, String>());
        workflowExecutionResult.getOverview().getRows().add(position, new Hashtable<String, String>());
        workflowExecutionResult.getCommandsStatus().add(position, new HashMap());
        workflowExecutionResult.getFailedCommands().add(position, new HashMap<String, Boolean>());
    }
    
    /**
     * Counterpart of addRowToMonitoringTables. Because position is an int, List.remove(int)
     * removes by index, and later rows shift down by one.
     */
    public static void removeRowFromMonitoringTable(WorkflowExecutionResult workflowExecutionResult, int position) {
      workflowExecutionResult.getPreview().getRows().remove(position);
      workflowExecutionResult.getOverview().getRows().remove(position);
      workflowExecutionResult.getCommandsStatus().remove(position);
      workflowExecutionResult.getFailedCommands().remove(position);
    }

    /**
     * Converts value given in megabytes to the equivalent value in gigabytes.
     * The method always shows two digits after the decimal point.
     * 
     * @param value a value in megabytes that needs to be converted to its
     *            corresponding value in gigabytes to show on the UI
     * @return the converted value rounded to 2 digits after the decimal point
     */
    public static String convertMegabytesToGigabytes(String value) {
        // Divides by 1024 and formats with gigabyteFormat; for example, "1536" becomes 1.5 and
        // then "1.50G". Text that is not a number is logged as a warning and returned unchanged.
        try {
            int megabytesPerGigabytes = 1024;
            float valueInMegabytes = Float.parseFloat(value);
            float valueInGigabytes = (valueInMegabytes / megabytesPerGigabytes);
            return gigabyteFormat.format(valueInGigabytes);
        } catch (NumberFormatException e) {
            logger.warn("Failed to format value '" + value + "'", e);
            return value;
        }
    }
    
    /**
     * Returns the 1-based position of the first row equal to rowToFind, or -1 when none matches.
     * For example, the third row gives 3. This number is what PlannerException messages report.
     */
    public static int getRowIndexInWorkflow(TabularWorkflow tabularWorkflow, Row rowToFind) {
        int rowIndex = 1; // Start counting with 1
        for (Row row : tabularWorkflow.getRows()) {
            if (row.equals(rowToFind)) {
                return rowIndex;
            } else {
                rowIndex++;
            }
        }
        return -1;
    }
    
    /**
     * Detects a mismatch of the "Consider reserved elements" and "Enable
     * element existence validation" flags between the given parent workflow and
     * its child workflows.
     *
     * @param tabularWorkflow parent workflow that is being planned
     * @return an error message describing a mismatch between the parent
     *         workflow's flags with those of its child workflows; otherwise
     *         null
     */
    public static String detectMismatchInReservationFlagsInParentWorkflows(TabularWorkflow tabularWorkflow) {
        // The header is appended only before the first mismatching child, so an empty builder at
        // the end means no mismatch was found.
        StringBuilder messageBuilder = new StringBuilder();
        Set<String> childWorkflowUuidsProcessed = new HashSet<String>();
        for (WorkflowCommand workflowCommand: tabularWorkflow.getCommands()) {
            // Only commands of type CHILD_WORKFLOW_EXECUTION are compared. A child fails the check
            // when either of its two flags differs from the parent's.
            if (workflowCommand.getCommandDefinition().getType() == CommandType.CHILD_WORKFLOW_EXECUTION) {
                TabularWorkflow childWorkflow = workflowCommand.getChildWorkflow();
                // a specific child workflow can be referred to in several commands
                // of a parent workflow, so each is checked only once
                if (childWorkflowUuidsProcessed.contains(childWorkflow.getUuid())) {
                    continue;
                }
                if (childWorkflow.isConsiderReservedElements() != tabularWorkflow.isConsiderReservedElements() ||
                    childWorkflow.isEnableElementExistenceValidation() != tabularWorkflow.isEnableElementExistenceValidation()) {
                    if (messageBuilder.toString().isEmpty()) {
                        messageBuilder.append("Flag mismatch found between the '").append(tabularWorkflow.getName()).append("' parent workflow and the child workflows.\n")
                                      .append("\tParent workflow flags: ")
                                      .append("Consider reserved elements: ").append(tabularWorkflow.isConsiderReservedElements()).append(", ")
                                      .append("Enable element existence validation: ").append(tabularWorkflow.isEnableElementExistenceValidation()).append(".\n")
                                      .append("\tChild workflow flags:");
                    }
                    messageBuilder.append("\n\t'").append(childWorkflow.getName()).append("': ")
                                  .append("Consider reserved elements: ").append(childWorkflow.isConsiderReservedElements()).append(", ")
                                  .append("Enable element existence validation: ").append(childWorkflow.isEnableElementExistenceValidation());
                }
                // The uuid is recorded whether or not the child matched, so a child referenced by
                // several commands is listed at most once.
                childWorkflowUuidsProcessed.add(childWorkflow.getUuid());
            }
        }
        String mismatchMessage = messageBuilder.toString();
        if (mismatchMessage.isEmpty()) {
            return null;
        }
        return mismatchMessage;
    }
    
    /**
     * Find chart nodes are validated and registered first, then the variables of every row's
     * command mapped objects, except those of type USE_EXISTING. A name claimed by two different
     * definers fails with a PlannerException, and null entries in a row's command details are
     * skipped.
     */
    public static Map<String, VariableDefiner> buildVariableToVariableDefinerMap(TabularWorkflow tabularWorkflow, 
            WorkflowExecutionResult workflowExecutionResult, WorkflowMonitoringDao workflowMonitoringDao) {
        Map<String, VariableDefiner> varToFindChart = new HashMap<String, VariableDefiner>();

        for (FindChart findChart : tabularWorkflow.getFindCharts()) {
            for (FindChartNode node : findChart.getNodes()) {
                registerNodeVariables(findChart, node, varToFindChart, workflowExecutionResult, workflowMonitoringDao);
            }
        }

        for (Row row : tabularWorkflow.getRows()) {
            for (CommandDetails commandDetails : row.getCommandDetailsList()) {
                if (commandDetails == null) {
                    continue;
                }
                for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
                    if (commandMappedObject.getCommandMappedObjectType() != CommandMappedObjectType.USE_EXISTING) {
                        registerVariable(commandMappedObject, commandMappedObject.getVariableName(), varToFindChart);
                    }
                }
            }
        }

        return varToFindChart;
    }
    
    /**
     * Validates the node before reading its variables. On failure, the job phase is set to
     * PRE_PLANNING_VALIDATION, but only when the execution has a positive id, and the same
     * exception is rethrown.
     */
    private static void registerNodeVariables(FindChart findChart, FindChartNode node, 
            Map<String, VariableDefiner> varToFindChart, WorkflowExecutionResult workflowExecutionResult,
            WorkflowMonitoringDao workflowMonitoringDao) {
        try {
            TabularWorkflowExecutionPlannerValidator.validateNode(node, findChart.getName());
        } catch (PlannerException e) {
            if (workflowExecutionResult.getWorkflowExecutionId() > 0) {
                workflowMonitoringDao.setWorkflowExecutionJobPhase(
                        workflowExecutionResult.getWorkflowExecutionId(), Phase.PRE_PLANNING_VALIDATION);
            }
            throw e;
        }
        
        // There are four valid types ...
        if (node instanceof ReturnNode) {
            // A ReturnNode can define several variables, and each key of its variable-to-value map
            // is registered with this find chart as the definer.
            ReturnNode returnNode = (ReturnNode) node;
            for (String variable : returnNode.getVariableToValue().keySet()) {
                registerVariable(findChart, variable, varToFindChart);
            }
        } else if (node instanceof DefineNode) {
            String variable = ((DefineNode) node).getVariable();
            registerVariable(findChart, variable, varToFindChart);
        } else if (node instanceof FinderNode) {
            String variable = ((FinderNode) node).getVariable();
            registerVariable(findChart, variable, varToFindChart);
        } else if (node instanceof ErrorNode) {
            // Do nothing...
        } else {
            // Node types other than the four handled here are rejected as an
            // IllegalArgumentException, not as a PlannerException.
            throw new IllegalArgumentException("Unknown FindChartNode type: " + node.getType());
        }
    }
    
    /**
     * A name may be registered again by an equal definer. For example, two nodes of one find chart
     * may both define "x", but a second find chart or a command object defining "x" throws. The
     * later definer replaces the earlier one in the map.
     */
    private static void registerVariable(VariableDefiner variableDefiner, String varName, 
            Map<String, VariableDefiner> varToDefiner) {
        VariableDefiner registeredDefiner = varToDefiner.get(varName);
        if (registeredDefiner != null && !registeredDefiner.equals(variableDefiner)) {
            throw new PlannerException("Variable '" + varName + "' has more than one definition");
        }
        
        varToDefiner.put(varName, variableDefiner);
    }
}
