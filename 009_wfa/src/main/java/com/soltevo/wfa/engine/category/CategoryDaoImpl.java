/*
 * Stateless bean that implements category queries and the category-based view of workflows,
 * reservations and execution data. Native SQL on the wfa tables finds category names by workflow,
 * by user (directly or through LDAP group membership) and by group, and entity queries load
 * Category objects. Visibility starts with getFilteredCategoriesForUserAndNoCategory, which keeps
 * the categories the current user may see and adds a "No Category" entry.
 * getAllWorkflowsAllowedForCurrentUser turns these into workflow ids. The reservation and
 * execution lookups then limit their results to those ids, after checking that the user is an
 * operator or approver. Membership changes load all categories and save only the ones they change.
 */
package com.soltevo.wfa.engine.category;

import com.soltevo.wfa.common.UnauthorizedException;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.engine.reservations.Reservation;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.engine.workflow.table.WorkflowExecution;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.Session;

@Stateless
public class CategoryDaoImpl extends BaseEntityDaoImpl<Category> implements CategoryDao {

	/**
	 * Given to the base DAO through getCopyByRefClasses.
	 */
	private static final Set<Class> CLONE_CATEGORY_COPY_REFERENCE_CLASSES =
			new HashSet<>(Arrays.asList(WorkflowHeader.class, User.class, LdapGroup.class));

	/**
	 * Rows are mapped onto Reservation entities, and :workflows is bound to a set of workflow ids.
	 * Rows are ordered by newest id first, so setMaxResults keeps the most recent reservations.
	 */
	private static final String QUERY_RESERVATIONS_FOR_AUTHORIZED_WORKFLOWS =
			"SELECT r.id, r.job_execution_id, r.command_definition_id, r.workflow_name, "
			+ "r.last_error_message, r.verified "
			+ "FROM wfa.reservation AS r "
			+ "JOIN wfa.workflow AS w ON r.workflow_name = w.name "
			+ "WHERE w.id IN (:workflows) "
			+ "ORDER BY r.id DESC";

	private static final String CATEGORY_NAMES_FOR_WORKFLOW =
			"SELECT c.name FROM wfa.category AS c JOIN wfa.category_workflow AS cw ON cw.category_id = c.id "
			+ "JOIN wfa.workflow AS w ON w.id = :workflowId AND cw.workflow_id = w.id";
	/**
	 * UNION removes duplicate names, so a category reached both directly and through a group
	 * appears only once.
	 */
	private static final String CATEGORY_NAMES_FOR_USER =
			// Get categories that are directly assigned to the user
			"SELECT c.name FROM wfa.category AS c JOIN wfa.category_user AS cu ON cu.category_id = c.id "
			+ "JOIN wfa.user AS u ON u.id = :userId AND cu.user_id = u.id "
			// union the categories that are assigned through LDAP
			+ "UNION "
			+ "SELECT c.name FROM wfa.category AS c "
			+ "JOIN wfa.category_ldap_group AS cg ON cg.category_id = c.id "
			+ "JOIN wfa.ldap_group AS g ON g.id = cg.ldap_group_id "
			+ "JOIN wfa.ldap_user_group AS ug ON ug.ldap_group_id = g.id "
			+ "JOIN wfa.user AS u ON u.id = :userId AND u.id = ug.user_id";

	private static final String CATEGORY_NAMES_FOR_GROUP =
			"SELECT c.name FROM wfa.category AS c "
			+ "JOIN wfa.category_ldap_group AS cg ON cg.category_id = c.id "
			+ "JOIN wfa.ldap_group AS g ON g.id = :groupId AND cg.ldap_group_id = g.id";

	@PersistenceContext(unitName = "wfa-workflow")
	private EntityManager entityManager;
	@Resource
	private SessionContext ctx;

	@EJB
	private UsersDao usersDao;
	@EJB
	private TabularWorkflowDao workflowDao;

