/*
 * Resolves a search request to one or more DAO searches. The term is checked and the context
 * string becomes a SearchContext. The term then goes either to the single DAO for that context or,
 * under ALL, to every DAO the current user's role permits. The user is fetched from usersDao on
 * each call and gates both paths. getAll merges results through addResults and logs the elapsed
 * time.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.entity.SearchContext;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.store.StoreDao;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

@Stateless
public class SearchFacadeImpl implements SearchFacade {

    private static final Logger LOGGER = Logger.getLogger(SearchFacadeImpl.class);

    /**
     * Each DAO serves one search context; search calls one of them, while getAll may call all of
     * them.
     */
    @EJB
    private CategoryDao categoryDao;

    @EJB
    private FunctionsDao functionsDao;

    @EJB
    private PolicyDao policyDao;

    @EJB
    private FinderDao finderDao;

    @EJB
    private FilterDao filterDao;

    @EJB
    private CommandDao commandDao;

    @EJB
    private DictionaryDao dictionaryDao;

    @EJB
    private TabularWorkflowDao tabularWorkflowDao;

    @EJB
    private WorkflowMonitoringDao workflowMonitoringDao;

    @EJB
    private CacheQueryDao cacheQueryDao;

    @EJB
    private UsersDao usersDao;

    @EJB
    private SchemeDao schemeDao;

    @EJB
    private RemoteSystemTypeDao remoteSystemTypeDao;

    @EJB
    private PackDao packDao;

    @EJB
    private StoreDao storeDao;

    @Override
    public List<SearchResult> search(String term, String context) {
        // Null is rejected, but an empty term returns at once, before any user lookup or DAO
        // query.
        if (term == null) {
            throw new InvalidInputException("term cannot be null");
        }
        if (term.isEmpty()) {
            // Arrays.asList() with no arguments is fixed-size, so adding to this empty result
            // throws, unlike the ArrayLists returned elsewhere.
            return Arrays.asList();
        }
        if (context == null) {
            context = "ALL";
        }
        SearchContext searchContext;
        try {
            // valueOf is case-sensitive and needs the exact constant name, so "work_flows" fails;
            // the error message lists the valid names.
            searchContext = SearchContext.valueOf(context);
        } catch(IllegalArgumentException e) {
            throw new InvalidInputException("Unknown context " + context + ". Valid values for context are : " + Arrays.asList(SearchContext.values()));
        }
        // A named context gives a user no more than the all-sources search below does for the role.
        User user = usersDao.getCurrentUser();
        // Architects, found by the role name "architect" among the user's EJB roles, skip this
        // block. So does ALL for every role, since getAll filters by role itself.
        if (searchContext != SearchContext.ALL && !user.getUserRoleType().getEjbRoles().contains(UserRoleType.Architect.name().toLowerCase())) {
            // Other users get results only for WORK_FLOWS or EXECUTION_STATUS, and only as
            // operator or approver. For example, an approver asking for FINDERS gets an empty
            // list, not an error.
            boolean operatorOrApprover = user.isOperator() || user.isApprover();
            if (operatorOrApprover && searchContext == SearchContext.WORK_FLOWS) {
                return tabularWorkflowDao.searchEntities(term, user);
            }
            return operatorOrApprover && searchContext == SearchContext.EXECUTION_STATUS ? workflowMonitoringDao.search(term) : new ArrayList<SearchResult>();
        }
        // Each named context maps to one DAO and its unfiltered searchEntities(term).
        switch (searchContext) {
            case WORK_FLOWS:
                return tabularWorkflowDao.searchEntities(term);
            case FINDERS:
                return finderDao.searchEntities(term);
            case FILTERS:
                return filterDao.searchEntities(term);
            case FUNCTIONS:
                return functionsDao.searchEntities(term);
            case CATEGORIES:
                return categoryDao.searchEntities(term);
            case POLICIES:
                return policyDao.searchEntities(term);
            case DICTIONARY_ENTRIES:
                return dictionaryDao.searchEntities(term);
            case COMMANDS:
                return commandDao.searchEntities(term);
            case EXECUTION_STATUS:
                return workflowMonitoringDao.search(term);
            case CACHE_QUERIES:
                return cacheQueryDao.searchEntities(term);
            case STORE:
                return storeDao.searchEntities(term);
            case SCHEMES:
                return schemeDao.searchEntities(term);
            case REMOTE_SYSTEM_TYPES:
                return remoteSystemTypeDao.searchEntities(term);
            case PACKS:
                return packDao.searchEntities(term);
            case ALL:
                return getAll(term, user);
            // Reached only for a SearchContext constant that has no case above.
            default:
                throw new InvalidInputException("Context is not supported " + context);
        }
    }

    /**
     * The two-character minimum holds only for ALL: "a" returns nothing here but is still searched
     * under a named context.
     */
    private List<SearchResult> getAll(String term, User user) {
        List<SearchResult> results = new ArrayList<>();
        if (term.length() < 2) {
            return results;
        }
        // Timing starts after the length check, so only searches that reach the DAOs are logged.
        long before = System.currentTimeMillis();


        // This runs for every role, but its results are added only in the architect block.
        List<SearchResult> searchResults = tabularWorkflowDao.searchEntities(term);
        // This is an exact role-type match, unlike the isOperator/isApprover test in search. These
        // users get workflows filtered by user, plus execution status.
        if (user.getUserRoleType() == UserRoleType.Operator || user.getUserRoleType() == UserRoleType.Approver) {
            addResults(tabularWorkflowDao.searchEntities(term, user), results);
            addResults(workflowMonitoringDao.search(term), results);
        }

        // Architects get every source, appended in this fixed order, starting with the unfiltered
        // workflows found above.
        if (user.getUserRoleType().getEjbRoles().contains(UserRoleType.Architect.name().toLowerCase())) {
            addResults(searchResults, results);
            addResults(workflowMonitoringDao.search(term), results);
            addResults(finderDao.searchEntities(term), results);
            addResults(filterDao.searchEntities(term), results);
            addResults(functionsDao.searchEntities(term), results);
            addResults(categoryDao.searchEntities(term), results);
            addResults(policyDao.searchEntities(term), results);
            addResults(dictionaryDao.searchEntities(term), results);
            addResults(commandDao.searchEntities(term), results);
            addResults(cacheQueryDao.searchEntities(term), results);
            addResults(schemeDao.searchEntities(term), results);
            addResults(remoteSystemTypeDao.searchEntities(term), results);
            addResults(packDao.searchEntities(term), results);
            addResults(storeDao.searchEntities(term), results);
        }

        long after = System.currentTimeMillis();
        LOGGER.info("Search for " + term + " took " + (after - before) + " milliseconds");
        return results;
    }

    /**
     * A null DAO answer counts as empty, so a source without matches leaves the merged list
     * intact.
     */
    private void addResults(List<SearchResult> newResults, List<SearchResult> resultList) {
        if (newResults != null && !newResults.isEmpty()) {
            resultList.addAll(newResults);
        }
    }
}
