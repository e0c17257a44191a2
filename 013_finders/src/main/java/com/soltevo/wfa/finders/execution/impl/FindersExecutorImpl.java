/*
 * Runs finders and single filters against the injected data source by copying each filter's rows
 * into its own table under the wfa_finders schema and then querying those tables. A finder call
 * goes from the public executeFinder methods to executeFinderImpl. That method validates the
 * finder, derives natural key columns from its dictionary entry, fills one table per filter via
 * executeFilter, and then runs the join query built by createFinderQuery. Every table reference
 * comes from generateTemporaryTableName, so the filling step and the SQL that reads the tables
 * agree only because both pass it the same filter name and id. Methods given no SqlShell open one
 * on the data source and close it when they finish.
 */
package com.soltevo.wfa.finders.execution.impl;

import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.stats.MethodInvocationStatsInterceptor;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.finders.crud.FilterUtils;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.model.dictionary.NaturalKeyCalculator;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.util.PropertiesExpander;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

@Stateless
public class FindersExecutorImpl implements FindersExecutor {

    private static Logger logger = Logger.getLogger(FindersExecutorImpl.class);

    /**
     * Schema prefix of every per-filter table name; the filling step, the single-filter SELECT and
     * the finder query all get it through generateTemporaryTableName.
     */
    private static final String STAGE_SCHEMA_NAME = "wfa_finders";

    /**
     * Injected by mapped JNDI name; source of the SqlShell opened when a caller supplies none.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @Override
    @Interceptors(MethodInvocationStatsInterceptor.class)
    public List<Map<String, String>> executeFilterSelectResults(Filter filter, Map<String, String> parameters, int limitResult) {
        // The shell is closed only after the nested call has both filled the filter's table and
        // read it back.
        try (SqlShell localSqlShell = new SqlShell(dataSource, true)) {
            return executeFilterSelectResultsInShell(localSqlShell, filter, parameters, limitResult);
        }
    }

    /**
     * Validates the filter, fills its table with null natural key columns, as no join follows,
     * then reads it back; limitResult goes straight into LIMIT, e.g. 50 gives SELECT * FROM
     * wfa_finders.<name>_<id> LIMIT 50.
     */
    @Override
    public List<Map<String, String>> executeFilterSelectResultsInShell(SqlShell sqlShell, Filter filter, Map<String, String> parameters, int limitResult) {

        // Validate the filter
        filter.validate(parameters);

        // Execute the filter
        executeFilter(filter, parameters, sqlShell, null);

        // Fetch data from temporary table
        String temporaryTableName = generateTemporaryTableName(filter.getName(), filter.getId());
        return sqlShell.getResultAsMap("SELECT * FROM " + temporaryTableName + " LIMIT " + limitResult);
    }

    /**
     * Runs the finder in a shell of its own through executeFinderImpl; the debug lines only
     * surround the call and do not alter the result.
     */
    @Override
    @Interceptors(MethodInvocationStatsInterceptor.class)
    public List<Map<String, String>> executeFinder(Finder finder, Map<String, String> parameters, int maxResults) {

        // Log finder initiation
        if (logger.isDebugEnabled()) {
            logger.debug("========================================================================================");
            logger.debug("Executing finder '" + finder + "', parameters '" + parameters + "'");
        }
        // Execute finder
        List<Map<String, String>> result = executeFinderImpl(finder, parameters, maxResults);
        // Log finder completion
        if (logger.isDebugEnabled()) {
            if (maxResults < result.size()) {
                logger.debug("Finder '" + finder.getName() + "' successfully executed, rows returned '" +
                        result.size() + "' returning first " + maxResults + " results");
            } else {
                logger.debug("Finder '" + finder.getName() + "' successfully executed, rows returned '" +
                        result.size() + "'");
            }
            logger.debug("========================================================================================");
        }
        return result;
    }

