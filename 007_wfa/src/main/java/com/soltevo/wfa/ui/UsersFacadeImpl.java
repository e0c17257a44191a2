/*
 * Admin service bean for local users and LDAP groups. It removes, fetches and saves them through
 * the users and LDAP DAOs, and renders lists as XML documents through two nested printers, which
 * add one attribute set per user or group, including its category names from the category DAO.
 * When a user or group is saved with a new role that is neither Operator nor Approver, the stored
 * role is checked first; if it was one of those two, the record is unlinked from all categories
 * before the save. Saving a user is also open to the guest role, so those paths first check that a
 * non-admin edits only their own record and keeps its role.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.ldap.LdapUsersDao;
import com.soltevo.wfa.ui.utils.XmlPrinter;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import java.util.Objects;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class-level RolesAllowed limits every method to admin unless a method declares its own
 * roles, as both saveUser methods and getCurrentUser do for guest. The interceptor wraps each
 * business call.
 */
@Stateless
@RolesAllowed("admin")
@Interceptors(ExceptionLoggingInterceptor.class)
@SuppressWarnings("PMD.CyclomaticComplexity")
public class UsersFacadeImpl implements ServerUsersFacade {

    /**
     * These container-injected DAOs are the only fields, so every call works through them and
     * carries no state between calls.
     */
    @EJB
    private UsersDao usersDao;

    @EJB
    private LdapUsersDao ldapUsersDao;

    @EJB
    private CategoryDao categoryDao;

    @Override
    public void removeUsers(int[] userIds) {
        // Ids are removed in array order. An empty array does nothing, and a null array throws
        // NullPointerException before any removal.
        for (int userId : userIds) {
            usersDao.removeUser(userId);
        }
    }

    @Override
    public Document getAllUsers() {
        // Each call builds a new printer and gives it both DAOs, so every row can carry its
        // category names and its group name.
        return new UsersXmlPrinter(categoryDao, usersDao).toXml(usersDao.getAll());
    }

    @Override
    public Document getAllUsersOfType(UserRoleType type) {
        return new UsersXmlPrinter(categoryDao, usersDao).toXml(usersDao.getAllUsersOfType(type));
    }

    @Override
    public Document getAllOperatorAndApproverUsers() {
        return new UsersXmlPrinter(categoryDao, usersDao).toXml(usersDao.getAllOperatorAndApproverUsers());
    }

    @Override
    public User getUser(int id) {
        return usersDao.getUser(id);
    }

    @Override
    @RolesAllowed("guest")
    public void saveUser(User user) {
        // The entitlement check comes first, so a rejected caller triggers neither the category
        // cleanup nor the save.
        validateCurrentUserEntitlement(user);
        // Cleanup is considered only when the new role is neither Operator nor Approver, and it
        // runs before the save so the lookup sees the previously stored role. For example, a
        // stored Operator saved as Admin loses its category links, while a new role of Operator
        // skips this branch entirely.
        if (user.getUserRoleType() != UserRoleType.Operator && user.getUserRoleType() != UserRoleType.Approver) {
            handleChangeFromOperatorOrApproverUser(user);
        }
        usersDao.saveUser(user);
    }

    @Override
    @RolesAllowed("guest")
    public void saveUser(User user, String oldPassword) {
        validateCurrentUserEntitlement(user);
        if (user.getUserRoleType() != UserRoleType.Operator && user.getUserRoleType() != UserRoleType.Approver) {
            handleChangeFromOperatorOrApproverUser(user);
        }
        // The old password is checked against the stored one for this user's id. On a mismatch
        // nothing is saved and a WfaException is thrown, although the category cleanup above has
        // already run by that point.
        if (usersDao.validatePassword(user.getId(), oldPassword)) {
            usersDao.saveUser(user);
        } else {
            throw new WfaException("The given old password does not match the current password");
        }
    }

