/*
 * Validates user-supplied input values for a tabular workflow against the workflow's input
 * definitions, orders those values by dependency, and masks password inputs.
 * validateUserInputsAgainstWorkflowDefinition builds a name-to-definition map and calls
 * sortUserInputValues. It then passes the values to validateAllUserInputs, which skips disabled
 * inputs and hands each remaining value to validateEnabledUserInput for its type-specific check.
 * Query and dictionary checks fill their placeholders from the other input values, run against the
 * given DataSource or dictionary handler, and compare the value with the rows returned. Definition
 * names carry a "$" prefix while placeholder names do not, so several methods add or strip it. The
 * masking methods overwrite password values with asterisks, recursing into child workflow
 * executions.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.engine.context.ContextUtils;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.engine.workflow.EnumUserInputType;
import com.soltevo.wfa.engine.workflow.NumberUserInputType;
import com.soltevo.wfa.engine.workflow.QueryMultiSelectUserInputType;
import com.soltevo.wfa.engine.workflow.QueryUserInputType;
import com.soltevo.wfa.engine.workflow.RowSelectionType;
import com.soltevo.wfa.engine.workflow.StringUserInputType;
import com.soltevo.wfa.engine.workflow.TableUserInputType;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.UserInputType.Type;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.FilterUtils;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Criterion;
import com.soltevo.wfa.finders.model.filter.CriterionGroup;
import com.soltevo.wfa.util.PropertiesExpander;
import com.soltevo.wfa.util.SqlShell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

public class TabularWorkflowUserInputHandler {

    /**
     * Returns a new HashMap and leaves the argument untouched; null values are kept as null, and
     * other values lose leading and trailing whitespace, so "  a " becomes "a".
     */
    public static Map<String, String> trimValuesInMap(Map<String, String> map) {
        Map<String, String> trimmed = new HashMap<String, String>();

        for (Entry<String, String> entry : map.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                trimmed.put(entry.getKey(), value);
            } else {
                trimmed.put(entry.getKey(), value.trim());
            }

        }

        return trimmed;
    }

    /**
     * Any violation is reported by throwing InvalidInputException out of the per-input validation;
     * a normal return means every checked value passed.
     */
    public static void validateUserInputsAgainstWorkflowDefinition(TabularWorkflow workflow,
                                                                   Map<String, String> userInputsValuesMap,
                                                                   DataSource dataSource,
                                                                   DictionaryEntryUserInputHandler dictionaryEntryUserInputHandler) {
        Map<String, UserInput> userInputDefinitions = new HashMap<>();
        // sortUserInputValues reorders by removing and re-appending entries, so it needs an
        // insertion-ordered map; working on this copy leaves the caller's map unmodified by the
        // sort.
        LinkedHashMap<String, String> userInputsValues = new LinkedHashMap<>(userInputsValuesMap);

        for (UserInput userInput : workflow.getAllUserInputs()) {
            userInputDefinitions.put(userInput.getName(), userInput);
        }

        sortUserInputValues(userInputDefinitions, userInputsValues);

        validateAllUserInputs(userInputDefinitions, userInputsValuesMap, dataSource, dictionaryEntryUserInputHandler);
    }

    /**
     * Only values whose name has a definition are checked, and unknown names are ignored. Disabled
     * inputs are skipped even if mandatory. Table validation calls this again with column
     * definitions and one row's cell values.
     */
    private static void validateAllUserInputs(Map<String, UserInput> userInputMap, Map<String, String> userInputValuesMap,
                                              DataSource dataSource, DictionaryEntryUserInputHandler dictionaryEntryUserInputHandler) {
        for (Entry<String, String> entry : userInputValuesMap.entrySet()) {
            String name = entry.getKey();
            UserInput userInput = userInputMap.get(name);
            if (userInput != null && !isDisabled(userInput, userInputValuesMap)) {
                validateEnabledUserInput(userInput, entry.getValue(), userInputValuesMap, dataSource, dictionaryEntryUserInputHandler, userInputMap);
            }
        }
    }

    /**
     * StringUtils.isEmpty treats null and "" alike. A mandatory input with either value fails
     * here, while an optional one returns at once without any type check.
     */
    public static void validateEnabledUserInput(UserInput userInput, String value, Map<String, String> userInputsValuesMap,
                                                DataSource dataSource, DictionaryEntryUserInputHandler dictionaryEntryUserInputHandler,
                                                Map<String, UserInput> userInputDefinitions) {
        if (userInput.isMandatory()) {
            if (StringUtils.isEmpty(value)) {
                throw new InvalidInputException(String.format("The value for input %s has to be provided", userInput.getName()));
            }
        } else {
            if (StringUtils.isEmpty(value)) {
                return;
            }
        }

        // The switch has no default, so types without a case here, such as PASSWORD, pass once the
        // mandatory check is done.
        switch (userInput.getType()) {
            case ENUM:
                // Enum membership is enforced only when the input is locked; an unlocked enum
                // accepts any text.
                if (userInput.getLocked()) {
                    EnumUserInputType enumUserInputType = (EnumUserInputType) userInput.getUserInputType();
                    if (!enumUserInputType.getValues().contains(value)) {
                        throw new InvalidInputException(String.format("The value %s for input %s has to be within %s", value, userInput.getName(), enumUserInputType.getEnumValues()));
                    }
                }
                break;
            case QUERY:
                if (userInput.getLocked()) {
                    QueryUserInputType queryUserInputType = (QueryUserInputType) userInput.getUserInputType();
                    // Placeholders in the query are filled from the current values, so the allowed
                    // set can depend on other inputs; runQuery keeps one column per row.
                    String query = calculateQuery(queryUserInputType.getQuery(), userInputsValuesMap, userInputDefinitions);
                    Set<String> queryValues = new HashSet<>(runQuery(query, dataSource));
                    if (!queryValues.contains(value)) {
                        throw new InvalidInputException(String.format("The value %s for input %s has to be within %s", value, userInput.getName(), queryValues));
                    }
                }
                break;

            case QUERY_MULTI_SELECT:
                if (userInput.getLocked()) {
                    QueryMultiSelectUserInputType queryMultiSelectUserInputType = (QueryMultiSelectUserInputType) userInput.getUserInputType();
                    // A comma separates rows in the value, so Single selection rejects any comma
                    // at all.
                    if (queryMultiSelectUserInputType.getRowSelectionType() == RowSelectionType.Single) {
                        if (value.lastIndexOf(",") != -1) throw new InvalidInputException(String.format("The input %s accepts only one row of input. Values provided are %s", userInput.getName(), value));
                    }
                    String query = calculateQuery(queryMultiSelectUserInputType.getQuery(), userInputsValuesMap, userInputDefinitions);
                    // Each result row is joined with "~", and every comma-separated part of the
                    // value must equal one joined row. If the query returns rows (1, A) and (2,
                    // B), then "1~A,2~B" passes and "1~C" fails.
                    Set<String> queryRowValues = new HashSet<>(runQueryForMultipleColumns(query, dataSource));
                    for (String row : value.split(",")) {
                        if (!queryRowValues.contains(row)) {
                            throw new InvalidInputException(String.format("The value %s for input %s has to be within %s", value, userInput.getName(), queryRowValues));
                        }
                    }
                }
                break;

            case NUMBER:
                NumberUserInputType numberUserInputType = (NumberUserInputType) userInput.getUserInputType();
                // Bounds apply only when both are non-empty, and only then is the value parsed.
                // With bounds "1" and "10", "10.5" is rejected as out of range and "abc" as not a
                // number; with a missing bound any text passes.
                if (numberUserInputType.getLowerBound() != null && !numberUserInputType.getLowerBound().isEmpty() && numberUserInputType.getUpperBound() != null && !numberUserInputType.getUpperBound().isEmpty()) {
                    Double min = new Double(numberUserInputType.getLowerBound());
                    Double max = new Double(numberUserInputType.getUpperBound());
                    Double inputVal;
                    try {
                        inputVal = new Double(value);
                    } catch (NumberFormatException e) {
                        throw new InvalidInputException(String.format("The value %s for input %s has to be a number", value, userInput.getName()));
                    }
                    if (inputVal < min || inputVal > max) {
                        throw new InvalidInputException(String.format("The value %s for input %s has to be within %f and %f", value, userInput.getName(), min, max));
                    }
                }
                break;

            case STRING:
                StringUserInputType stringUserInputType = (StringUserInputType) userInput.getUserInputType();
                String regularExpression = stringUserInputType.getRegularExpression();
                // matches() requires the whole value to match, not a substring: with "[0-9]+",
                // "12a" is rejected.
                if (regularExpression != null && !regularExpression.isEmpty()) {
                    Pattern pattern = Pattern.compile(regularExpression);
                    Matcher matcher = pattern.matcher(value);
                    if (!matcher.matches()) {
                        throw new InvalidInputException(String.format("The value %s for input %s  must match the regular expression %s", value, userInput.getName(), regularExpression));
                    }
                }
                break;

            case TABLE:
                final TableUserInputType tableUserInputType = (TableUserInputType) userInput.getUserInputType();

                Map<String, UserInput> columnDefinitions = new HashMap<>();
                for (UserInput input : tableUserInputType.getColumns()) {
                    columnDefinitions.put(input.getName(), input);
                }

                Map<String, String> columnInputsValues = new HashMap<>();
                // A table value holds rows separated by "," and cells separated by "~", in
                // column-definition order. With columns name and age, "bob~30,ann" gives two rows,
                // and the second gets "" for age, which fails if age is mandatory. Tokens beyond
                // the column count are ignored.
                String[] tableRows = value.split(",");

                for (String tableRow : tableRows) {
                    String tokenList[] = tableRow.split("~");
                    for (int i = 0; i < columnDefinitions.size(); i++) {
                        // Every column key is rewritten on each row, so reusing one map across
                        // rows does not carry cells from a previous row into the next.
                        columnInputsValues.put(tableUserInputType.getColumns().get(i).getName(), i < tokenList.length ? tokenList[i] : "");
                    }
                    validateAllUserInputs(columnDefinitions, columnInputsValues, dataSource, dictionaryEntryUserInputHandler);
                }

                break;
            case DICTIONARY_ENTRY:
                if (userInput.getLocked()) {
                    DictionaryEntryUserInputType dictionaryEntryUserInputType = (DictionaryEntryUserInputType) userInput.getUserInputType();
                    // The criteria are filled from the values with "$" stripped from their names,
                    // so criterion placeholders refer to inputs by their bare names.
                    Criteria filledCriteria = dictionaryEntryUserInputHandler.getFilledCriteria(dictionaryEntryUserInputType, removeDollarPrefixFromUserInputMap(userInputsValuesMap));
                    List<Map<String, String>> rows = dictionaryEntryUserInputHandler.executeDictionaryEntryUserInput(dictionaryEntryUserInputType, filledCriteria);
                    List<String> columnNames = new ArrayList<>(Arrays.asList(dictionaryEntryUserInputType.getDictionaryEntryAttributes().split(",")));
                    if (dictionaryEntryUserInputType.getRowSelectionType() == RowSelectionType.Single) {
                        if (value.lastIndexOf(",") != -1) {
                            throw new InvalidInputException(String.format("The input %s accepts only one row of input. Values provided are %s", userInput.getName(), value));
                        }
                    }
                    // The selected rows must match the rows returned by the criteria, compared on
                    // the attributes listed in getDictionaryEntryAttributes.
                    checkMultiRowValidity(rows, value, columnNames, userInput.getName());
                }
                break;
        }
    }

    /**
     * Walks up the chain of conditional inputs: an input is disabled if any ancestor is disabled.
     * It is also disabled if its conditional-values list is non-empty and the parent's current
     * value is not in it. With values "yes,no", a parent value of "maybe" or no value at all
     * disables it. An empty list leaves it enabled whenever the parent is enabled.
     */
    public static boolean isDisabled(UserInput userInput, Map<String, String> userInputsValues) {
        UserInput conditionalUserInput = userInput.getConditionalUserInput();
        if (conditionalUserInput != null) {
            if (isDisabled(conditionalUserInput, userInputsValues)) {
                return true;
            }
            String conditionalUserInputValue = userInputsValues.get(conditionalUserInput.getName());
            if (!StringUtils.isEmpty(userInput.getConditionalUserInputValues())) {
                List<String> validValues = Arrays.asList(StringUtils.split(userInput.getConditionalUserInputValues(), ","));
                if (!validValues.contains(conditionalUserInputValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Strips one leading "$" from each key and copies the value; keys without the prefix are
     * copied as they are.
     */
    private static Map<String, String> removeDollarPrefixFromUserInputMap(Map<String, String> userInputsValuesMap) {
        Map<String, String> parameters = new HashMap<String, String>();
        for (Entry<String, String> entry : userInputsValuesMap.entrySet()) {
            String parameterName = entry.getKey();
            if (parameterName.startsWith("$")) {
                parameters.put(parameterName.substring(1), entry.getValue());
            } else {
                parameters.put(parameterName, entry.getValue());
            }
        }
        return parameters;
    }

    private static String calculateQuery(String query, Map<String, String> userInputsValuesMap, Map<String, UserInput> userInputMap) {
        Map<String, String> parameters = removeDollarPrefixFromUserInputMap(userInputsValuesMap);
        return prepareQuery(query, parameters, userInputMap);
    }

    /**
     * A null map returns the query unchanged. Values are escaped by FilterUtils before expansion.
     */
    private static String prepareQuery(String originalQuery, Map<String, String> userInputValuesWithoutDollarPrefix, Map<String, UserInput> userInputMap) {
        if (userInputValuesWithoutDollarPrefix != null) {
            userInputValuesWithoutDollarPrefix = FilterUtils.escapeParameterValues(userInputValuesWithoutDollarPrefix);
            Map<String, String> fixedParameters = new HashMap<String, String>();
            for (String parameterName : userInputValuesWithoutDollarPrefix.keySet()) {
                // Definitions are keyed with the "$" prefix, so it is added back to find the
                // input's type.
                UserInput userInput = userInputMap.get("$" + parameterName);
                if (userInput != null && userInput.getType() == Type.DICTIONARY_ENTRY) {
                    String dictionaryEntryUserInputValue = userInputValuesWithoutDollarPrefix.get(parameterName);
                    // A dictionary entry value holds a selected row's attributes joined by "~",
                    // and only the part before the first "~" is substituted, so "42~Alice" becomes
                    // "42". indexOf > 0 keeps a value that starts with "~" whole.
                    if (dictionaryEntryUserInputValue.indexOf('~') > 0) {
                        dictionaryEntryUserInputValue = dictionaryEntryUserInputValue.substring(0, dictionaryEntryUserInputValue.indexOf('~'));
                    }
                    fixedParameters.put(parameterName, dictionaryEntryUserInputValue);
                } else {
                    fixedParameters.put(parameterName, userInputValuesWithoutDollarPrefix.get(parameterName));
                }
            }
            PropertiesExpander propertiesExpander = new PropertiesExpander(fixedParameters);
            originalQuery = propertiesExpander.expand(originalQuery);
        }
        return originalQuery;
    }

    /**
     * The SqlShell is closed by try-with-resources. From each row map only the first value in
     * iteration order is kept, which is unambiguous for single-column queries.
     */
    private static List<String> runQuery(String string, DataSource dataSource) {
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            List<String> possibleValues = new ArrayList<String>();
            List<Map<String, String>> resultAsMap = sqlShell.executeQueryAsStrings(string);

            for (Map<String, String> map : resultAsMap) {
                possibleValues.add(map.values().iterator().next());
            }

            return possibleValues;
        }
    }

    /**
     * All column values of a row are joined with "~" in the map's iteration order; this is the row
     * form that QUERY_MULTI_SELECT values are compared against.
     */
    private static List<String> runQueryForMultipleColumns(String string, DataSource dataSource) {
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            List<String> possibleValues = new ArrayList<String>();
            List<Map<String, String>> resultAsMap = sqlShell.executeQueryAsStrings(string);

            for (Map<String, String> map : resultAsMap) {
                possibleValues.add(StringUtils.join(map.values(), "~"));
            }

            return possibleValues;
        }
    }

    /**
     * Turns a raw value into a quoted literal. Null becomes "", which is then quoted.
     */
    public static String prepareUserInputValue(String userInput) {
        String value = userInput;
        if (value == null) {
            value = "";
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a\b becomes a\\b.
        if (value.indexOf("\\") >= 0) {
            value = value.replaceAll("\\\\", "\\\\\\\\");
        }
        // Each single quote gets a backslash, so O'Neil becomes O\'Neil and then 'O\'Neil' after
        // wrapping below.
        if (value.indexOf("'") >= 0) {
            value = value.replaceAll("\\'", "\\\\'");
        }
        // Values that ContextUtils reports as a number, a boolean or already quoted are left
        // unwrapped.
        if (!ContextUtils.isNumberOrBoolean(value) && !ContextUtils.isQuotedValue(value)) {
            value = "'" + value + "'";
        }
        return value;
    }


    /**
     * this method analyzes user input values and their inter-dependencies and
     * sorts them based on dependency. Independent inputs appear first in the
     * collection
     *
     * @param userInputDefinitionsMap
     * @param userInputValues
     */
    public static void sortUserInputValues(Map<String, UserInput> userInputDefinitionsMap, LinkedHashMap<String, String> userInputValues) {

        final List<UserInput> userInputsList = new ArrayList<>(userInputDefinitionsMap.values());
        final Map<String, Set<String>> parametersOfUserInputsByName = new HashMap<>();

        // The map is both the result and a memo: computing one input's parameters also records
        // those of the inputs it depends on, so later iterations hit the cache.
        for (UserInput userInput : userInputsList) {
            parametersOfUserInputsByName.put(userInput.getName(), getParametersOfUserInput(userInput, parametersOfUserInputsByName,
                    userInputDefinitionsMap, new HashSet<>()));
        }

        Collections.sort(userInputsList, new Comparator<UserInput>() {

            @Override
            public int compare(UserInput userInput1, UserInput userInput2) {

                Set<String> paramsOfUserInput1 = parametersOfUserInputsByName.get(userInput1.getName());
                Set<String> paramsOfUserInput2 = parametersOfUserInputsByName.get(userInput2.getName());

                // Input names carry "$" while parameter names do not, hence substring(1). If $b's
                // parameters include a, then $b sorts after $a.
                if (paramsOfUserInput1.contains(userInput2.getName().substring(1)))
                    return 1;
                if (paramsOfUserInput2.contains(userInput1.getName().substring(1)))
                    return -1;

                // One more level is checked: if a parameter of input 1 that input 2 lacks has its
                // own parameters overlapping input 2's, input 1 is placed later.
                for (String paramOfUserInput1 : paramsOfUserInput1) {
                    if (!paramsOfUserInput2.contains(paramOfUserInput1)) {
                        Set<String> nextLevelDependencies = parametersOfUserInputsByName.get("$" + paramOfUserInput1);

                        for (String nextLevel : nextLevelDependencies) {
                            if (paramsOfUserInput2.contains(nextLevel)) return 1;
                        }
                    }
                }

                for (String paramOfUserInput2 : paramsOfUserInput2) {
                    if (!paramsOfUserInput1.contains(paramOfUserInput2)) {
                        Set<String> nextLevelDependencies = parametersOfUserInputsByName.get("$" + paramOfUserInput2);

                        for (String nextLevel : nextLevelDependencies) {
                            if (paramsOfUserInput1.contains(nextLevel)) return -1;
                        }
                    }
                }

                // No relation was found; Collections.sort is stable, so such inputs keep their
                // relative order from the definitions map's values.
                return 0;
            }

        });
        final Map<String, String> sortedUserInputValues = new LinkedHashMap<>();
        for (UserInput userInput : userInputsList) {
            String userInputValue = userInputValues.get(userInput.getName());
            if (userInputValue != null) {
                sortedUserInputValues.put(userInput.getName(), userInputValue);
                userInputValues.remove(userInput.getName());
            }
        }
        userInputValues.putAll(sortedUserInputValues);
    }

    /**
     * @param tabularWorkflow
     * @param userInputs      key can start with $ e.g. $abc or it may not e.g. abc
     */
    public static void maskPasswordUserInputs(TabularWorkflow tabularWorkflow, Map<String, String> userInputs) {
        // Names are stored without "$", so a value keyed "$pwd" or "pwd" matches a definition
        // named either way.
        Map<String, UserInput> userInputDefinitions = new HashMap<String, UserInput>();

        for (UserInput userInputDefinition : tabularWorkflow.getAllUserInputs()) {
            String userInputName = userInputDefinition.getName();
            userInputDefinitions.put(userInputName.startsWith("$") ? userInputName.substring(1) : userInputName, userInputDefinition);
        }

        for (Entry<String, String> entry : userInputs.entrySet()) {
            String key = entry.getKey().startsWith("$") ? entry.getKey().substring(1) : entry.getKey();

            UserInput userInputDefinition = userInputDefinitions.get(key);

            if (userInputDefinition != null && userInputDefinition.getType() == Type.PASSWORD) {
                // The caller's map is changed in place, so it must support Entry.setValue.
                entry.setValue("******");
            }
        }
    }

    public static void maskUserInputsInExecutionArguments(TabularWorkflow workflow,
                                                          WorkflowExecutionResult workflowExecutionResult, TabularWorkflowDao workflowDao) {
        // Child executions are masked first, each with its own workflow loaded by id, down through
        // any depth of nesting; then this execution's inputs are masked.
        for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult.getCommandExecutionArguments()) {
            if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
                WorkflowExecutionResult childWorkflowExecutionResult =
                        commandExecutionArguments.getChildWorkflowExecutionResult();
                maskUserInputsInExecutionArguments(workflowDao.getById(childWorkflowExecutionResult
                        .getWorkflowId()), childWorkflowExecutionResult, workflowDao);
            }
        }
        TabularWorkflowUserInputHandler.maskPasswordUserInputs(workflow, workflowExecutionResult.getUserInput());
    }

    public static Map<String, String> getMaskedUserInputForLogging(TabularWorkflow tabularWorkflow,
                                                                   Map<String, String> userInputs) {
        // Masking works on this copy, so the caller keeps the real values; the HashMap copy does
        // not keep the caller's key order.
        Map<String, String> maskedPasswordUserInputs = new HashMap<>(userInputs);

        maskPasswordUserInputs(tabularWorkflow, maskedPasswordUserInputs);

        return maskedPasswordUserInputs;
    }

    /**
     * Collects the placeholder names that an input's query or dictionary criteria reference, plus,
     * transitively, those of any defined input they name. If $city references country and $country
     * references region, $city's set is {country, region}. Results are memoized by input name. The
     * visited set, new for each top-level call, stops recursion on cyclic references.
     */
    private static Set<String> getParametersOfUserInput(UserInput userInput, Map<String, Set<String>> parametersOfUserInputsByName, Map<String, UserInput> userInputMap,
                                                        Set<String> visitedUserInputs) {

        Set<String> parametersOfUserInput = new HashSet<>();

        // A cached set is returned before the input is marked visited.
        if (parametersOfUserInputsByName.containsKey(userInput.getName()))
            return parametersOfUserInputsByName.get(userInput.getName());

        visitedUserInputs.add(userInput.getName());

        // Only QUERY, QUERY_MULTI_SELECT and DICTIONARY_ENTRY inputs can have parameters; any
        // other type keeps an empty set.
        if (userInput.getType() == UserInputType.Type.QUERY) {
            QueryUserInputType queryUserInputType = (QueryUserInputType) userInput.getUserInputType();
            String query = queryUserInputType.getQuery();

            if (query != null)
                parametersOfUserInput = PropertiesExpander.getProperties(query);
        }

        if (userInput.getType() == UserInputType.Type.QUERY_MULTI_SELECT) {
            QueryMultiSelectUserInputType queryMultiSelectUserInputType = (QueryMultiSelectUserInputType) userInput.getUserInputType();
            String query = queryMultiSelectUserInputType.getQuery();

            if (query != null)
                parametersOfUserInput = PropertiesExpander.getProperties(query);
        }

        if (userInput.getType() == UserInputType.Type.DICTIONARY_ENTRY) {
            DictionaryEntryUserInputType dictionaryEntryUserInputType = (DictionaryEntryUserInputType) userInput.getUserInputType();

            if (dictionaryEntryUserInputType.getCriteria() != null) {
                // Each criterion value is trimmed, with null becoming "", and scanned for
                // placeholders; the names found in all groups are merged.
                for (CriterionGroup criterionGroup : dictionaryEntryUserInputType.getCriteria().getCriterionGroupList())
                    for (Criterion criterion : criterionGroup.getCriterionList())
                        parametersOfUserInput.addAll(PropertiesExpander.getProperties(StringUtils.trimToEmpty(criterion.getValue())));
            }
        }

        Set<String> newerParameters = new HashSet<>();

        for (String userInputParameter : parametersOfUserInput) {
            String nextLevelUserInputName = "$" + userInputParameter;
            if (userInputMap.containsKey(nextLevelUserInputName)) {
                // An input already visited in this walk is skipped, so a cycle adds nothing more
                // instead of recursing forever.
                if (visitedUserInputs.contains(nextLevelUserInputName)) continue;
                Set<String> nextLevelParameters = getParametersOfUserInput(userInputMap.get(nextLevelUserInputName),
                        parametersOfUserInputsByName, userInputMap, visitedUserInputs);
                parametersOfUserInputsByName.put(nextLevelUserInputName,
                        nextLevelParameters);
                newerParameters.addAll(nextLevelParameters);
            } else {
                // Parameters that name no defined input get an empty set, so the comparator's
                // lookup of "$" plus the parameter finds an entry for them.
                parametersOfUserInputsByName.put(nextLevelUserInputName, Collections.<String>emptySet());
            }
        }

        parametersOfUserInput.addAll(newerParameters);

        return parametersOfUserInput;
    }

    /**
     * Builds the allowed row strings from the dictionary rows and requires each comma-separated
     * part of the value to equal one of them.
     */
    private static void checkMultiRowValidity(List<Map<String, String>> validRowsFromCriteriaRun, String value, List<String> columnNames, String userInputName) {
        Set<String> validConcatenatedRows = new HashSet<>();

        for (Map<String, String> validRow : validRowsFromCriteriaRun) {

            StringBuilder rowValueBuilder = new StringBuilder();
            boolean first = true;
            for (String columnName : columnNames) {
                if (first) {
                    first = false;
                } else rowValueBuilder.append("~");
                // A dotted attribute name is looked up with "@" in place of ".", so "address.city"
                // reads the key "address@city".
                if (columnName.contains(".")) columnName = columnName.replace(".", "@");
                // Values are trimmed and missing ones become "", so with attributes "id,name" the
                // row {id: 7, name: Bob} becomes "7~Bob".
                rowValueBuilder.append(StringUtils.trimToEmpty(validRow.get(columnName)));
            }

            validConcatenatedRows.add(rowValueBuilder.toString());
        }

        // An empty string or any row not built above fails; the error names only the first failing
        // row.
        for (String userInputRow : value.split(",")) {
            if (!validConcatenatedRows.contains(userInputRow)) {
                throw new InvalidInputException("The value '" + userInputRow + "' for input '" + userInputName + "' is not valid.");
            }
        }
    }
}
