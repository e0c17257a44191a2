/*
 * Local EJB contract for running finders, which combine several filters, or a single filter,
 * returning rows as column-to-value maps. The InShell variants run inside a SqlShell the caller
 * owns, while the others open their own; maxResults or limitResult caps the number of rows
 * returned.
 */
package com.soltevo.wfa.finders.execution;

import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.util.SqlShell;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

@Local
public interface FindersExecutor {

    Map<String, String> executeFinder(Finder finder, Map<String, String> parameters);

    List<Map<String, String>> executeFinder(Finder finder, Map<String, String> parameters, int maxResults);

    List<Map<String, String>> executeFinderInShell(SqlShell sqlShell, Finder finder, Map<String, String> executionParameters, int maxResults);

    List<Map<String, String>> executeFilterSelectResults(Filter filter, Map<String, String> parameters, int limitResult);

    List<Map<String, String>> executeFilterSelectResultsInShell(SqlShell sqlShell, Filter filter, Map<String, String> parameters, int limitResult);
}
