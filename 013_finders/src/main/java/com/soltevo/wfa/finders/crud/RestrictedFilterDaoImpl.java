/*
 * Finds the column names a filter's SQL query returns by describing it against the restricted data
 * source, then stores them on the filter. recalculateFilterReturnedAttributes calls the
 * one-argument getReturnedAttributes, which opens a RestrictedSqlShell and delegates to the
 * two-argument form. That form fills every declared parameter with a default value, expands the
 * query, and asks the shell to describe it. Each call runs in its own new container transaction.
 */
package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.util.PropertiesExpander;
import com.soltevo.wfa.util.RestrictedSqlShell;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.soltevo.wfa.util.sql.ColumnDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * REQUIRES_NEW suspends any caller transaction, so work here commits or rolls back independently
 * of it.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class RestrictedFilterDaoImpl implements RestrictedFilterDao {
    private static final Logger logger = Logger.getLogger(RestrictedFilterDaoImpl.class);

    @PersistenceContext(unitName = "wfa-finders")
    private EntityManager entityManager;

    @Resource(mappedName = "java:/restricted-ds")
    private DataSource restrictedDataSource;

    @Override
    public void recalculateFilterReturnedAttributes(Filter filterEntity) {
        List<String> returnedAttributes = getReturnedAttributes(filterEntity);
        if(returnedAttributes != null) {
            Set<String> attributesSet = new TreeSet<>();
            for (String attribute : returnedAttributes) {
                // TreeSet.add returns false on a repeat, so a query returning two columns with the
                // same name, such as id twice from a join, is rejected.
                if(!attributesSet.add(attribute)) {
                    throw new WfaException("Filter: '" + filterEntity.getName() + "' returns more than one attribute named: '" + attribute + "'");
                }
            }

            filterEntity.setReturnedAttributes(new TreeSet<>(returnedAttributes));
        } else {
            // A null list leaves the filter with an empty attribute set rather than its previous
            // one.
            filterEntity.setReturnedAttributes(new TreeSet<>());
        }
    }

    @Override
    public List<String> getReturnedAttributes(Filter filter) {
        // try-with-resources closes the shell even when the describe step throws.
        try (SqlShell localSqlShell = new RestrictedSqlShell(restrictedDataSource)) {
            return getReturnedAttributes(filter, localSqlShell);
        }
    }

    @Override
    public List<String> getReturnedAttributes(Filter filter, SqlShell sqlShell) {
        if (logger.isDebugEnabled()) {
            logger.debug("Looking for returned attributes of filter '" + filter + "'");
        }

        try {
            String query = prepareQueryUsingDefaultValues(filter);
            List<ColumnDescription> columnsDescriptions = sqlShell.describeQuery(query);

            List<String> result = new ArrayList<>();
            for (ColumnDescription columnDescription : columnsDescriptions) {
                result.add(columnDescription.getField());
            }

            return result;
        } catch (SqlShellException e) {
            String rootCause = ExceptionUtils.getRootCauseMessage(e);
            logger.info("Failed to get the returned attributes of filter \"" + filter.getName() + "\" - " + rootCause);
            // Shell errors become a ValidationException carrying the root cause message, so
            // callers see a validation failure rather than a SQL error.
            throw new ValidationException("Failed getting filter attributes - " + rootCause, e);
        }
    }

    private String prepareQueryUsingDefaultValues(Filter filter) {
        String originalQuery = filter.getQuery();

        // With no parameters the query is described exactly as stored, without expansion.
        if (filter.getParameters() == null || filter.getParameters().isEmpty()) {
            return originalQuery;
        }

        // The expander receives the name-to-default map built below and returns the query text
        // with those values substituted.
        PropertiesExpander propertiesExpander = new PropertiesExpander(getDefaultParameterValues(filter));
        originalQuery = propertiesExpander.expand(originalQuery);

        return originalQuery;
    }

    // every parameter gets "0" so the query can be described
    private Map<String,String> getDefaultParameterValues(Filter filter) {
        Map<String, String> parameterValues = new HashMap<>();

        // Duplicate parameter names collapse into one map key; every value is identical anyway.
        for (Parameter parameter : filter.getParameters()) {
            parameterValues.put(parameter.getName(), "0");
        }

        return parameterValues;
    }
}
