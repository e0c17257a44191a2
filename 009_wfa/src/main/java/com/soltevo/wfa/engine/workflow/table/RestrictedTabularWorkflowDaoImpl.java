/*
 * Walks every user input group of a tabular workflow and, for each query or multi-select query
 * input with a non-null query, checks the SQL by describing it through one restricted SQL shell
 * opened on the restricted datasource. The query is then written back into the input, reformatted
 * when formatting is enabled. The first rejected query ends the pass with a WfaException, and
 * inputs already processed keep their rewritten queries.
 */
package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.workflow.QueryMultiSelectUserInputType;
import com.soltevo.wfa.engine.workflow.QueryUserInputType;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.util.RestrictedSqlShell;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.soltevo.wfa.util.format.SqlFormat;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

/**
 * Validates and reformats user input queries against the restricted datasource.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class RestrictedTabularWorkflowDaoImpl implements RestrictedTabularWorkflowDao {
  
  /**
   * Injected by the container by its mapped name; each call wraps it in a fresh restricted shell.
   */
  @Resource(mappedName = "java:/restricted-ds")
  private DataSource restrictedDataSource;
  
  @Override
  public void reformatUserInputQuerySqlAndSecure(TabularWorkflow tabularWorkflow, boolean sqlFormattingEnabled) {
    // A single shell serves all inputs of the workflow and is closed by try-with-resources, also
    // when a query is rejected.
    try (RestrictedSqlShell sqlShell = new RestrictedSqlShell(restrictedDataSource)) {
      for (UserInputGroup uig : tabularWorkflow.getUserInputGroups()) {
        for (UserInput ui : uig.getUserInputs()) {
          if (ui.getType() == UserInputType.Type.QUERY) {
            // The cast relies on type QUERY always carrying a QueryUserInputType; any other input
            // type would throw ClassCastException here.
            QueryUserInputType qui = (QueryUserInputType) ui.getUserInputType();
            // Inputs without a query are left untouched rather than passed on.
            if (qui.getQuery() != null) {
              String query = reformatAndSecure(sqlShell, qui.getQuery(), sqlFormattingEnabled);
              qui.setQuery(query);
            }
          } else if (ui.getType() == UserInputType.Type.QUERY_MULTI_SELECT) {
            QueryMultiSelectUserInputType qmsui = (QueryMultiSelectUserInputType) ui.getUserInputType();
            if (qmsui.getQuery() != null) {
              String query = reformatAndSecure(sqlShell, qmsui.getQuery(), sqlFormattingEnabled);
              qmsui.setQuery(query);
            }
          }
        }
      }
    }
  }
  
  private String reformatAndSecure(SqlShell sqlShell, String query, boolean sqlFormattingEnabled) {
    if (query != null) {
      try {
        // Replace ${...} placeholders with a literal so the query can be described
        String describeQuery = query.replaceAll("\\$\\{[^}]*\\}", "42");
        // Only the copy with placeholders set to 42 is described; the original, ${...} intact, is
        // returned, reformatted when SQL formatting is enabled. For example "where id = ${id}" is
        // checked as "where id = 42".
        sqlShell.describeQuery(describeQuery);
        // Reached only when describing succeeded, so a rejected query is never formatted or
        // returned.
        return sqlFormattingEnabled ? SqlFormat.reformatSqlQuery(query) : query;
      } catch (SqlShellException e) {
        // The error names the full query text and the message of the innermost cause.
        Throwable t = ExceptionUtils.getRootCause(e);
        throw new WfaException("Illegal user input query '" + query + "':" + "\n" + t.getMessage());
      }
    } else {
      return null;
    }
  }
}
