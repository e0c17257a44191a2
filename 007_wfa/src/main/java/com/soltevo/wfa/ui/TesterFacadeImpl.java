/*
 * Runs test executions for an architect's tools and lists user input values for operators: MVEL
 * function expressions, congruence scripts, finders, filters, resource selectors and user input
 * queries, returned as rows with column names. Most SQL paths share one sequence: take a
 * reservation lock, open a shell, optionally simulate reservations into it, run the query, and
 * then, in a finally block, roll back and release the lock. A write lock pairs with the
 * UserTransaction and a read lock pairs with a repeatable-read shell transaction.
 * MethodInvocationTimer separates lock-wait time from the critical section. User input queries are
 * first tried on the restricted data source, so a query it refuses fails before running on the
 * unrestricted one.
 */
package com.soltevo.wfa.ui;

import com.google.common.base.Joiner;
import com.soltevo.wfa.cache.reservations.ReservationCongruenceTestRunnerUtils;
import com.soltevo.wfa.command.MvelExpressionEvaluator;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.AcquisitionReservationLocker;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.context.ContextUtils;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.context.functions.MVELUtils;
import com.soltevo.wfa.engine.exec.DictionaryEntryUserInputHandler;
import com.soltevo.wfa.engine.exec.ResourceSelectorEvaluator;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.reservations.ReservationsRunner;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.engine.workflow.EnumUserInputType;
import com.soltevo.wfa.engine.workflow.NumberUserInputType;
import com.soltevo.wfa.engine.workflow.QueryMultiSelectUserInputType;
import com.soltevo.wfa.engine.workflow.QueryUserInputType;
import com.soltevo.wfa.engine.workflow.StringUserInputType;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.RestrictedFilterDao;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.reservation.ReservationsUtils;
import com.soltevo.wfa.ui.convert.WorkflowConverter;
import com.soltevo.wfa.ui.domain.TestQueryResults;
import com.soltevo.wfa.ui.domain.TestQueryResultsWithColumnsInfo;
import com.soltevo.wfa.ui.domain.workflow.UserInput;
import com.soltevo.wfa.util.PropertiesExpander;
import com.soltevo.wfa.util.RestrictedSqlShell;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.soltevo.wfa.util.sql.ColumnDescription;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;
import com.soltevo.wfa.utils.QueryResultsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;
import org.mvel2.integration.impl.TypeInjectionResolverFactoryImpl;

/**
 * Stateless bean limited to the architect role unless a method overrides it with operator.
 * Exceptions pass through the logging interceptor, and bean-managed transactions mean tx is begun
 * and rolled back by hand through ReservationsUtils rather than by the container.
 */
@Stateless
@RolesAllowed("architect")
@Interceptors({ExceptionLoggingInterceptor.class})
@TransactionManagement(TransactionManagementType.BEAN)
public class TesterFacadeImpl implements TesterFacade {

	private static final Logger LOGGER = Logger
			.getLogger(TesterFacadeImpl.class);

	// Row cap for calculateUserInputValuesImpl: a 12,000-row result is cut to its first 10,000
	// rows before the column description is built.
	public static final int USER_INPUT_VALUES_QUERY_ROW_LIMIT = 10000;

	@EJB
	private FindersExecutor findersExecutor;

	@EJB
	private FunctionsDao functionsDao;

	@EJB
	private ReservationsRunner reservationsRunner;

	@EJB
	private ReservationsDao reservationsDao;

	@EJB
	private ResourceSelectorEvaluator resourceSelectorEvaluator;

	@EJB
	private FilterDao filterDao;

	// Used only to recalculate a filter's returned attributes in testFilter.
	@EJB
	private RestrictedFilterDao restrictedFilterDao;

	@EJB
	private DataSourceInfoDao dataSourceInfoDao;
	
	@EJB
	private DictionaryEntryUserInputHandler dictionaryEntryUserInputHandler;

	@EJB
	private WorkflowMonitoringDao workflowMonitoringDao;
	
	@EJB 
	private CategoryDao categoryDao;
	
	@EJB
	private GlobalConfigDao globalConfigDao;

	@PersistenceContext(unitName = "wfa-workflow")
	private EntityManager entityManager;

	// Shared by every write-lock path: it is passed to ReservationsUtils.beginTransaction before
	// reservations are simulated, and to rollbackTransactionReleaseWriteLock in the matching
	// finally block.
	@Resource
	private UserTransaction tx;

	// Beware this datasource is NOT the restricted data source!
	@Resource(mappedName = "java:/jboss-mysql-ds")
	private DataSource dataSource;
	