    /**
     * Same flow and logging as the overload above, but inside the caller's SqlShell, so the caller
     * decides when that shell is closed.
     */
    @Override
    @Interceptors(MethodInvocationStatsInterceptor.class)
    public List<Map<String, String>> executeFinderInShell(SqlShell sqlShell, Finder finder, Map<String, String> parameters, int maxResults) {

        // Log finder initiation
        if (logger.isDebugEnabled()) {
            logger.debug("========================================================================================");
            logger.debug("Executing finder '" + finder + "', parameters '" + parameters + "'");
        }
        // Execute finder
        List<Map<String, String>> result = executeFinderImpl(sqlShell, finder, parameters, maxResults);
        // Log finder completion
        if (logger.isDebugEnabled()) {
            if (maxResults < result.size()) {
                logger.debug("Finder '" + finder.getName() + "' successfully executed, rows returned '" +
                        result.size() + "' returning first " + maxResults + " results");
            } else {
                logger.debug("Finder '" + finder.getName() + "' successfully executed, rows returned '" +
                        result.size() + "'");
            }
            logger.debug("========================================================================================");
        }

        return result;
    }

    /**
     * Passes maxResults 1, so the join query carries LIMIT 1 and at most one row comes back; a new
     * empty LinkedHashMap is returned when the list is empty.
     */
    @Override
    @Interceptors(MethodInvocationStatsInterceptor.class)
    public Map<String, String> executeFinder(Finder finder, Map<String, String> parameters) {

        // Log finder initiation
        if (logger.isDebugEnabled()) {
            logger.debug("========================================================================================");
            logger.debug("Executing finder '" + finder + "', parameters '" + parameters + "'");
        }
        // Execute finder
        List<Map<String, String>> result = executeFinderImpl(finder, parameters, 1);
        Map<String, String> firstResult = result.isEmpty() ? new LinkedHashMap<String, String>() : result.iterator().next();
        // Log finder completion
        if (logger.isDebugEnabled()) {
            logger.debug("Finder '" + finder.getName() + "' successfully executed, rows returned '" + result.size() + "', returning first row only");
            logger.debug("Finder results '" + firstResult + "'");
            logger.debug("========================================================================================");
        }
        return firstResult;
    }

    /**
     * Opens a shell on the data source for calls that bring none and closes it once the
     * shell-based overload returns.
     */
    private List<Map<String, String>> executeFinderImpl(Finder finder, Map<String, String> parameters, int maxResults) {
        try (SqlShell localSqlShell = new SqlShell(dataSource, true)) {
            return executeFinderImpl(localSqlShell, finder, parameters, maxResults);
        }
    }

    /**
     * Order matters here: validation runs before any filter, every filter runs and is checked for
     * zero rows before the join, and the join query is built and run only when all filters
     * returned rows. A failing filter raises FinderExecutionException from executeFilter and ends
     * the loop.
     */
    private List<Map<String, String>> executeFinderImpl(SqlShell sqlShell, Finder finder, Map<String, String> parameters, int maxResults) {

        // Validate the finder
        finder.validate(parameters);
        // Determine the natural key columns
        Set<String> naturalKeyColumns = new NaturalKeyCalculator().calculateNaturalKeys(finder.getDictionaryEntry());
        // Collect filters that do not return any result and throw proper Exception with details
        List<String> noResultFilters = new ArrayList<String>();

        // Execute each filter
        for (Filter filter : finder.getFilters()) {

            // Execute filter
            MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
            // The natural key columns go with each filter into copyToTemporaryTable, because they
            // are the columns the later join compares between tables.
            int affectedRows = executeFilter(filter, parameters, sqlShell, naturalKeyColumns);
            if (affectedRows == 0) {
                logger.debug("No results were returned for filter '" + filter.getName() + "'");
                // CRITERIA filters are reported by their dictionary entry's scheme-dot-type name
                // rather than the filter name, the same wording executeFilter uses for their
                // failures.
                if (filter.getFilterType() == FilterType.CRITERIA) {
                    noResultFilters.add("Rules defined for filtering : " + filter.getDictionaryEntry().getSchemeDotTypeName());
                } else {
                    noResultFilters.add(filter.getName());
                }
            }
            invocationTimer.stop(true, filter, parameters, sqlShell, naturalKeyColumns);
        }

        // Since all filters have run by now, the exception lists every empty filter at once, e.g.
        // two empty filters out of three give two lines in its message.
        if (!noResultFilters.isEmpty()) {
            throw new EmptyFinderResultException("No results were found. The following filters have returned empty results", noResultFilters);
        }

        String finderQuery = createFinderQuery(finder, naturalKeyColumns, maxResults);
        List<Map<String, String>> results;

        try {
            // Get final results from the aggregating query
            results = sqlShell.getResultAsMap(finderQuery);
        } catch (SqlShellException se) {
            // A failure of the join query is reported as a WfaException whose fixed text suggests
            // resetting the scheme after dictionary attribute changes.
            throw new WfaException("Each filter found results but failed to aggregate the results. If you have changed the dictionary entry attributes, "
                    + "use the reset scheme option to apply the changes.");
        }
        // noResultFilters is always empty here, since a non-empty list has already thrown above,
        // so the exception's getMessage returns its join-specific wording.
        if (results.isEmpty()) {
            throw new EmptyFinderResultException("Each individual filter found results, but no results were found during the aggregation of filters", noResultFilters);
        }
        return results;
    }