    /**
     * Removes user from all categories if the user's role type was changed from
     * Operator or Approver to something else
     */
    private void handleChangeFromOperatorOrApproverUser(User user) {
        User oldUser = usersDao.getUser(user.getId());
        // A null lookup result, meaning nothing is stored under that id, unlinks nothing. Only a
        // stored Operator or Approver role leads to link removal.
        if ((oldUser != null) && ((oldUser.getUserRoleType() == UserRoleType.Operator) || (oldUser.getUserRoleType() == UserRoleType.Approver))) {
            categoryDao.removeUserLinksFromCategories(oldUser);
        }
    }

    /**
     * Removes LDAP group from all categories if the group's role type was
     * changed from Operator or Approver to something else
     */
    private void handleChangeFromOperatorOrApproverGroup(LdapGroup group) {
        LdapGroup oldGroup = ldapUsersDao.getGroup(group.getId());
        // This mirrors the user case: a missing stored group, or one whose stored role was neither
        // Operator nor Approver, leaves category links untouched.
        if (oldGroup != null && ((oldGroup.getUserRoleType() == UserRoleType.Operator) || (oldGroup.getUserRoleType() == UserRoleType.Approver))) {
            categoryDao.removeGroupLinksFromCategories(oldGroup);
        }
    }

    @Override
    @RolesAllowed("guest")
    public User getCurrentUser() {
        // Guests may call this to read their own record, which is the same lookup the entitlement
        // check uses.
        return usersDao.getCurrentUser();
    }

    @Override
    public void validateUserPassword(String password) {
        usersDao.validateUserPassword(password);
    }

    @Override
    public String getPasswordPoliciesString() {
        return usersDao.getPasswordPoliciesString();
    }

    @Override
    public void saveLdapGroup(LdapGroup group) {
        // There is no entitlement check here because only admins reach this method. The same
        // role-change cleanup as for users runs before the group is saved.
        if (group.getUserRoleType() != UserRoleType.Operator && group.getUserRoleType() != UserRoleType.Approver) {
            handleChangeFromOperatorOrApproverGroup(group);
        }
        ldapUsersDao.saveGroup(group);
    }

    @Override
    public void removeLdapGroup(int groupId) {
        ldapUsersDao.removeGroup(groupId);
    }

    @Override
    public Document getAllLdapGroups() {
        // Group rows only need category names, so this printer gets the category DAO alone.
        return new LdapGroupsXmlPrinter(categoryDao).toXml(ldapUsersDao.getAllGroups());
    }

    @Override
    public LdapGroup getLdapGroup(int groupId) {
        return ldapUsersDao.getGroup(groupId);
    }

    @Override
    public Document getAllOperatorAndApproverGroups() {
        return new LdapGroupsXmlPrinter(categoryDao).toXml(ldapUsersDao.getAllOperatorAndApproverGroups());
    }

    /**
     * Writes the attributes for one user row and keeps the DAOs passed in by the facade for the
     * per-row lookups.
     */
    static class UsersXmlPrinter extends XmlPrinter<User> {

        private CategoryDao categoryDao;

        private UsersDao usersDao;

        UsersXmlPrinter(CategoryDao categoryDao, UsersDao usersDao) {
            this.categoryDao = categoryDao;
            this.usersDao = usersDao;
        }