	@Override
	public List<String> getCategoryNamesByWorkflowId(int workflowId) {
		Query query = entityManager.createNativeQuery(CATEGORY_NAMES_FOR_WORKFLOW);
		query.setParameter("workflowId", workflowId);

		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	public List<Category> getCategoriesByWorkflowId(int workflowId) {
		// Get distinct category ids by workflow id
		Query nativeQuery = entityManager.createNativeQuery(
				"SELECT DISTINCT category_id FROM wfa.category_workflow WHERE workflow_id = :workflowId");
		nativeQuery.setParameter("workflowId", workflowId);
		List<Integer> categoryIds = HibernateUtils.getResultListAndCast(nativeQuery);

		// Returning early keeps an empty list out of the IN clause.
		if (categoryIds.isEmpty()) {
			return Collections.emptyList();
		}

		Query query = entityManager.createQuery(
				"FROM Category c WHERE c.id IN (:categoryIds)");
		query.setParameter("categoryIds", categoryIds);

		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	public List<String> getCategoryNamesByUserId(int userId) {
		Query query = entityManager.createNativeQuery(CATEGORY_NAMES_FOR_USER);
		query.setParameter("userId", userId);

		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	public Set<Integer> getAllWorkflowsAllowedForCurrentUser() {
		// The list includes "No Category", so workflows outside every category are allowed for any
		// user who passes the role check.
		List<Category> filteredCategories = getFilteredCategoriesForUserAndNoCategory();
		Set<WorkflowHeader> allowedWorkflows = new HashSet<>();

		for (Category category : filteredCategories) {
			allowedWorkflows.addAll(category.getWorkflowHeaders());
		}

		return getWorkflowIds(allowedWorkflows);
	}

	private Set<Integer> getWorkflowIds(Set<WorkflowHeader> workflows) {
		// A TreeSet gives ascending ids and merges a workflow that appears in several categories
		// into one entry.
		Set<Integer> workflowIds = new TreeSet<Integer>();

		for (WorkflowHeader workflow : workflows) {
			workflowIds.add(workflow.getId());
		}

		return workflowIds;
	}

	private Set<WorkflowHeader> computeWorkflowsNotInAnyCategory(
			List<WorkflowHeader> allWorkflowHeaders, List<Category> categories) {

		// removeAll works on a copy and relies on WorkflowHeader equality to match headers between
		// the lists.
		Set<WorkflowHeader> workflowsNotInAnyCategory = new HashSet<WorkflowHeader>(allWorkflowHeaders);
		for (Category category : categories) {
			workflowsNotInAnyCategory.removeAll(category.getWorkflowHeaders());
		}

		return workflowsNotInAnyCategory;
	}

	private boolean checkIsOperatorOrApprover() {
		User user = usersDao.getCurrentUser();
		// Only these two roles may use the category-based lookups; the callers throw
		// UnauthorizedException for every other role.
		return (user.getUserRoleType() == UserRoleType.Operator
				|| user.getUserRoleType() == UserRoleType.Approver);
	}

	@Override
	public List<WorkflowExecution> getWorkflowExecutionsDataByCategory(int numberOfRecords) {
		return getWorkflowExecutionsDataByCategory(null, null, null, null, 0, numberOfRecords);
	}

	@Override
	public List<WorkflowExecution> getWorkflowExecutionsDataByCategory(Date fromDate,
			Date toDate, int resultLimit) {
		return getWorkflowExecutionsDataByCategory(fromDate, toDate, null, null, 0, resultLimit);
	}

	@Override
	public List<WorkflowExecution> getWorkflowExecutionsDataByCategory(Date fromDate,
			Date toDate, String userName, String jobStatus, int highestJobId, int resultLimit) {

		if (!checkIsOperatorOrApprover()) {
			throw new UnauthorizedException(
					"Execution data by category was asked for a user who is not an operator or approver");
		}

		Set<Integer> allWorkflowsAllowedForCurrentUser = getAllWorkflowsAllowedForCurrentUser();

		// With no allowed workflows the DAO is not called at all.
		if (allWorkflowsAllowedForCurrentUser.isEmpty()) {
			return Collections.emptyList();
		}

		return workflowDao.getWorkflowExecutionsData(allWorkflowsAllowedForCurrentUser, fromDate,
				toDate, userName, jobStatus, highestJobId, resultLimit);
	}

	@Override
	public List<Reservation> getAllReservationsByCategory(int resultLimit) {

		if (!checkIsOperatorOrApprover()) {
			throw new UnauthorizedException(
					"Reservations by category was asked for a user who is not an operator or approver");
		}

		Set<Integer> allWorkflowsAllowedForCurrentUser = getAllWorkflowsAllowedForCurrentUser();

		if (allWorkflowsAllowedForCurrentUser.isEmpty()) {
			return Collections.emptyList();
		}

		//Ensure result does not contain duplicate by adding it to Set
		Set<Reservation> fullSet = new TreeSet<Reservation>(new Reservation.ReservationComparator());
		// The TreeSet orders and merges results with ReservationComparator, so the returned order
		// follows that comparator rather than the SQL ORDER BY clause.
		Query query = entityManager.createNativeQuery(QUERY_RESERVATIONS_FOR_AUTHORIZED_WORKFLOWS,
				Reservation.class);
		query.setParameter("workflows", allWorkflowsAllowedForCurrentUser);

		// The limit applies to SQL rows before duplicates are merged, so fewer than resultLimit
		// reservations can come back.
		if (resultLimit > 0)
			query.setMaxResults(resultLimit);

		fullSet.addAll(HibernateUtils.getResultListAndCast(query));

		return new ArrayList<Reservation>(fullSet);
	}

	@Override
	public List<Category> getFilteredCategoriesForUserAndNoCategory() {
		List<Category> categories = getAll();
		User user = usersDao.getCurrentUser();

		List<Category> filteredCategories = new LinkedList<>();

		// Users who are neither operators nor approvers see every category. In that case the list
		// from getAll itself is returned, with "No Category" added to it.
		if (!user.isOperator() && !user.isApprover()) {
			filteredCategories = categories;
		} else {
			for (Category category : categories) {
				// If the categoy is used for authorization, check if the user is a member of the category
				// Otherwise, keep the category anyway
				if (category.isUsedForAuthorization()
						&& !category.getUsers().contains(user)
						&& !isUserInCategoryGroup(category, user)) {
					// A category is skipped only if it is used for authorization and the user is
					// neither a direct member nor in one of its groups. Categories not used for
					// authorization are kept for everyone.
					continue;
				}

				filteredCategories.add(category);
			}
		}

		// The uncategorized set is computed from all categories, not only the filtered ones, so
		// workflows in hidden categories do not show up under "No Category".
		Set<WorkflowHeader> workflowsNotInAnyCategory =
				computeWorkflowsNotInAnyCategory(workflowDao.getAllWorkflowHeaders(), categories);

		// Built in memory with id -1 and empty, comparator-sorted user and group sets; it is not
		// saved.
		Category noCategory = new Category("No Category", null, false, workflowsNotInAnyCategory,
				new TreeSet<>(new User.UserComparator()), new TreeSet<>(new LdapGroup.LdapGroupComparator()));
		noCategory.setId(-1);

		filteredCategories.add(noCategory);

		return filteredCategories;
	}

	@Override
	public void removeUserLinksFromCategories(User user) {
		List<Category> categories = getAll();

		for (Category category : categories) {
			Set<User> users = category.getUsers();

			// Categories with a null user set are skipped, and only categories that actually
			// change are saved.
			if (users != null && users.contains(user)) {
				users.remove(user);
				save(category);
			}
		}
	}

	@Override
	public Set<String> getAllCategoryNames() {
		Set<String> categoriesNames = new HashSet<String>();
		List<Category> categories = getAll();
		for (Category category : categories) {
			categoriesNames.add(category.getName());
		}

		return categoriesNames;
	}

	@Override
	public List<TabularWorkflow> getAllWorkflowsByCategory(Category category) {
		// If the category has no workflows return empty workflow list instead of null
		List<TabularWorkflow> workflows = new ArrayList<TabularWorkflow>();
		if (category.getWorkflowHeaders() != null) {
			for (WorkflowHeader workflowHeader : category.getWorkflowHeaders()) {
				// Each header triggers its own getById lookup.
				workflows.add(workflowDao.getById(workflowHeader.getId()));
			}
		}
		return workflows;
	}

	@Override
	public void detachCategory(Category category) {
		Session hSession = (Session) entityManager.getDelegate();
		// Evicting detaches the object, so later changes to it are not written back by this
		// session.
		hSession.evict(category);
	}

	@Override
	public EntityManager getEntityManager() {
		return entityManager;
	}


	@Override
	public SessionContext getSessionContext() {
		return ctx;
	}

	@Override
	public Set<Class> getCopyByRefClasses() {
		return CLONE_CATEGORY_COPY_REFERENCE_CLASSES;
	}

	@Override
	public List<String> getCategoryNamesByGroupId(int groupId) {
		Query query = entityManager.createNativeQuery(CATEGORY_NAMES_FOR_GROUP);
		query.setParameter("groupId", groupId);
		return HibernateUtils.getResultListAndCast(query);
	}

	private boolean isUserInCategoryGroup(Category category, User user) {

		// Group membership counts only for LDAP users, and it is matched by user name rather than
		// by User equality.
		if (!user.isLdap()) {
			return false;
		}

		for (LdapGroup group : category.getGroups()) {
			for (User u : group.getUsers()) {
				if (u.getName().equals(user.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public Set<Category> getAllCategoriesByWorkflowIdForUser(int workflowId, User user) {
		List<Category> workflowCategories = getCategoriesByWorkflowId(workflowId);
		Set<Category> userCategories = new LinkedHashSet<Category>();

		for (Category category : workflowCategories) {
			// Direct membership uses the set's User equality. The LinkedHashSet keeps the query's
			// category order and adds a category only once, even if the user matches both directly
			// and through several groups.
			if (category.getUsers().contains(user))
				userCategories.add(category);

			for (LdapGroup groups : category.getGroups()) {
				if (user.isLdap() && groups.getUsers().contains(user))
					userCategories.add(category);
			}
		}

		return userCategories;
	}

	@Override
	public List<User> getAllApproverUsersByCategory(Category category) {
		List<User> approverUsers = new ArrayList<User>();

		for (User categoryUser : category.getUsers()) {
			// Only direct category members are checked; approvers who belong only through a group
			// are not included.
			if (categoryUser.isApprover()) {
				approverUsers.add(categoryUser);
			}
		}
		return approverUsers;
	}

	@Override
	public List<LdapGroup> getAllApproverGroupsByCategory(Category category) {
		List<LdapGroup> approverGroups = new ArrayList<LdapGroup>();

		for (LdapGroup group : category.getGroups()) {
			if (group.isApprover()) {
				approverGroups.add(group);
			}
		}

		return approverGroups;
	}

	@Override
	public void removeGroupLinksFromCategories(LdapGroup group) {
		List<Category> categories = getAll();

		for (Category category : categories) {
			Set<LdapGroup> groups = category.getGroups();

			if (groups != null && groups.contains(group)) {
				groups.remove(group);
				save(category);
			}
		}
	}

	@Override
	public void addUserToCategories(User user, Set<String> categories) {
		addToCategories(user, categories, Category::getUsers);
	}

	@Override
	public void addGroupToCategories(LdapGroup group, Set<String> categories) {
		addToCategories(group, categories, Category::getGroups);
	}

	// Each named category that lacks the member gets it and is saved.
	private <T> void addToCategories(T member, Set<String> categories, Function<Category, Set<T>> membersOf) {
		List<Category> allCategories = getAll();
		for (Category category : allCategories) {
			// Categories are matched by name, and names with no matching category are ignored.
			if (categories.contains(category.getName())) {
				Set<T> members = membersOf.apply(category);
				if (!members.contains(member)) {
					members.add(member);
					save(category);
				}
			}
		}
	}
}
