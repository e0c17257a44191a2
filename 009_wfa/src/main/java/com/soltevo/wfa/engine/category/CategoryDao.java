/*
 * Local EJB contract for category persistence and for the category-based view of workflows,
 * reservations and executions, on top of the generic entity DAO. Callers use it to find category
 * names by workflow, user or LDAP group, and to get the workflows, reservations and execution data
 * the current user may see through categories. It also adds and removes user and group links
 * across categories by name or by member.
 */
package com.soltevo.wfa.engine.category;

import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.engine.reservations.Reservation;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.WorkflowExecution;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.users.User;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface CategoryDao extends BaseEntityDao<Category> {

	List<String> getCategoryNamesByWorkflowId(int workflowId);

	List<String> getCategoryNamesByUserId(int userId);

	List<String> getCategoryNamesByGroupId(int groupId);

	/**
	 * In CategoryDaoImpl the result ends with an in-memory "No Category" entry with id -1 that
	 * holds the workflows not in any category.
	 */
	List<Category> getFilteredCategoriesForUserAndNoCategory();

	List<Category> getCategoriesByWorkflowId(int workflowId);

	Set<String> getAllCategoryNames();

	/**
	 * Workflow ids collected from the categories returned by
	 * getFilteredCategoriesForUserAndNoCategory.
	 */
	Set<Integer> getAllWorkflowsAllowedForCurrentUser();

	List<TabularWorkflow> getAllWorkflowsByCategory(Category category);

	/**
	 * In CategoryDaoImpl a limit of zero or less means no limit.
	 */
	List<Reservation> getAllReservationsByCategory(int resultLimit);

	/**
	 * The shorter overloads call the full form with null filters and a highestJobId of 0.
	 */
	List<WorkflowExecution> getWorkflowExecutionsDataByCategory(int numberOfRecords);
	List<WorkflowExecution> getWorkflowExecutionsDataByCategory(Date fromDate, Date toDate, int resultLimit);
	List<WorkflowExecution> getWorkflowExecutionsDataByCategory(Date fromDate, Date toDate, String userName,
			String jobStatus, int highestJobId, int resultLimit);

	void removeUserLinksFromCategories(User user);

	/**
	 * Evicts the given category from the persistence session.
	 */
	void detachCategory(Category category);

	public Set<Category> getAllCategoriesByWorkflowIdForUser(int workflowId, User user);

	List<User> getAllApproverUsersByCategory(Category category);
	List<LdapGroup> getAllApproverGroupsByCategory(Category category);

	void removeGroupLinksFromCategories(LdapGroup group);

	/**
	 * Categories are matched by name; names with no matching category are ignored.
	 */
	void addUserToCategories(User user, Set<String> categories);

	void addGroupToCategories(LdapGroup group, Set<String> categories);

}
