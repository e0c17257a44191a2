/*
 * Resolves workflow variables on demand while a tabular workflow is planned. It registers itself
 * as the context's lookup listener, so looking up a name that is not yet registered either
 * registers a workflow constant or runs the FindChart or CommandMappedObject that defines the
 * name. Each definer that has run goes into a shared set so that it runs once, until
 * resetCacheForRow flushes the variables of the next row. A stack of in-progress definers stops a
 * definer from re-entering itself. It also caches finder results by finder name and parameters,
 * and gives each command its column position.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.engine.context.Context;
import com.soltevo.wfa.engine.context.VariableLookupEvent;
import com.soltevo.wfa.engine.context.VariableLookupListener;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.ErrorNode;
import com.soltevo.wfa.engine.findchart.ErrorNodeReachedException;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartEvaluatorImpl;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.findchart.ReturnNode;
import com.soltevo.wfa.engine.workflow.WorkflowConstant;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObjectType;
import com.soltevo.wfa.engine.workflow.simple.VariableDefiner;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.finder.Finder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;

public class PlanningContext implements VariableLookupListener {

    public static final String FOUND_ATTRIBUTE_NAME = "_found";
    
    private static final Logger logger = Logger.getLogger(PlanningContext.class);
    
    /**
     * Only the field initialisers apply here: no workflow, context or user inputs are set, and no
     * lookup listener is registered.
     */
    public PlanningContext() {
    }
    
    public PlanningContext(TabularWorkflow workflow, Context context,
            Map<String, VariableDefiner> variableNameToDefiner,
            Set<VariableDefiner> evaluatedDefiners,
            CommandMappedObjectEvaluator commandMappedObjectEvaluator, 
            Map<String, String> userInputs) {
        // Reservation mode comes from the workflow flag: isConsiderReservedElements true gives
        // SIMULATE_RESERVATIONS_TRUE, otherwise SIMULATE_RESERVATIONS_FALSE. Existence validation
        // is copied straight from the workflow.
        this(workflow, context, variableNameToDefiner, evaluatedDefiners, commandMappedObjectEvaluator, 
                userInputs, workflow.isConsiderReservedElements() ? 
                    ReservationSimulationType.SIMULATE_RESERVATIONS_TRUE : ReservationSimulationType.SIMULATE_RESERVATIONS_FALSE,
                workflow.isEnableElementExistenceValidation());
    }
    
    /**
     * The maps and the set are stored by reference, so the caller's evaluatedDefiners set and
     * variableNameToDefiner map are the same objects that this class later adds to and removes
     * from.
     */
    public PlanningContext(TabularWorkflow workflow, Context context,
            Map<String, VariableDefiner> variableNameToDefiner,
            Set<VariableDefiner> evaluatedDefiners,
            CommandMappedObjectEvaluator commandMappedObjectEvaluator, 
            Map<String, String> userInputs, ReservationSimulationType reservationSimulationType,
            boolean enableElementExistenceValidation) {
        this.workflow = workflow;
        this.context = context;
        this.variableNameToDefiner = variableNameToDefiner;
        this.evaluatedDefiners = evaluatedDefiners;
        this.commandMappedObjectEvaluator = commandMappedObjectEvaluator;
        this.userInputs = userInputs;
        this.reservationSimulationType = reservationSimulationType;
        this.enableElementExistenceValidation = enableElementExistenceValidation;

        // If two constants share a name, the later one in the list replaces the earlier one in the
        // map.
        for (WorkflowConstant workflowConstant : workflow.getWorkflowConstants()) {
            workflowConstantsByName.put(workflowConstant.getName(), workflowConstant);
        }
        
        // Columns are zero-based positions in getCommands order, so the third command maps to 2.
        int columnNumber = 0;

        for ( WorkflowCommand command : workflow.getCommands()) {
            workflowCommandToColumnNumber.put(command, columnNumber);
            ++columnNumber;
        }
        
        // From here on, every variable lookup on the context calls variableLookedUp, which relies
        // on the constant map filled above.
        context.setVariableLookupListener(this);
    }
    
    /**
     * Cache key for finder runs, compared by finder name and by parameter map contents. Two
     * different Finder objects with the same name and equal parameters therefore share one entry.
     * The parameter map must not change after it is used as a key, because its contents feed the
     * hash.
     */
    private static class FinderExecution {
        private String finderName;
        private Map<String, String> parameters;
        
        private FinderExecution(Finder finder, Map<String, String> parameters) {
            this.finderName = finder.getName();
            this.parameters = parameters;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FinderExecution that = (FinderExecution) o;

            if (!finderName.equals(that.finderName)) return false;
            if (!parameters.equals(that.parameters)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the name hash and the map hash with the usual 31 multiplier, consistent
            // with equals.
            int result = finderName.hashCode();
            result = 31 * result + parameters.hashCode();
            return result;
        }
    }
    
    private Map<FinderExecution, Map<String, String>> finderExecutionResults = new HashMap<FinderExecution, Map<String,String>>();
    
    /**
     * Returns null when no results were registered for this finder name and these parameters.
     */
    public Map<String, String> getFinderExecutionResults(Finder finder, Map<String, String> parameters) {
        return finderExecutionResults.get(new FinderExecution(finder, parameters));
    }
    
    /**
     * A later registration with the same name and equal parameters replaces the earlier results.
     */
    public void registerFinderExecutionResults(Finder finder, Map<String, String> parameters,
            Map<String, String> results) {
        this.finderExecutionResults.put(new FinderExecution(finder, parameters), results);
    }
    
    public void resetCacheForRow(Row row){
        /*
         * The goal is to remove all variables that have been used or defined in the row the context to build.
         * By removing the variables the context we're building will not contain state data created by processing previous rows.
         */
        
        Set<String> variablesToRemove = new HashSet<String>();
        
        //Adding the loop variable since it might have been used to add values as parameters of the command
        //Adding it also to the removal list means it will need to be reevaluated ( i.e flushed from context)
        if(row.getRowLoopInfo() != null && row.getRowLoopInfo().getMemberVariable() != null){
            variablesToRemove.add(row.getRowLoopInfo().getMemberVariable());
        }
        for(CommandDetails commandDetails : row.getCommandDetailsList() ){
         
            for(CommandMappedObject commandMappedObject: commandDetails.getCommandMappedObjects()){
                String variable = commandMappedObject.getVariableName();
                VariableDefiner variableDefiner = variableNameToDefiner.get(variable);
                
                // Skipping variables from USE_EXISTING commands that are defined by a CommandMappedObject:
                // We should NOT flush the context for those variables 
                if (commandMappedObject.getCommandMappedObjectType() == CommandMappedObjectType.USE_EXISTING && variableDefiner instanceof  CommandMappedObject) {
                    continue;
                }
                variablesToRemove.add(variable);

                // A FindChart sets several variables, so all of its return, define and finder node
                // variables are flushed along with the mapped one. Otherwise, outputs from the
                // previous row would be served without the chart running again.
                if ( variableDefiner instanceof FindChart ) {
                    FindChart findChart = (FindChart) variableDefiner;
                    for (FindChartNode node : findChart.getNodes()) {
                        //return variables define what Find Chart set in output to various variable names (for other command to further use)
                        if ( node instanceof ReturnNode ){
                            variablesToRemove.addAll(((ReturnNode)node).getVariableToValue().keySet());
                        }
                        else if ( node instanceof DefineNode) {
                            variablesToRemove.add(((DefineNode)node).getVariable());
                            
                        }
                        else if ( node instanceof FinderNode) {
                            variablesToRemove.add(((FinderNode)node).getVariable());
                        }
                        else if ( node instanceof ErrorNode) {
                            //do nothing
                        }
                    }
                    
                }
            
            }
        }
        // The names are cleared from the context first. Their definers are then removed from
        // evaluatedDefiners, so the next lookup in this row runs them again. Names with no definer
        // pass null to remove, which just returns false.
        context.resetCache(variablesToRemove);
        for( String variable : variablesToRemove) {
            evaluatedDefiners.remove(variableNameToDefiner.get(variable));
        }
        
        // Starts the row with no definer counted as mid-evaluation.
        currentlyBeingEvaluatedDefiners.clear();
    }
    
    public boolean isUserInput(String key){
         // A null key gives false. A key that is present counts as user input even when its value
         // is null or empty.
         return (key != null) ? userInputs.containsKey(key) : false;
    }
    
    public boolean userInputHasValue(String key){
    	 // True only when the stored value is non-null and non-empty.
    	 return ( (userInputs.get(key)) != null && !userInputs.get(key).isEmpty())? true : false;
    }
    
    /*
     * In general during planning any evaluation of a statement might result in invoking this listener.
     * In particular, evaluating a WorkflowCommand might result in the invocation of several VariableDefiners.
     * 
     * Once evaluated, a VariableDefiner is not re-evaluated until the cache is reset for a row.
     */
    @Override
    public void variableLookedUp(VariableLookupEvent event) {
        final String variableName = event.getVariable();
        // Names already registered return at once, so a lookup never re-registers a value or
        // re-runs a definer.
        if ( context.isRegistered(variableName) ) return;
        // Constants are checked before definers, so a name that is both a constant and a definer's
        // variable resolves to the constant.
        if (workflowConstantsByName.containsKey(variableName)) {
            registerWorkflowConstant(variableName);
        }
        // else if a variable not '$'
        // '$' is used for built in variables, no need to try and resolve those 
        else if ( variableName.startsWith("$") == false) {
            evaluateRelevantVariableDefiner(variableName);
        }
    }
    
    private void registerWorkflowConstant(String workflowConstantName) {
        WorkflowConstant workflowConstant = workflowConstantsByName.get(workflowConstantName);
        if ( workflowConstant == null) {
            // Thrown when the name has no constant.
            throw new PlannerException("Failed to resolve workflow constant '" +
                                        workflowConstantName + "'");
        }
        
        context.register(workflowConstant.getName(), workflowConstant.getValue());
    }
    
    /**
     * Runs the definer mapped to the name at most once per row reset, tracking it on the stack
     * while it runs. Nested lookups made during the run come back through variableLookedUp.
     */
    private void evaluateRelevantVariableDefiner(String varName) {
        VariableDefiner variableDefiner = variableNameToDefiner.get(varName);
        if (variableDefiner == null) {
            return; // variable defined outside of the workflow, nothing to evaluate
        }
        if (evaluatedDefiners.contains(variableDefiner)) {
            return; // definer has already been evaluated and there is no reason to re-evaluate it
        }

        // The definer may appear more than once in the stack; only a definer trying to
        // recursively evaluate itself (top of the stack) is skipped.
        if (currentlyBeingEvaluatedDefiners.contains(variableDefiner) && currentlyBeingEvaluatedDefiners.peek().equals(variableDefiner)) {
            return;
        }


        
        // Pushed before evaluation so that lookups made during it can see this definer on top of
        // the stack.
        currentlyBeingEvaluatedDefiners.push(variableDefiner);

        
        try {
        
            if ( variableDefiner instanceof FindChart) {
                FindChart findChart = (FindChart)variableDefiner;
                if ( logger.isDebugEnabled()) {
                    logger.debug("Going to evaluate FindChart: '" + findChart.getName()
                            + "' to resolve variable: '" + varName + "'");
                }

                // A new evaluator is built for each run, using the context's finders executor, and
                // this object is passed as the callback.
                new FindChartEvaluatorImpl(context.getFindersExecutor()).evaluateFindChart(findChart, this);
            }
            else if (variableDefiner instanceof CommandMappedObject ) {
                    // Nested evaluation is never asked to simulate again.
                    // SIMULATE_RESERVATIONS_TRUE becomes INITIAL_RESERVATIONS_ALREADY_SIMULATED,
                    // while SIMULATE_RESERVATIONS_FALSE and INITIAL_RESERVATIONS_ALREADY_SIMULATED
                    // both become SIMULATE_RESERVATIONS_FALSE.
                    commandMappedObjectEvaluator.evaluate(this, (CommandMappedObject)variableDefiner, 
                            reservationSimulationType == ReservationSimulationType.SIMULATE_RESERVATIONS_TRUE ?
                                    ReservationSimulationType.INITIAL_RESERVATIONS_ALREADY_SIMULATED : ReservationSimulationType.SIMULATE_RESERVATIONS_FALSE,
                            enableElementExistenceValidation
                            );
            }
            
        } 
        catch (final RuntimeException e) {
            // Either lookup may return null, and the results choose which exception is rethrown
            // below.
            PlannerException pe = (PlannerException) ExceptionUtils.getEncapsulatedException(e, PlannerException.class);
            ErrorNodeReachedException errorNodeReachedException = (ErrorNodeReachedException) ExceptionUtils.getEncapsulatedException(e, ErrorNodeReachedException.class);
            // Order of precedence: an existing PlannerException, stamped with the chart name if it
            // has none; then the error node's resolved message; then a generic wrap naming the
            // chart and the variable.
            if ( variableDefiner instanceof FindChart ) {
                
                if (pe != null) {
                    if (pe.getFindChartName() == null) {
                        pe.setFindChartName(variableDefiner.getName());
                    }
                    throw pe;
                }
                
                if (errorNodeReachedException != null) {
                    throw new PlannerException(errorNodeReachedException.getResolvedErrorMessage(),variableDefiner.getName(),null, errorNodeReachedException);
                }

                throw new PlannerException("Failed to evaluate Find Chart '" + variableDefiner.getName() + 
                        "' in order to resolve variable " + 
                        varName, variableDefiner.getName() ,varName, pe!=null ? pe : e);
                
            }
            else if ( variableDefiner instanceof CommandMappedObject) {
                CommandMappedObject commandMappedObject = (CommandMappedObject)variableDefiner;
                // A failure that is not a PlannerException is wrapped, using the mapped object's
                // variable name and its object name as the tab name.
                if ( pe == null ) {
                    PlannerException plannerException = new PlannerException(e.getMessage(), e);
                    plannerException.setVariableName(commandMappedObject.getVariableName());
                    plannerException.setTabName(commandMappedObject.getObjectName());
                    throw plannerException;
                    
                } else if ((pe.getVariableName() == null) || (pe.getVariableName().isEmpty()) || (pe.getTabName() == null) || (pe.getTabName().isEmpty())) {
                //Make sure the exception carries the variable name and object name of the failing object.
                	pe.setTabName(commandMappedObject.getObjectName());
                	// If either the variable name or the tab name is null or empty, both are
                	// overwritten. For example, a set variable name with an empty tab name still
                	// gets both replaced.
                	pe.setVariableName(commandMappedObject.getVariableName());
                	throw pe;
                }else
                	throw pe;
            }
        } 
        
        finally {
            // Runs even on failure, so a definer that threw counts as evaluated and is not retried
            // until resetCacheForRow removes it.
            currentlyBeingEvaluatedDefiners.pop();
            evaluatedDefiners.add(variableDefiner);
        }
    }
    
    public WorkflowCommand workflowCommand;
    public Context context;
    
    /**
     * The full constructors replace this empty map with the caller's map.
     */
    public Map<String, VariableDefiner> variableNameToDefiner = new HashMap<String, VariableDefiner>();

    /**
     * Starts at 1, and within this class it is only read by toString.
     */
    public int rowNumber = 1;
    
    @Override
    public String toString() {
        // Labels variableNameToDefiner as variableNameToDefiningFindChart and evaluatedDefiners as
        // evaluatedFindCharts. User inputs and the reservation settings are not printed.
        return "PlanningContext{" +
                "workflow=" + workflow +
                ", context=" + context +
                ", variableNameToDefiningFindChart=" + variableNameToDefiner +
                ", evaluatedFindCharts=" + evaluatedDefiners +
                ", rowNumber=" + rowNumber +
                '}';
    }

    private Map<String, WorkflowConstant> workflowConstantsByName = new HashMap<String, WorkflowConstant>();
    
    /**
     * Filled by the constructor, with positions counted from 0 in command order.
     */
    public Map<WorkflowCommand, Integer> workflowCommandToColumnNumber = new HashMap<WorkflowCommand, Integer>();
    
    public TabularWorkflow workflow;
    
    /**
     * Definers that have already run. The full constructors replace this set with the caller's
     * set.
     */
    private Set<VariableDefiner> evaluatedDefiners = new HashSet<VariableDefiner>();
    
    /**
     * Definers currently running, innermost on top. The finally block pops an entry for every
     * push.
     */
    private Stack<VariableDefiner> currentlyBeingEvaluatedDefiners = new Stack<VariableDefiner>();
    
    /**
     * The top-level mode. It is read only to choose the mode passed to nested CommandMappedObject
     * evaluation.
     */
    private ReservationSimulationType reservationSimulationType;

    private boolean enableElementExistenceValidation;

    private CommandMappedObjectEvaluator commandMappedObjectEvaluator;
    private Map<String, String> userInputs;
}