    /**
     * Builds SELECT attributes FROM filter tables WHERE key joins ORDER BY aliases LIMIT
     * maxResults; each attribute is qualified by its own filter's table and renamed to its alias,
     * which ORDER BY then uses.
     */
    private String createFinderQuery(Finder finder, final Set<String> naturalKeyColumns, int maxResults) {

        StringBuilder stringBuilder = new StringBuilder(512);

        // Add the attributes clause
        stringBuilder.append("SELECT ");
        CollectionPrinter<FinderAttribute> finderAttributeCollectionPrinter = new CollectionPrinter<FinderAttribute>() {
            @Override
            public String text(FinderAttribute finderAttribute) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(generateTemporaryTableName(finderAttribute.getFilter().getName(), finderAttribute.getFilter().getId()));
                stringBuilder.append(".`");
                stringBuilder.append(finderAttribute.getColumnName());
                stringBuilder.append("`");
                stringBuilder.append(" AS ");
                stringBuilder.append("`");
                stringBuilder.append(finderAttribute.getAlias()).append("`");
                return stringBuilder.toString();
            }
        };
        stringBuilder.append(finderAttributeCollectionPrinter.toStringNoSort(finder.getAttributes()));

        // Add the table clause
        stringBuilder.append(" FROM ");
        CollectionPrinter<Filter> filterCollectionPrinter = new CollectionPrinter<Filter>() {
            @Override
            public String text(Filter filter) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(generateTemporaryTableName(filter.getName(), filter.getId()));
                return stringBuilder.toString();
            }
        };
        // Each filter adds its table to FROM; the tables are related only by the WHERE conditions
        // built below.
        stringBuilder.append(filterCollectionPrinter.toStringNoSort(finder.getFilters()));

        // Add the join clause
        if (finder.getFilters().size() > 1) {
            stringBuilder.append(" WHERE ");
            List<Filter> filters = new ArrayList<>(finder.getFilters());
            boolean first = true;
            // Chains each filter to the next rather than pairing all of them: for tables A, B, C
            // and keys k1, k2 it writes A.k1 = B.k1 AND A.k2 = B.k2 AND B.k1 = C.k1 AND B.k2 =
            // C.k2, so equality carries across all tables. The first flag puts AND before every
            // condition but the first.
            for (int index = 0; index < filters.size() - 1; index++) {
                for (String column : naturalKeyColumns) {
                    if (!first) {
                        stringBuilder.append(" AND ");
                    }
                    first = false;
                    stringBuilder.append(generateTemporaryTableName(filters.get(index).getName(), filters.get(index).getId()));
                    stringBuilder.append(".`");
                    stringBuilder.append(column);
                    stringBuilder.append("`");
                    stringBuilder.append(" = ");
                    stringBuilder.append(generateTemporaryTableName(filters.get(index + 1).getName(), filters.get(index + 1).getId()));
                    stringBuilder.append(".`");
                    stringBuilder.append(column);
                    stringBuilder.append("`");
                }
            }
        }

        // Add the sort clause
        stringBuilder.append(" ORDER BY ");
        for (FinderAttribute finderAttribute : finder.getAttributes()) {
            stringBuilder.append("`");
            stringBuilder.append(finderAttribute.getAlias());
            stringBuilder.append("`");
            // Any other sorting order adds no direction, which leaves SQL's default ascending
            // order.
            switch (finderAttribute.getSortingOrder()) {
                case DESCENDING:
                    stringBuilder.append(" DESC");
                    break;
                case ASCENDING:
                    stringBuilder.append(" ASC");
                    break;
                default:
            }
            stringBuilder.append(",");
        }
        // Removes the comma written after the last sort column, e.g. `a` DESC,`b`, becomes `a`
        // DESC,`b`.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);

        // Add the LIMIT clause
        stringBuilder.append(" LIMIT ").append(maxResults);

        return stringBuilder.toString();
    }

    /**
     * Expands the filter's query with the parameters and copies its rows into the filter's table;
     * the affected-row count it returns is what the caller treats as the filter's result size.
     * naturalKeyColumns is passed through as given and may be null.
     */
    private int executeFilter(Filter localFilter, Map<String, String> parameters, SqlShell localSqlShell, Set<String> naturalKeyColumns) {
        try {
            // Expand the filter query, replace the parameters with real parameters
            String query = prepareFilterQuery(localFilter.getQuery(), parameters);
            logger.debug("Executing local filter '" + localFilter.getName() + "', parameters '" + parameters + "', query '" + query + "'");
            // Execute filter query
            String temporaryTableName = generateTemporaryTableName(localFilter.getName(), localFilter.getId());
            int affectedRows = localSqlShell.copyToTemporaryTable(temporaryTableName, query, naturalKeyColumns);
            logger.debug("Local filter '" + localFilter.getName() + "' successfully executed, rows affected '" + affectedRows + "'");
            return affectedRows;

        } catch (Exception e) {

            // Any exception from expansion or copying is logged and rethrown unchecked, naming the
            // rules' scheme-dot-type for CRITERIA filters and otherwise the filter name and
            // parameters.
            String errorMsg;
            if (localFilter.getFilterType() == FilterType.CRITERIA) {
                errorMsg = "Failed to evaluate rules defined for filtering '" + localFilter.getDictionaryEntry().getSchemeDotTypeName() + "'";
            } else {
                errorMsg = "Failed to execute filter '" + localFilter.getName() + "' with parameters: " + parameters;
            }

            logger.error(errorMsg, e);
            throw new FinderExecutionException(errorMsg, e);
        }
    }

    /**
     * Returns the query unexpanded when parameters is null; otherwise the values pass through
     * FilterUtils escaping first, so PropertiesExpander inserts the escaped forms into the query.
     */
    public String prepareFilterQuery(String originalQuery, Map<String, String> parameters) {

        if (parameters != null) {
            parameters = FilterUtils.escapeParameterValues(parameters);
            PropertiesExpander propertiesExpander = new PropertiesExpander(parameters);
            originalQuery = propertiesExpander.expandFilterQuery(originalQuery);
        }
        return originalQuery;

    }

    /**
     * Builds schema.name_id: names of 48 characters or more are cut to 48 before special
     * characters are replaced, and the id suffix keeps apart filters whose cut names coincide,
     * e.g. ids 3 and 4 end in _3 and _4.
     */
    private String generateTemporaryTableName(String filterName, int filterId) {
        if (filterName.length() >= 48) {
            filterName = filterName.substring(0, 48);
        }
        filterName = StringUtils.replaceSpecialCharacters(filterName);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(STAGE_SCHEMA_NAME);
        stringBuilder.append(".");
        stringBuilder.append(filterName);
        stringBuilder.append("_");
        stringBuilder.append(filterId);
        return stringBuilder.toString();
    }

}
