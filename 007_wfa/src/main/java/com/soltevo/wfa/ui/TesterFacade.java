/*
 * Remote contract for trying out definitions before they are saved or run. It evaluates function
 * expressions and runs congruence scripts, finders, resource selectors and filters against
 * parameter values. It computes user input values from queries or dictionary entries. The API
 * variants work on the engine's user input types and return value collections keyed by those
 * inputs.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.ui.domain.TestQueryResults;
import com.soltevo.wfa.ui.domain.TestQueryResultsWithColumnsInfo;
import com.soltevo.wfa.ui.domain.workflow.UserInput;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface TesterFacade {

    String testFunctionsExpression(FunctionDefinition functionDefinition, String expression);

    TestQueryResults testCongruenceScript(CommandDefinition commandDefinition, Map<String, String> parameterValues, boolean applyReservations);

    /**
     * The query tests take parameter values by name, a reservation flag and a row cap in
     * maxReturnRows.
     */
    TestQueryResults testFinder(Finder finder, Map<String, String> parameterValues, boolean withReservation, int maxReturnRows);

    TestQueryResults testResourceSelector(ResourceSelector selector, Map<String, String> parameterValues, boolean withReservation, int maxReturnRows);

    TestQueryResults testFilter(Filter filter, Map<String, String> parameterValues, boolean withReservation, int maxReturnRows);

    Map<String,String> cleanQuotationMarks(Map<String, String> parameterValues);

    /**
     * Takes raw query text, with flags for simulated reservations, row numbering and a long
     * lock-wait timeout.
     */
    TestQueryResultsWithColumnsInfo calculateUserInputValues(String name, String query, boolean simulateReservations, boolean addRowNumbers, boolean lockWaitTimeoutLong);

    TestQueryResultsWithColumnsInfo calculateUserInputValuesDictionaryEntry(UserInput userInput, Criteria criteria, boolean simulateReservations);

    /**
     * The engine's UserInput is written fully qualified here because the UI UserInput is imported
     * under the same simple name.
     */
    Map<com.soltevo.wfa.engine.workflow.UserInput, Collection<String>> createUserInputValuesAPI(List<UserInputGroup> userInputGroups, String workflowName, boolean applyReservations);

    Map<com.soltevo.wfa.engine.workflow.UserInput, Collection<String>> createUserInputValuesFromListAPI(List<com.soltevo.wfa.engine.workflow.UserInput> userInputs, String workflowName, boolean applyReservations);

    /**
     * Returns one map per row of values for a single engine user input.
     */
    List<Map<String, String>> executeUserInputREST(com.soltevo.wfa.engine.workflow.UserInput userInput, Map<String, String> parameterValues, boolean applyReservations);
}