        @Override
        protected void addAttributes(Element row, User user) {
            // Each row costs one category lookup by user id and one group-name lookup. The
            // category names are reduced to a single string by the shared helper, which is called
            // with 5.
            String categoriesString = StringUtils.getTrimmedStringList(categoryDao.getCategoryNamesByUserId(user.getId()), 5);
            row.setAttribute("id", String.valueOf(user.getId()));
            row.setAttribute("name", user.getName());
            row.setAttribute("role", user.getUserRoleType().name());
            row.setAttribute("categories", categoriesString);
            row.setAttribute("email", user.getEmail());
            row.setAttribute("predefined", String.valueOf(user.isPredefined()));
            row.setAttribute("notificationsEnabled", String.valueOf(user.isNotificationsEnabled()));
            row.setAttribute("notifyExecutionStart", String.valueOf(user.isNotifyExecutionStart()));
            row.setAttribute("notifyExecutionFailed", String.valueOf(user.isNotifyExecutionFailed()));
            row.setAttribute("notifyExecutionPaused", String.valueOf(user.isNotifyExecutionPaused()));
            row.setAttribute("notifyExecutionEnd", String.valueOf(user.isNotifyExecutionEnd()));
            row.setAttribute("notifyAcquisitionFailed", String.valueOf(user.isNotifyAcquisitionFailed()));
            // The planning flag is written here as notifyOnPlanning, but for groups as
            // notifyExecutionPlanning. Readers of the XML depend on these exact names.
            row.setAttribute("notifyOnPlanning", String.valueOf(user.isNotifyExecutionPlanning()));
            row.setAttribute("ldap", String.valueOf(user.isLdap()));
            row.setAttribute("groupName", usersDao.getGroupNameForUser(user));
            row.setAttribute("introDisplayed", String.valueOf(user.isIntroDisplayed()));
            row.setAttribute("checklistDisplayed", String.valueOf(user.isChecklistDisplayed()));
            row.setAttribute("tourVisited", String.valueOf(user.isTourVisited()));
        }
    }

    /**
     * Writes one LDAP group row, using a subset of the user attributes plus its category names.
     */
    static class LdapGroupsXmlPrinter extends XmlPrinter<LdapGroup> {

        private CategoryDao categoryDao;

        LdapGroupsXmlPrinter(CategoryDao categoryDao) {
            this.categoryDao = categoryDao;
        }

        @Override
        protected void addAttributes(Element row, LdapGroup group) {
            String categoriesString = StringUtils.getTrimmedStringList(categoryDao.getCategoryNamesByGroupId(group.getId()), 5);
            row.setAttribute("id", String.valueOf(group.getId()));
            row.setAttribute("name", group.getName());
            row.setAttribute("role", group.getUserRoleType().name());
            row.setAttribute("categories", categoriesString);
            row.setAttribute("email", group.getEmail());
            row.setAttribute("notificationsEnabled", String.valueOf(group.isNotificationsEnabled()));
            row.setAttribute("notifyExecutionPlanning", String.valueOf(group.isNotifyExecutionPlanning()));
            row.setAttribute("notifyExecutionStart", String.valueOf(group.isNotifyExecutionStart()));
            row.setAttribute("notifyExecutionFailed", String.valueOf(group.isNotifyExecutionFailed()));
            row.setAttribute("notifyExecutionPaused", String.valueOf(group.isNotifyExecutionPaused()));
            row.setAttribute("notifyExecutionEnd", String.valueOf(group.isNotifyExecutionEnd()));
        }
    }

    /**
     * Only an admin user can change the role of an user.
     * A non-admin user can change only their own record.
     */
    private void validateCurrentUserEntitlement(User user) throws WfaException {
        // Admins pass without further checks. For a non-admin with id 7, saving id 8 fails, saving
        // id 7 with its stored role passes, and saving id 7 with a different role fails.
        // Objects.equals keeps a null id from throwing.
        User currentUser = usersDao.getCurrentUser();
        if (currentUser.getUserRoleType() != UserRoleType.Admin) {
            if (!Objects.equals(user.getId(), currentUser.getId())) {
                throw new WfaException("Only admin is allowed to change other users.");
            }
            // The role to compare against comes from the stored record, so a caller cannot raise
            // their own role by sending a modified User.
            User userFromDB = usersDao.getUser(user.getId());
            if (user.getUserRoleType() != userFromDB.getUserRoleType()) {
                throw new WfaException("Only admin is allowed to Change the role.");
            }
        }
    }

}
