/*
 * Drives TabularWorkflowExecutionPlannerImpl.buildExecutionPlan on a workflow whose rows each call
 * one create command with two mandatory parameters, then reads the plan's status, argument sets,
 * overview and constants. The plan helper builds the workflow with SIZE_GB = 10, wires the
 * planner's @EJB fields from a map keyed by field type, and runs it. The tests vary only the rows'
 * expressions and conditions.
 */
package com.soltevo.wfa.engine.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.workflow.WorkflowConstant;
import com.soltevo.wfa.engine.workflow.simple.AlwaysCondition;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.simple.ExpressionCondition;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.job.model.JobStatus;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.ejb.EJB;

import org.junit.jupiter.api.Test;

/**
 * Plans a one-command workflow through the planner bean, its @EJB fields set to the engine's own
 * evaluators; the stored functions come from a fake DAO, and nothing here reaches a finder or the
 * database.
 */
class TabularWorkflowExecutionPlannerTest {

    /**
     * Size is typed Integer, yet its planned argument still comes back as the string "20".
     */
    private final ParameterDefinition name = parameter("VolumeName", CommandParameterType.String);
    private final ParameterDefinition size = parameter("Size", CommandParameterType.Integer);
    /**
     * The quoted expression builds the overview text: 'Create ' + 'vol1' + ' of ' + 20 + 'GB'
     * gives "Create vol1 of 20GB".
     */
    private final WorkflowCommand create = new WorkflowCommand("create", new CommandDefinition("Create volume", "",
            new HashSet<>(Arrays.asList(name, size)), new HashSet<>(Arrays.asList(mapping(name), mapping(size))),
            "'Create ' + VolumeName + ' of ' + Size + 'GB'", null));

    private static ParameterDefinition parameter(String parameterName, CommandParameterType type) {
        ParameterDefinition parameter = new ParameterDefinition();
        parameter.setName(parameterName);
        parameter.setType(type);
        parameter.setMandatory(true);
        return parameter;
    }

    /**
     * A mapping carries only the parameter name.
     */
    private static CommandParameterMapping mapping(ParameterDefinition parameter) {
        CommandParameterMapping mapping = new CommandParameterMapping();
        mapping.setParameterName(parameter.getName());
        return mapping;
    }

    /**
     * Parameter values are MVEL expressions, so a literal name must be quoted, as in "'vol1'",
     * while a size may refer to SIZE_GB.
     */
    private Row row(String volumeName, String sizeExpression) {
        CommandDetails details = new CommandDetails(create);
        details.setExecutionCondition(new AlwaysCondition());
        details.getOtherParameters().add(new CommandParameterValue(name, volumeName));
        details.getOtherParameters().add(new CommandParameterValue(size, sizeExpression));
        Row row = new Row();
        row.getCommandDetailsList().add(details);
        return row;
    }

    private WorkflowExecutionResult plan(Row... rows) throws Exception {
        TabularWorkflow workflow = new TabularWorkflow("Create volumes", "");
        workflow.getWorkflowConstants().add(new WorkflowConstant("SIZE_GB", "10"));
        workflow.setEnableElementExistenceValidation(false);
        workflow.getCommands().add(create);
        Collections.addAll(workflow.getRows(), rows);

        // Only the three service types listed here get a bean. Any other @EJB field of the planner
        // is set to null, because the map has no entry for its type.
        Map<Class<?>, Object> beans = new HashMap<>();
        beans.put(FunctionsDao.class, PlanningTestSupport.functionsDao(
                new FunctionDefinition("doubleIt", "", "def doubleIt(n) { n * 2 }", 1)));
        beans.put(ExecutionConditionEvaluator.class, new ExecutionConditionEvaluatorImpl());
        beans.put(StringRepresentationEvaluator.class, new StringRepresentationEvaluatorImpl());
        TabularWorkflowExecutionPlannerImpl planner = new TabularWorkflowExecutionPlannerImpl();
        // getDeclaredFields returns only fields declared on the planner class itself, so inherited
        // @EJB fields are not wired.
        for (Field field : TabularWorkflowExecutionPlannerImpl.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(EJB.class)) {
                field.setAccessible(true);
                field.set(planner, beans.get(field.getType()));
            }
        }
        return planner.buildExecutionPlan(workflow, new HashMap<String, String>());
    }

    @Test
    void plansEnabledRowsWithResolvedArgumentsAndMarksOthersDisabled() throws Exception {
        // The condition reads 10 > 100, which is false, so this row is planned as disabled.
        Row skipped = row("'vol2'", "SIZE_GB");
        skipped.setExecutionCondition(new ExpressionCondition("SIZE_GB > 100"));
        // doubleIt(SIZE_GB) gives 10 * 2 = 20.
        WorkflowExecutionResult result = plan(row("'vol1'", "doubleIt(SIZE_GB)"), skipped);

        // The planner's error message serves as the assertion message, so it is shown only if
        // planning did not complete.
        assertEquals(JobStatus.COMPLETED, result.getWorkflowExecutionStatus().getStatus(),
                result.getWorkflowExecutionStatus().getErrorMessage());
        // Only the enabled row yields an argument set.
        assertEquals(1, result.getCommandExecutionArguments().size());
        Map<String, String> arguments = new HashMap<>();
        arguments.put("VolumeName", "vol1");
        arguments.put("Size", "20");
        assertEquals(arguments, result.getCommandExecutionArguments().get(0).getArguments());
        // Overview rows come in row order, and each is keyed by command name.
        assertEquals("Create vol1 of 20GB", result.getOverview().getRows().get(0).get("create"));
        assertEquals("Disabled", result.getOverview().getRows().get(1).get("create"));
        assertEquals("10", result.getWorkflowConstants().get("SIZE_GB"));
    }

    @Test
    void aParameterThatDoesNotResolveFailsThePlanWithItsName() throws Exception {
        WorkflowExecutionResult result = plan(row("'vol1'", "SIZE_GB * 2"), row("'vol2'", "missingSize"));

        assertEquals(JobStatus.FAILED, result.getWorkflowExecutionStatus().getStatus());
        // The message gives the failing expression and the command, tab and property where it
        // sits.
        assertEquals("Illegal expression: missingSize\nLocation: 'create' command > 'Parameters' tab > 'Size' property",
                result.getWorkflowExecutionStatus().getErrorMessage());
        assertEquals("Size", result.getWorkflowExecutionStatus().getCurrentArgumentInPreview());
        // The second row has index 1, so indexes count from 0; the first row resolved without
        // error (10 * 2).
        assertEquals(1, result.getWorkflowExecutionStatus().getCurrentRow());
    }
}