	// Backs every RestrictedSqlShell here: congruence scripts and the security pre-check of user
	// input queries.
	@Resource(mappedName = "java:/restricted-ds")
	private DataSource restrictedDataSource;


	/**
	 * Evaluates an MVEL expression with the given function registered.
	 * 
	 * @param function		function to register
	 * @param testSyntax	expression to evaluate
	 * @return the evaluated value as text
	 */
	@Override
	public String testFunctionsExpression(FunctionDefinition function,
			String testSyntax) {
		// Registers the functions known to functionsDao together with the definition under test
		// into one resolver factory, so testSyntax can call both. A null result becomes a fixed
		// message rather than the text "null".
		try {
			TypeInjectionResolverFactoryImpl factory = MVELUtils
					.registerFunctions(functionsDao, function.getMvelDefinition());
			Object value = MvelExpressionEvaluator.evaluate(testSyntax, factory);
			if (value == null) return "function without a return value";
			else return value.toString();		
		} catch (RuntimeException e) {
			// ContextUtils gets the first chance to rethrow a function-definition error for this
			// syntax; if it returns, the original message is wrapped in a WfaException.
			ContextUtils.throwFunctionDefinitionRuntimeExceptionIfNeeded(e, testSyntax);
			throw new WfaException(e.getMessage());
		}
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public TestQueryResults testCongruenceScript(
			CommandDefinition commandDefinition,
			Map<String, String> parameterValues, boolean applyReservations) {

		List<Map<String, String>> selectedRows = null;
		List<String> columns = null;
		// With no congruence test script, both columns and selectedRows are still null, so the
		// else branch returns a result holding nulls and no shell or lock is touched.
		if (commandDefinition.getCongruenceTest() != null
				&& !commandDefinition.getCongruenceTest().isEmpty()) {
			// preparing the properties
			ReservationCongruenceTestRunnerUtils reservationCongruenceTestRunnerUtils = new ReservationCongruenceTestRunnerUtils();
			// The caller's parameter values are turned into the property map that
			// PropertiesExpander substitutes into the script text.
			Map<String, String> parameters = reservationCongruenceTestRunnerUtils
					.processParameters(commandDefinition, parameterValues);

			// preparing the script
			PropertiesExpander expander = new PropertiesExpander(parameters);
			String expandedCongruenceTest = expander
					.expand(commandDefinition.getCongruenceTest());
			// Kept null until created, so the finally block still gets a defined value if
			// acquiring the lock throws first.
			SqlShell sqlShell = null;

			MethodInvocationTimer invocationTimer = new MethodInvocationTimer()
					.start();
			try  {
				// With reservations, the write lock is taken with a 10 wait, a transaction is
				// begun, and reservations are simulated into the restricted shell before the
				// script runs, so the script sees them. Without reservations, only the shell is
				// created.
				if (applyReservations) {
					// make sure no one broadcasts reservation cache
					AcquisitionReservationLocker.tryWriteLock(10);
					// Stopping and restarting the timer records the lock wait separately from the
					// critical section logged in finally.
					invocationTimer.stop(true, "tryWriteLock",
							commandDefinition);
					invocationTimer.start();
					ReservationsUtils.beginTransaction(tx);

					sqlShell = new RestrictedSqlShell(restrictedDataSource);
					reservationsRunner.simulateReservations(sqlShell, false);
				} else {
					sqlShell = new RestrictedSqlShell(restrictedDataSource);
				}
				
				// The expanded script is executed twice: once for the row values and once to
				// describe its columns.
				selectedRows = sqlShell
						.executeQueryAsStrings(expandedCongruenceTest);
				
				// get columns names and add "#" for row number
				List<ColumnDescription> columnDescriptions = sqlShell
						.describeQuery(expandedCongruenceTest);
				
				List<String> columnNames = new ArrayList<String>();
				
				// Headers come from the query description in column order, not from the row maps'
				// keys.
				columnNames.addAll(CollectionUtils.collect(
						columnDescriptions, new Transformer() {
							@Override
							public Object transform(Object o) {
								ColumnDescription columnDescription = (ColumnDescription) o;
								return columnDescription.getField();
							}
						}));
				
				return buildTestQueryResults(selectedRows, columnNames);
			} finally {
				// Runs on both return and exception. applyReservations tells it whether a
				// transaction and write lock exist to undo.
				ReservationsUtils.rollbackTransactionReleaseWriteLock(
						tx, sqlShell, applyReservations);
				invocationTimer.stop(true, "Critical Section", commandDefinition);
			}
		} else {
			return new TestQueryResults(columns, selectedRows);
		}
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public TestQueryResults testFinder(Finder finder, Map<String, String> parameterValues,
			boolean withReservation, int maxReturnRows) {

		// Replaces the caller's map with a new, unquoted copy before the finder sees the values.
		parameterValues = cleanQuotationMarks(parameterValues);

		SqlShell sqlShell = null;
		List<Map<String, String>> selectedRows = null;
		MethodInvocationTimer invocationTimer = new MethodInvocationTimer()
				.start();
		try {
			// Hold the read lock while the finder is tested
			AcquisitionReservationLocker.tryReadLock(10);

			invocationTimer.stop(true, "tryReadLock", finder);
			invocationTimer.start();

			// With reservations, an unrestricted shell is put into a repeatable-read transaction
			// and reservations are simulated into it, and the finder runs inside that same shell.
			// Without reservations, findersExecutor runs the finder itself.
			if (withReservation) {
				sqlShell = new SqlShell(dataSource, true);
				ReservationsUtils.beginRepeatableReadTransaction(sqlShell);
				reservationsRunner.simulateReservations(sqlShell, false);
				selectedRows = findersExecutor.executeFinderInShell(sqlShell,
						finder, parameterValues, maxReturnRows);
			} else {
				selectedRows = findersExecutor.executeFinder(finder,
						parameterValues, maxReturnRows);
			}
		} finally {
			ReservationsUtils.rollbackRepeatableReadTransactionReleaseReadLock(
					sqlShell, withReservation);
			invocationTimer.stop(true, "Critical Section", finder);
		}

		// Headers are the finder attribute aliases in attribute order, matching the keys the
		// executor uses for each row.
		List<String> columnNames = new ArrayList<String>();
		columnNames.addAll(CollectionUtils.collect(finder.getAttributes(),
				new Transformer() {
					@Override
					public Object transform(Object o) {
						FinderAttribute finderAttribute = (FinderAttribute) o;
						return finderAttribute.getAlias();
					}
				}));

		return buildTestQueryResults(selectedRows, columnNames);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public TestQueryResults testResourceSelector(ResourceSelector resourceSelector,
			Map<String, String> parameterValues, boolean withReservation, int maxReturnRows) {
		// Converts the selector into a Finder through the evaluator and delegates, so locking,
		// reservation simulation, row limits and column naming are exactly those of testFinder.
		Finder finder = resourceSelectorEvaluator.createOrUpdateFinderForResourceSelector(null, resourceSelector);
		return testFinder(finder, parameterValues, withReservation, maxReturnRows);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public TestQueryResults testFilter(Filter filter,
			Map<String, String> parameterValues, boolean withReservation, int maxReturnRows) {

		// Validation runs before the lock is taken and before the timer starts.
		filterDao.validate(filter);
		parameterValues = cleanQuotationMarks(parameterValues);

		SqlShell sqlShell = null;
		List<Map<String, String>> selectedRows = null;
		MethodInvocationTimer invocationTimer = new MethodInvocationTimer()
				.start();
		try {
			// Hold the read lock while the filter is tested
			AcquisitionReservationLocker.tryReadLock(10);
			
			invocationTimer.stop(true, "tryReadLock", filter);

			// Must run before the results are built, because the headers at the end are read from
			// filter.getReturnedAttributes(). The timer is stopped at this point, so the
			// recalculation is counted in neither measured span.
			restrictedFilterDao.recalculateFilterReturnedAttributes(filter);
			
			invocationTimer.start();

			// Same branch as in testFinder: reservations are simulated into a repeatable-read
			// shell and the filter is executed inside it, otherwise the executor runs the filter
			// on its own.
			if (withReservation) {
				sqlShell = new SqlShell(dataSource, true); 
				ReservationsUtils.beginRepeatableReadTransaction(sqlShell);
				reservationsRunner.simulateReservations(sqlShell, false);
				selectedRows = findersExecutor
						.executeFilterSelectResultsInShell(sqlShell, filter,
								parameterValues, maxReturnRows);
			} else {
				selectedRows = findersExecutor.executeFilterSelectResults(
						filter, parameterValues, maxReturnRows);
			}
		} finally {
			ReservationsUtils.rollbackRepeatableReadTransactionReleaseReadLock(
					sqlShell, withReservation);
			invocationTimer.stop(true, "Critical Section", filter);
		}

		// Returned attributes are copied into a new list, in their iteration order, as the headers
		// after "#".
		return buildTestQueryResults(selectedRows, new ArrayList<String>(filter.getReturnedAttributes()));
	}

	/**
	 * remove the external quotation marks from the parameter values
	 */
	@Override
	public Map<String, String> cleanQuotationMarks(
			Map<String, String> toClean) {
		// Builds a new HashMap, so the caller's map is left unchanged and the original key order
		// is not kept. Each value goes through removeQuotationMarks and each key is kept as is.
		Map<String, String> cleaned = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : toClean.entrySet()) {
			cleaned.put(entry.getKey(),
					StringUtils.removeQuotationMarks(entry.getValue()));
		}
		return cleaned;
	}

	/**
	 * Runs a user input query and returns its values with column info.
	 *
	 * @param name					user input name
	 * @param query					query to execute
	 * @param simulateReservations	apply reservations to query
	 * @param addRowNumbers			add a row number column to the results
	 * @param lockWaitTimeoutLong	wait longer for the write lock
	 * @return user input values
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public TestQueryResultsWithColumnsInfo calculateUserInputValues(String name, String query, boolean simulateReservations, boolean addRowNumbers, boolean lockWaitTimeoutLong) {
		// A query that the restricted data source rejects throws a WfaException here, before any
		// lock or transaction exists.
		checkUserInputQueryDoesNotViolateSecurity(name, query);
		
		SqlShell sqlShell = null;
		// Reservations apply only when the caller asks for them and the reservations configuration
		// is enabled. For example, a request with simulateReservations true while the
		// configuration is disabled gets a plain shell and takes no lock.
		boolean applyReservations = simulateReservations && reservationsDao.getConfiguration().isEnable();
				
		MethodInvocationTimer invocationTimer = new MethodInvocationTimer()
				.start();
		try {
			if (applyReservations) {
				// The long-wait flag raises the write-lock wait from 10 to 90.
				AcquisitionReservationLocker.tryWriteLock(lockWaitTimeoutLong ? 90 : 10);
	
				invocationTimer.stop(true, "tryWriteLock", query);
				invocationTimer.start();

				// Reservations are simulated on the unrestricted data source
				// inside a transaction that is rolled back afterwards.
				ReservationsUtils.beginTransaction(tx);
				
				sqlShell = new SqlShell(dataSource, true);
				
				reservationsRunner.simulateReservations(sqlShell, false);
			} else {
				sqlShell = new SqlShell(dataSource, true);
			}

			// The value is returned from inside the try block, so the rollback and lock release in
			// finally complete before the caller receives it.
			return calculateUserInputValuesImpl(sqlShell, name, query, addRowNumbers);
		} finally {
			ReservationsUtils.rollbackTransactionReleaseWriteLock(tx,
					sqlShell, applyReservations);
			invocationTimer.stop(true, "Critical Section", query);
		}
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public TestQueryResultsWithColumnsInfo calculateUserInputValuesDictionaryEntry(UserInput uiUserInput, Criteria filledCriteria, boolean simulateReservations) {
		// Converts the UI input into the engine entity, because only the entity carries the user
		// input type that is checked and cast next.
		WorkflowConverter workflowConverter = new WorkflowConverter(workflowMonitoringDao, categoryDao);
		com.soltevo.wfa.engine.workflow.UserInput userInput = workflowConverter.toEntity(uiUserInput);
		if (!(userInput.getUserInputType() instanceof DictionaryEntryUserInputType)) {
			throw new WfaException("Wrong user input type. This call is supported only for Dictionary Entry user input type.");
		}
		
		SqlShell sqlShell = null;
		// Same gating as calculateUserInputValues: the caller's flag and the enabled reservations
		// configuration must both be true.
		boolean applyReservations = simulateReservations && reservationsDao.getConfiguration().isEnable();
		DictionaryEntryUserInputType dictionaryEntryUserInputType = (DictionaryEntryUserInputType)userInput.getUserInputType();
		try {
			if (applyReservations) {
				AcquisitionReservationLocker.tryWriteLock(10);
				ReservationsUtils.beginTransaction(tx);
				sqlShell = new SqlShell(dataSource, true);
				reservationsRunner.simulateReservations(sqlShell, false);
			} else {
				sqlShell = new SqlShell(dataSource, true);
			}
			// Rows come from the dictionary entry handler using the caller's filled criteria.
			// Column names come from the type's attribute list, so the headers follow that list's
			// order.
			List<Map<String, String>> rows = dictionaryEntryUserInputHandler.executeDictionaryEntryUserInput(dictionaryEntryUserInputType, filledCriteria);
			List<String> columns = getDictionaryEntryUserInputColumnNames(userInput);
			return QueryResultsUtil.buildTestResultsWithColumnsInfo(rows, columns);
		} finally {
			ReservationsUtils.rollbackTransactionReleaseWriteLock(tx, sqlShell, applyReservations);
		}
	}

	// Splits the comma-separated attribute list and replaces every '.' with '@'. For example,
	// "vm.name,host.ip" becomes ["vm@name", "host@ip"]. Spaces are not trimmed, so "a, b" yields
	// "a" and " b".
	private List<String> getDictionaryEntryUserInputColumnNames(com.soltevo.wfa.engine.workflow.UserInput userInput) {
		DictionaryEntryUserInputType dictionaryEntryUserInputType = (DictionaryEntryUserInputType)userInput.getUserInputType();
		return (List<String>)CollectionUtils.collect(
			Arrays.asList(dictionaryEntryUserInputType.getDictionaryEntryAttributes().split(",")),
			new Transformer() {
				@Override
				public Object transform(Object unfixedColumnName) {
					return ((String)unfixedColumnName).replace('.', '@');
				}
			});
	}
	
	@Override
	// the possible values of a workflow's user inputs, listed for the operators who run it (SOAP and REST workflow lists)
	@RolesAllowed("operator")
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public Map<com.soltevo.wfa.engine.workflow.UserInput, Collection<String>> createUserInputValuesAPI(List<UserInputGroup> userInputGroups, String workflowName, boolean applyReservations) {

		userInputGroups.size();
		
		// Flattens all groups, in group order, into one list, so the shell and lock are set up
		// once for every input.
		List<com.soltevo.wfa.engine.workflow.UserInput> userInputsFromAllGroups = new ArrayList<com.soltevo.wfa.engine.workflow.UserInput>();
		
		for (UserInputGroup userInputGroup : userInputGroups) {
			for (com.soltevo.wfa.engine.workflow.UserInput userInput : userInputGroup.getUserInputs()) {
				userInputsFromAllGroups.add(userInput);
			}
		}
		
		return createUserInputValuesFromListAPI(userInputsFromAllGroups, workflowName, applyReservations);
	}

	@Override
	// the possible values of a workflow's user inputs, listed for the operators who run it (SOAP and REST workflow lists)
	@RolesAllowed("operator")
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public Map<com.soltevo.wfa.engine.workflow.UserInput, Collection<String>> createUserInputValuesFromListAPI(List<com.soltevo.wfa.engine.workflow.UserInput> userInputs, String workflowName, boolean applyReservations) {
		
		Map<com.soltevo.wfa.engine.workflow.UserInput, Collection<String>> userInputToPossibleValues = new HashMap<>();
		
		SqlShell sqlShell = null;
		// Only QUERY and QUERY_MULTI_SELECT inputs need a shell. Without them sqlShell stays null,
		// which the other types in calcValuesInternalForRESTPossibleValues never use.
		boolean queryUserInputsPresent = false;
		for (com.soltevo.wfa.engine.workflow.UserInput userInput : userInputs) {
			if (UserInputType.Type.QUERY_MULTI_SELECT == userInput
					.getType()
					|| UserInputType.Type.QUERY == userInput.getType()) {
				queryUserInputsPresent = true;
				break;
			}
		}

		MethodInvocationTimer invocationTimer = new MethodInvocationTimer()
				.start();
		
		try {
			if (queryUserInputsPresent) {
				if (applyReservations) {

					// Operators get a read lock with a 120 wait, paired with a repeatable-read
					// shell transaction instead of the UserTransaction.
					AcquisitionReservationLocker.tryReadLock(120);
					invocationTimer.stop(true, "tryReadLock", workflowName,
							userInputs);
					invocationTimer.start();

					sqlShell = new SqlShell(dataSource, true);
					ReservationsUtils.beginRepeatableReadTransaction(sqlShell);
					reservationsRunner
							.simulateReservations(sqlShell, false);
				} else {
					sqlShell = new SqlShell(dataSource, true);
				}
			}

			// Every input is computed against the same shell, so all query inputs read the same
			// simulated reservations.
			for (com.soltevo.wfa.engine.workflow.UserInput userInput : userInputs) {

				userInputToPossibleValues.put(userInput, calcValuesInternalForRESTPossibleValues(
						workflowName, userInput.getName(),
						userInput.getUserInputType(), sqlShell));
			}

			return userInputToPossibleValues;

		} finally {
			ReservationsUtils.rollbackRepeatableReadTransactionReleaseReadLock(
					sqlShell, applyReservations);
			invocationTimer.stop(true, "Critical Section", workflowName);
		}
	}
	
	// Maps one user input type to its listed values. ENUM gives its values sorted and without
	// duplicates. QUERY gives each row's first value, and QUERY_MULTI_SELECT gives each row's
	// values joined with ':'. NUMBER gives one "lower-upper" string such as "1-100" when both
	// bounds are set. STRING gives its regular expression. DICTIONARY_ENTRY and any other type
	// give an empty list. A query that still holds a ${...} placeholder is not run and leaves the
	// list empty.
	protected Collection<String> calcValuesInternalForRESTPossibleValues(String workflowName, String userInputName, UserInputType userInputType, SqlShell sqlShell) {
		Collection<String> values = new ArrayList<>();
		switch (userInputType.getType()) {
		case ENUM:
			EnumUserInputType enumUserInputType = (EnumUserInputType)userInputType;
			if (!org.apache.commons.lang.StringUtils.isEmpty(enumUserInputType.getEnumValues())) {
				values = new TreeSet<>(((EnumUserInputType)userInputType).getValues());
			} else {
				values = Collections.emptySet();
			}
			break;
		case QUERY:
			QueryUserInputType queryUserInputType = (QueryUserInputType)userInputType;
			if (canExecuteQuery(queryUserInputType.getQuery())) {
				try {
					values = runQuery(queryUserInputType.getQuery(), sqlShell);
				} catch (Exception e) {
					// Only errors whose message contains "Access denied" propagate. Any other
					// query failure is logged and leaves that input's values empty, so the rest of
					// the workflow's inputs are still listed.
					if (e.getMessage().contains("Access denied")){
						throw e;
					}
					LOGGER.warn("Failed to execute query for user input '" + userInputName + "' in workflow '" + workflowName + "'", e);
				}
			}
			break;
		case QUERY_MULTI_SELECT:
			QueryMultiSelectUserInputType queryMultiSelectUserInputType = (QueryMultiSelectUserInputType)userInputType;
			if (canExecuteQuery(queryMultiSelectUserInputType.getQuery())) {
				try {
					values = getQueryResultAs2D(queryMultiSelectUserInputType.getQuery(), sqlShell);
				} catch (Exception e) {
					if (e.getMessage().contains("Access denied")){
						throw e;
					}
					LOGGER.warn("Failed to execute query for user input '" + userInputName + "' in workflow '" + workflowName + "'", e);
				}
			}
			break;
		case NUMBER:
			NumberUserInputType numberUserInputType = (NumberUserInputType)userInputType;
			if (org.apache.commons.lang.StringUtils.isNotEmpty(numberUserInputType.getLowerBound()) && org.apache.commons.lang.StringUtils.isNotEmpty(numberUserInputType.getUpperBound())) {
				values = Arrays.asList(numberUserInputType.getLowerBound() + "-" + numberUserInputType.getUpperBound());
			} else {
				values = new ArrayList<>();
			}
			break;
		case STRING:
			StringUserInputType stringUserInputType = (StringUserInputType)userInputType;
			if (!org.apache.commons.lang.StringUtils.isEmpty(stringUserInputType.getRegularExpression())) {
				values = Arrays.asList(stringUserInputType.getRegularExpression());
			} else {
				values = new ArrayList<>();
			}
			break;
		
		case DICTIONARY_ENTRY:
		default:
			return new ArrayList<>();
		}
		return values;
	}
	
	private List<String> runQuery(String query, SqlShell sqlShell) {
		// Takes the first value that each row map's iterator yields, one entry per row, in row
		// order.
		List<String> possibleValues = new LinkedList<String>();
		List<Map<String, String>> resultAsMap = sqlShell.getResultAsMap(query);
		for (Map<String, String> map : resultAsMap) {
			possibleValues.add(map.values().iterator().next());
		}
		return possibleValues;
	}

	private List<String> getQueryResultAs2D(String query, SqlShell sqlShell) {
		List<Map<String, String>> resultAsMap = sqlShell.getResultAsMap(query);
		return getMapResultAsStringList(resultAsMap);
	}

	private List<String> getMapResultAsStringList(
			List<Map<String, String>> results) {
		List<String> possibleValues = new LinkedList<String>();
		for (Map<String, String> map : results) {
			// Removing through the values view drops the null columns from the row map itself. For
			// example, {a=x, b=null, c=y} becomes "x:y".
			map.values().removeIf(Objects::isNull);
			possibleValues.add(Joiner.on(":").join(map.values()));
		}
		return possibleValues;
	}

	
	protected boolean canExecuteQuery(String query) {
		// Line breaks are removed first, because '.' in the pattern does not match them, so a
		// placeholder on any line is still found. For example, "select a from t where b='${x}'"
		// gives false, and a null query also gives false.
		return query != null && !query.replaceAll("(\\n|\\r)", "").matches(".*\\$\\{.+\\}.*");
	}
	

	private void checkUserInputQueryDoesNotViolateSecurity(String name, String query) {
		// The rows are discarded; only failure matters. try-with-resources closes the restricted
		// shell on both outcomes.
		try (SqlShell sqlShell = new RestrictedSqlShell(restrictedDataSource)){
			sqlShell.executeQueryAsStrings(query);
		} catch (SqlShellException ignore) {
			// expect restricted SQL error
			Throwable error = ExceptionUtils.getRootCause(ignore);
			// Only SqlShellException is caught. Its root cause is logged, and the cause's message
			// is passed on to the caller in a WfaException.
			LOGGER.warn("Failed to execute query '" + query + "' for user input '" + name + "':\n" + error);
			throw new WfaException("Failed to execute query for user input '" + name + "':\n" + error.getMessage());
		}
	}
	
	/**
	 * Runs the user input query and builds the results with column info
	 * @param sqlShell			SQL shell
	 * @param name				user input name
	 * @param query				SQL query for user input
	 * @param addRowNumbers		add a row number column to the results
	 * @return query results with column info
	 */
	private TestQueryResultsWithColumnsInfo calculateUserInputValuesImpl(SqlShell sqlShell, String name, String query, boolean addRowNumbers) {
		MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();
		try {
			// The query runs once for rows and once more for its column description. The timer is
			// stopped with success or failure, so both outcomes are measured.
			List<Map<String, String>> result = sqlShell.executeQueryAsStrings(query);
			methodInvocationTimer.stop(true, "Time taken to execute user input query", name, query);
			
			// cap the number of returned rows
			if (result.size() > USER_INPUT_VALUES_QUERY_ROW_LIMIT) {
				// Clearing the tail sublist trims the result list in place to the row limit.
				result.subList(USER_INPUT_VALUES_QUERY_ROW_LIMIT, result.size()).clear();
			}
			List<ColumnDescription> userInputQueryColumns = sqlShell.describeQuery(query);
			return QueryResultsUtil.buildTestQueryResultsWithColumnsInfo(result, addRowNumbers, userInputQueryColumns);
		} catch (SqlShellException e) {
			// we check for security issue before.
			Throwable error = ExceptionUtils.getRootCause(e);
			LOGGER.warn("Failed to execute query '" + query + "' for user input '" + name + "':\n" + error);
			methodInvocationTimer.stop(false, "Time taken to execute user input query", name, query, e.getMessage());
			throw new WfaException("Failed to execute query for user input '" + name + "':\n" + error.getMessage());
		}
	}
	
	@Override
	public List<Map<String, String>> executeUserInputREST(com.soltevo.wfa.engine.workflow.UserInput userInput, Map<String, String> queryParams, boolean applyReservations) {
		// Only dictionary entry and query-based inputs return rows. STRING, ENUM, NUMBER and any
		// other type return null.
		switch (userInput.getType()) {
		case DICTIONARY_ENTRY:
			return executeUserInputDictionaryEntry(userInput, queryParams, applyReservations);
		case QUERY:
		case QUERY_MULTI_SELECT:
			return executeUserInputQuery(userInput, queryParams, applyReservations);
		case STRING:
		case ENUM:
		case NUMBER:
		default:
			return null;
		}
	}
	
	/**
	 * Replaces the ${key} placeholders of the user input query with the given
	 * parameter values and runs the query.
	 */
	private List<Map<String, String>> executeUserInputQuery(com.soltevo.wfa.engine.workflow.UserInput userInput, Map<String, String> queryParams, boolean applyReservations) {
		// Stays empty for types other than the two query types. executeUserInputREST sends only
		// those two types here.
		String queryString = "";
		UserInputType userInputType = userInput.getUserInputType();
		switch (userInputType.getType()) {
		case QUERY:
			queryString = ((QueryUserInputType)userInputType).getQuery();
			break;
		case QUERY_MULTI_SELECT:
			queryString = ((QueryMultiSelectUserInputType)userInputType).getQuery();
			break;
		default:
			break;
		}
		
		// Each ${key} is replaced by its escaped value. For example, key "vol" with value a'b puts
		// a\'b where ${vol} stood. Keys that are absent from the query change nothing, and
		// placeholders with no matching key stay in the text.
		for (Map.Entry<String, String> queryParamsEntry : queryParams.entrySet()) {
			String key = queryParamsEntry.getKey();
			String value = queryParamsEntry.getValue();
			String param = "${" + key + "}";
			queryString = queryString.replace(param, escapeSqlLiteral(value));
		}
		
		// The check runs on the substituted text, so the restricted data source sees the values
		// actually sent.
		checkUserInputQueryDoesNotViolateSecurity(userInput.getDisplayName(), queryString);

		MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
		SqlShell sqlShell = null;
		try {
			// Operators' query inputs take the write lock with a 120 wait and the UserTransaction,
			// not the read-lock path used for listing values.
			if (applyReservations) {
				// Hold the write lock while the input query is executed
				AcquisitionReservationLocker.tryWriteLock(120);

				invocationTimer.stop(true, "tryWriteLock", userInput);
				invocationTimer.start();
				
				// Reservations are simulated on the unrestricted data source
				// inside a transaction that is rolled back afterwards.
				ReservationsUtils.beginTransaction(tx);
				
				sqlShell = new SqlShell(dataSource, true);
				
				reservationsRunner.simulateReservations(sqlShell, false);
			} else {
				sqlShell = new SqlShell(dataSource, true);
			}

			return sqlShell.getResultAsMap(queryString);
		} finally {
			ReservationsUtils.rollbackTransactionReleaseWriteLock(tx, sqlShell, applyReservations);
			invocationTimer.stop(true, "Critical Section", userInput);
		}
	}
	
	// Backslashes are doubled first, so the backslashes added before quotes are not doubled again.
	// For example, O'Brien\x becomes O\'Brien\\x. A null value returns null.
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\"", "\\\"")
				.replace("\0", "\\0");
	}
	
	// Follows the same lock, transaction and shell sequence as executeUserInputQuery. The handler
	// builds the criteria from queryParams and then runs the input. Any exception is logged and
	// rethrown unchanged before the finally block cleans up.
	private List<Map<String, String>> executeUserInputDictionaryEntry(com.soltevo.wfa.engine.workflow.UserInput userInput, Map<String, String> queryParams, boolean applyReservations) {
		DictionaryEntryUserInputType dictionaryEntryUserInputType = (DictionaryEntryUserInputType) userInput.getUserInputType();
		SqlShell sqlShell = null;
		MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
		try {
			if (applyReservations) {
				// Hold the write lock while the input query is executed
				AcquisitionReservationLocker.tryWriteLock(120);

				invocationTimer.stop(true, "tryWriteLock", userInput);
				invocationTimer.start();
				
				// Reservations are simulated on the unrestricted data source
				// inside a transaction that is rolled back afterwards.
				ReservationsUtils.beginTransaction(tx);
				
				sqlShell = new SqlShell(dataSource, true);
				
				reservationsRunner.simulateReservations(sqlShell, false);
			} else {
				sqlShell = new SqlShell(dataSource, true);
			}
			Criteria filledCriteria = dictionaryEntryUserInputHandler.getFilledCriteria(dictionaryEntryUserInputType, queryParams);
			return dictionaryEntryUserInputHandler.executeDictionaryEntryUserInput(dictionaryEntryUserInputType, filledCriteria);
		} catch (Exception e) {
			LOGGER.warn("Failed to get dictionary entry user input values: ", e);
			throw e;
		} finally {
			ReservationsUtils.rollbackTransactionReleaseWriteLock(tx, sqlShell, applyReservations);
			invocationTimer.stop(true, "Critical Section", userInput);
		}
	}

	/**
	 * Builds test query results with a leading row number column
	 * @param selectedRows		key-value mapped results
	 * @param columnNames		query columns names
	 * @return	   				test query results
	 */
	private TestQueryResults buildTestQueryResults(List<Map<String, String>> selectedRows, List<String> columnNames) {
		// "#" leads the headers, followed by the given names in order. The row list passed in is
		// the one placed in the result.
		List<String> columns = new ArrayList<String>();
		columns.add("#"); // row number column's name
		columns.addAll(columnNames);
		// putting the row number inside the rows of the result (after the columns has been fixed)
		QueryResultsUtil.addRowNumbers(selectedRows);
		
		return new TestQueryResults(columns, selectedRows);
	}
}
