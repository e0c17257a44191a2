/*
 * Stores and reads LDAP login settings and the mapping of LDAP groups to user roles. Scalar
 * settings live in the global config store, while servers and groups are JPA entities in the
 * "wfa-users" unit. Servers convert between the persisted entity and a config object, and saving
 * one replaces any row with the same URL. Each role's groups travel as one comma-separated string:
 * writing a configuration diffs the stored list against the new one, then deletes or creates group
 * rows. Native SQL changes are wrapped in flush and clear, so pending entity changes reach the
 * database first and stale managed copies are dropped.
 */
package com.soltevo.wfa.ldap;

import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Container-managed stateless bean whose settings come only from the injected DAOs and the
 * persistence context, so no state is kept between calls.
 */
@Stateless
public class LdapUsersDaoImpl implements LdapUsersDao {

    /**
     * Name of a named query that returns the persisted server entities of this package.
     */
    private static final String QUERY_ALL_LDAP_SERVERS = "QUERY_ALL_LDAP_SERVERS";

    //Global Config Keys
    protected static final String LDAP_ENABLED = "ldap.enabled";
    protected static final String LDAP_SERVER_URLS_CSV = "ldap.server.urls.csv";
    protected static final String LDAP_USERNAME_ATTRIBUTE = "ldap.username.attribute";
    /**
     * Stored in milliseconds, but the DTO exchanges it in seconds, so reads divide by 1000 and
     * writes multiply by 1000.
     */
    protected static final String LDAP_SEARCH_TIMEOUT = "ldap.search.timeout";
    protected static final String LDAP_DISTINGUISHED_NAME = "ldap.distinguished.name";
    protected static final String LDAP_MAIL_ATTRIBUTE = "ldap.mail.attribute";
    protected static final String LDAP_GROUP_MEMBERSHIP_ATTRIBUTE = "ldap.group.membership.attribute";

    /**
     * Supplies the predefined users and creates or updates the user row for an LDAP login.
     */
    @EJB
    private UsersDao usersDao;
    @EJB
    private GlobalConfigDao globalConfigDao;

    /**
     * Every group and server query and mutation in this bean runs through this context.
     */
    @PersistenceContext(unitName = "wfa-users")
    private EntityManager entityManager;

    /**
     * Native SQL that finds the groups linked to a user by exact user name through the link table,
     * with the name bound to :uname.
     */
    private static final String QUERY_GROUP_BY_USER_NAME = "SELECT g.* FROM wfa.ldap_group AS g " +
            "JOIN wfa.ldap_user_group AS ug ON ug.ldap_group_id = g.id " +
            "JOIN wfa.user AS u ON u.id = ug.user_id AND u.name = :uname";
    /**
     * Removes every group row whose id is not null, which is every row with an id.
     */
    private static final String DELETE_ALL_LDAP_GROUPS = "DELETE FROM wfa.ldap_group where id IS NOT NULL";
    private static final String DELETE_ALL_LDAP_SERVERS = "DELETE FROM wfa.ldap_server where id IS NOT NULL";
    private static final String DELETE_LDAP_SERVER = "DELETE FROM wfa.ldap_server where url = :serverUrl";
    /**
     * Matches the url column exactly, so a lookup by host name succeeds only if it equals the full
     * stored URL.
     */
    private static final String SELECT_LDAP_SERVER = "SELECT * FROM wfa.ldap_server where url = :serverUrl";

    /**
     * Collects the names of predefined users into a set, so duplicate names collapse and order is
     * not kept.
     */
    public Set<String> getExcludedLocalUserNames() {
        Set<String> predefinedUserNames = new HashSet<>();
        for (User preDefinedUser : usersDao.getPreDefinedUsers()) {
            predefinedUserNames.add(preDefinedUser.getName());
        }
        return predefinedUserNames;
    }

    /**
     * Delegates to the global config store, so the result depends only on the stored value of the
     * enabled key.
     */
    public boolean isLdapLoginEnabled() {
        return getGlobalConfigDao().getBooleanValue(LDAP_ENABLED);
    }

    /**
     * The list is joined with commas and split again, so with no servers the result is an empty
     * array, and a URL containing a comma would be split apart.
     */
    public String[] getLdapServerUrlArray() {
        String serverUrlsCsv = getLdapServerUrlList();
        return serverUrlsCsv != null && !serverUrlsCsv.isEmpty() ? serverUrlsCsv.split(",") : new String[0];
    }

    private String getLdapServerUrlList() {
        // Reuses getLdapServers, so the URLs come out in the order the named query returns them,
        // joined with commas and no spaces.
        List<com.soltevo.wfa.ldap.config.LdapServer> ldapServers = getLdapServers();
        String serverUrls = ldapServers.stream().map(ldapServer -> ldapServer.getUrl())
                .collect(Collectors.joining(","));
        return serverUrls;
    }

    public String getUsernameAttribute() {
        return getGlobalConfigDao().getValue(LDAP_USERNAME_ATTRIBUTE);
    }

    /**
     * The value is in milliseconds, as it is written by setLdapConfigurationDto from seconds times
     * 1000.
     */
    public int getSearchTimeOutMillis() {
        return getGlobalConfigDao().getIntValue(LDAP_SEARCH_TIMEOUT);
    }

    public String getDistinguishedNameAttribute() {
        return getGlobalConfigDao().getValue(LDAP_DISTINGUISHED_NAME);
    }

    public String getMailAttribute() {
        return getGlobalConfigDao().getValue(LDAP_MAIL_ATTRIBUTE);
    }

    public String getGroupMembershipAttribute() {
        return getGlobalConfigDao().getValue(LDAP_GROUP_MEMBERSHIP_ATTRIBUTE);
    }

    /**
     * Loads the persisted servers and copies each into a new config object with URL, bind user,
     * bind password and base DN, so callers never hold managed entities.
     */
    public List<com.soltevo.wfa.ldap.config.LdapServer> getLdapServers() {
        Query query = entityManager.createNamedQuery(QUERY_ALL_LDAP_SERVERS, LdapServer.class);
        List<LdapServer> ldapServersFromDB = HibernateUtils.getResultListAndCast(query);
        List<com.soltevo.wfa.ldap.config.LdapServer> ldapServers = new ArrayList<>();
        // Convert the persisted entities into configuration objects
        ldapServers = ldapServersFromDB.stream().map(serverFromDB -> {
            // The config type takes the URL in its constructor; the other three fields are copied
            // by setters.
            com.soltevo.wfa.ldap.config.LdapServer server = new com.soltevo.wfa.ldap.config.LdapServer(serverFromDB.getUrl());
            server.setBindUsername(serverFromDB.getBindUsername());
            server.setBindPassword(serverFromDB.getBindPassword());
            server.setBaseDN(serverFromDB.getBaseDN());
            return server;
        }).collect(Collectors.toList());
        return ldapServers;
    }

    @Override
    public LdapServer getLdapServer(String hostName) {
        // Flushes first so rows persisted earlier in the transaction are visible to the native
        // query.
        entityManager.flush();
        Query query = entityManager.createNativeQuery(
                SELECT_LDAP_SERVER,
                LdapServer.class);
        query.setParameter("serverUrl", hostName);
        LdapServer ldapServerFromDB = HibernateUtils.getSingleResultAndCast(query);
        // Clearing detaches every managed entity, including the one returned, so later changes to
        // it are not written back.
        entityManager.clear();
        return ldapServerFromDB;
    }

    @Override
    public void removeAllLdapServers() {
        // Pending entity changes are flushed before the bulk native delete, because the delete
        // bypasses the persistence context.
        entityManager.flush();
        entityManager.createNativeQuery(DELETE_ALL_LDAP_SERVERS).executeUpdate();
        // Drops managed copies of the deleted rows so later reads in this context do not see them.
        entityManager.clear();

    }

    @Override
    public void removeLdapServer(LdapServer ldapServer){
        // Only the URL of the given object is used; every row with that URL is deleted.
        entityManager.flush();
        Query query = entityManager.createNativeQuery(
                DELETE_LDAP_SERVER,
                LdapServer.class);
        // The bound value comes from the entity, so a null URL binds null and matches no row under
        // SQL equality.
        query.setParameter("serverUrl", ldapServer.getUrl());
        query.executeUpdate();

        entityManager.clear();
    }

    @Override
    public void saveLdapServers(List<com.soltevo.wfa.ldap.config.LdapServer> ldapServers) {
        // A null list is ignored; an empty list does nothing as well.
        if(ldapServers == null){
            return;
        }
        // Saves in list order, and each save first deletes its URL, so with two entries for one
        // URL the later one wins.
        for(com.soltevo.wfa.ldap.config.LdapServer ldapServer : ldapServers){
            saveLdapServer(ldapServer);
        }
    }

    @Override
    public void saveLdapServer(com.soltevo.wfa.ldap.config.LdapServer ldapServer){
        // Builds a fresh, unmanaged entity from the config object rather than loading an existing
        // row.
        LdapServer serverToDb = new LdapServer();
        serverToDb.setUrl(ldapServer.getUrl());
        serverToDb.setBindUsername(ldapServer.getBindUsername());
        serverToDb.setBindPassword(ldapServer.getBindPassword());
        serverToDb.setBaseDN(ldapServer.getBaseDN());
        // Deletes any stored row with this URL first, so saving works as replace-by-URL and never
        // leaves two rows for one URL.
        removeLdapServer(serverToDb);

        // removeLdapServer already flushed and cleared, so this flush only forces out anything
        // queued since then.
        entityManager.flush();

        entityManager.persist(serverToDb);

        // Clearing after persist detaches the new entity once it has been flushed or queued,
        // matching the other server methods.
        entityManager.clear();
    }

    /**
     * Role must be the exact name of a UserRoleType constant, or valueOf throws
     * IllegalArgumentException before anything is changed.
     */
    public void persist(String userName, String email, String role, String groupName) {
        User user = usersDao.persistLdapUser(userName, email, UserRoleType.valueOf(role));
        // Finds the first group the user already belongs to; at most one row is read.
        LdapGroup group = getGroupByUserName(userName);
        if (group == null) {
            group = getGroupByName(groupName);
            group.getUsers().add(user);
        } else {
            // Same group name: the user is added to that group again, leaving membership in place.
            if (group.getName().equals(groupName)) {
                group.getUsers().add(user);
            } else {
                // Different group: the user leaves the old group and joins the one named, for
                // example moving from "ops" to "admins".
                group.getUsers().remove(user);
                group = getGroupByName(groupName);
                group.getUsers().add(user);
            }
        }
    }

    public Set<String> getEjbRoleNames(String userRole) {
        // Copies the role's EJB role names into a new set, so callers can change the result
        // freely.
        return new HashSet<>(UserRoleType.valueOf(userRole).getEjbRoles());
    }
    @Override
    public LdapConfigurationDto getLdapConfigurationDto() {
        LdapConfigurationDto dto = new LdapConfigurationDto();
        dto.setEnabled(isLdapLoginEnabled());
        dto.setUsernameAttribute(getUsernameAttribute());
        dto.setDistinguishedNameAttribute(getDistinguishedNameAttribute());
        dto.setGroupMembershipAttribute(getGroupMembershipAttribute());
        dto.setLdapServerUrlList(getLdapServerUrlList());
        dto.setMailAttribute(getMailAttribute());
        // Integer division truncates, so a stored 2500 ms is shown as 2 seconds.
        dto.setSearchTimeOutSeconds(getSearchTimeOutMillis() / 1000);
        dto.setAdminGroups(getAdministratorsGroups());
        dto.setArchitectGroups(getArchitectsGroups());
        dto.setOperatorGroups(getOperatorsGroups());
        dto.setApproverGroups(getApproversGroups());
        dto.setGuestGroups(getGuestsGroups());
        dto.setLdapServers(getLdapServers());
        return dto;
    }


    @Override
    public void setLdapConfigurationDto(LdapConfigurationDto dto) {
        // Scalar settings are written first; group rows are then changed role by role.
        GlobalConfigDao globalConfigDao = getGlobalConfigDao();
        globalConfigDao.setValue(LDAP_ENABLED, dto.isEnabled());
        globalConfigDao.setValue(LDAP_USERNAME_ATTRIBUTE, dto.getUsernameAttribute());
        globalConfigDao.setValue(LDAP_DISTINGUISHED_NAME, dto.getDistinguishedNameAttribute());
        globalConfigDao.setValue(LDAP_GROUP_MEMBERSHIP_ATTRIBUTE, dto.getGroupMembershipAttribute());
        globalConfigDao.setValue(LDAP_MAIL_ATTRIBUTE, dto.getMailAttribute());
        globalConfigDao.setValue(LDAP_SEARCH_TIMEOUT, dto.getSearchTimeOutSeconds() * 1000);

        // All removals for every role run before any additions. Example: stored admin groups "a,b"
        // and new "b, c" removes a here and adds c below.
        List<String> adminGroupsToRemove = getOldGroupsToRemove(getAdministratorsGroups(), dto.getAdminGroups());
        removeGroups(adminGroupsToRemove);
        List<String> architectGroupsToRemove = getOldGroupsToRemove(getArchitectsGroups(), dto.getArchitectGroups());
        removeGroups(architectGroupsToRemove);
        List<String> operatorGroupsToRemove = getOldGroupsToRemove(getOperatorsGroups(), dto.getOperatorGroups());
        removeGroups(operatorGroupsToRemove);
        List<String> approverGroupsToRemove = getOldGroupsToRemove(getApproversGroups(), dto.getApproverGroups());
        removeGroups(approverGroupsToRemove);
        List<String> guestGroupsToRemove = getOldGroupsToRemove(getGuestsGroups(), dto.getGuestGroups());
        removeGroups(guestGroupsToRemove);

        // The stored lists are read again after the removals; the diff is the same because removed
        // names are not in the new list.
        List<String> adminGroupsToAdd = getNewGroupsToAdd(getAdministratorsGroups(), dto.getAdminGroups());
        addGroupsByRole(adminGroupsToAdd, UserRoleType.Admin);
        List<String> architectGroupsToAdd = getNewGroupsToAdd(getArchitectsGroups(), dto.getArchitectGroups());
        addGroupsByRole(architectGroupsToAdd, UserRoleType.Architect);
        List<String> operatorGroupsToAdd = getNewGroupsToAdd(getOperatorsGroups(), dto.getOperatorGroups());
        addGroupsByRole(operatorGroupsToAdd, UserRoleType.Operator);
        List<String> approverGroupsToAdd = getNewGroupsToAdd(getApproversGroups(), dto.getApproverGroups());
        addGroupsByRole(approverGroupsToAdd, UserRoleType.Approver);
        List<String> guestGroupsToAdd = getNewGroupsToAdd(getGuestsGroups(), dto.getGuestGroups());
        addGroupsByRole(guestGroupsToAdd, UserRoleType.Guest);

    }

    /**
     * Joins the names of all groups mapped to Admin with commas and no spaces, in query order;
     * with no groups the result is the empty string.
     */
    @SuppressWarnings("unchecked")
    public String getAdministratorsGroups() {
        Query query = entityManager.createNamedQuery("QUERY_GROUPS_BY_TYPE");
        query.setParameter("userRoleType", UserRoleType.Admin);
        List<LdapGroup> groups =  HibernateUtils.getResultListAndCast(query);
        StringBuilder sb = new StringBuilder();
        // The first-name flag puts a comma only between names, so one group "x" yields "x" and two
        // yield "x,y".
        boolean isFirstGroup = true;
        for(LdapGroup group : groups){
            if(isFirstGroup){
                sb.append(group.getName());
                isFirstGroup = false;
                continue;
            }
            sb.append(",");
            sb.append(group.getName());
        }
        return sb.toString();
    }

    /**
     * Same joining as the Admin list, for groups mapped to Architect.
     */
    @SuppressWarnings("unchecked")
    public String getArchitectsGroups() {
        Query query = entityManager.createNamedQuery("QUERY_GROUPS_BY_TYPE");
        query.setParameter("userRoleType", UserRoleType.Architect);
        List<LdapGroup> groups =  HibernateUtils.getResultListAndCast(query);
        StringBuilder sb = new StringBuilder();
        boolean isFirstGroup = true;
        for(LdapGroup group : groups){
            if(isFirstGroup){
                sb.append(group.getName());
                isFirstGroup = false;
                continue;
            }
            sb.append(",");
            sb.append(group.getName());
        }
        return sb.toString();
    }

    /**
     * Same joining as the Admin list, for groups mapped to Operator.
     */
    @SuppressWarnings("unchecked")
    public String getOperatorsGroups() {
        Query query = entityManager.createNamedQuery("QUERY_GROUPS_BY_TYPE");
        query.setParameter("userRoleType",UserRoleType.Operator);
        List<LdapGroup> groups =  HibernateUtils.getResultListAndCast(query);

        StringBuilder sb = new StringBuilder();
        boolean isFirstGroup = true;
        for(LdapGroup group : groups){
            if(isFirstGroup){
                sb.append(group.getName());
                isFirstGroup = false;
                continue;
            }
            sb.append(",");
            sb.append(group.getName());
        }
        return sb.toString();
    }

    /**
     * Same joining as the Admin list, for groups mapped to Approver.
     */
    @SuppressWarnings("unchecked")
    public String getApproversGroups() {
        Query query = entityManager.createNamedQuery("QUERY_GROUPS_BY_TYPE");
        query.setParameter("userRoleType", UserRoleType.Approver);
        List<LdapGroup> groups = HibernateUtils.getResultListAndCast(query);
        StringBuilder sb = new StringBuilder();
        boolean isFirstGroup = true;
        for (LdapGroup group : groups) {
            if (isFirstGroup) {
                sb.append(group.getName());
                isFirstGroup = false;
                continue;
            }
            sb.append(",");
            sb.append(group.getName());
        }
        return sb.toString();
    }

    /**
     * Same joining as the Admin list, for groups mapped to Guest.
     */
    @SuppressWarnings("unchecked")
    public String getGuestsGroups() {
        Query query = entityManager.createNamedQuery("QUERY_GROUPS_BY_TYPE");
        query.setParameter("userRoleType", UserRoleType.Guest);
        List<LdapGroup> groups =  HibernateUtils.getResultListAndCast(query);
        StringBuilder sb = new StringBuilder();
        boolean isFirstGroup = true;

        for(LdapGroup group : groups){
            if(isFirstGroup){
                sb.append(group.getName());
                isFirstGroup = false;
                continue;
            }
            sb.append(",");
            sb.append(group.getName());
        }
        return sb.toString();
    }

    /**
     * Every settings read and write goes through this getter instead of the field.
     */
    protected GlobalConfigDao getGlobalConfigDao() {
        return globalConfigDao;
    }

    @Override
    public LdapGroup getGroupByName(String groupName) {
        Query query = entityManager.createNamedQuery("GROUP_BY_NAME");
        query.setParameter("name", groupName);
        // Only the first match is read; if no group has the name, null is returned.
        query.setMaxResults(1);
        List<LdapGroup> results =  HibernateUtils.getResultListAndCast(query);
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    public LdapGroup getGroup(int groupId) {
        // Looks up by primary key and returns null when no group has that id.
        return entityManager.find(LdapGroup.class, groupId);
    }

    @Override
    public void saveGroup(LdapGroup group) {
        // Looks the group up both by id and by name to decide between update, insert and a name
        // clash.
        LdapGroup groupById = getGroup(group.getId());
        LdapGroup groupByName = getGroupByName(group.getName());
        if (groupById != null) {
            // Renaming onto another group's name is refused; example: id 5 being saved with a name
            // held by id 7 throws.
            if (groupByName != null && groupByName.getId() != groupById.getId()) {
                throw new WfaException("Group with the name \'" + group.getName() + "\' already exists, please choose another group name");
            } else {
                // Merge copies the state of the given object onto the managed row with the same
                // id.
                entityManager.merge(group);
            }
        } else if (groupByName != null) {
            // No row has this id, but the name is taken, so the insert is refused.
            throw new WfaException("Group name \'" + group.getName() + "\' already exists, please choose another group name");
        } else {
            entityManager.persist(group);
        }
    }

    @Override
    public void removeGroup(int groupId) {
        // Loads the managed entity first, because remove needs a managed instance.
        LdapGroup group = getGroup(groupId);
        entityManager.remove(group);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<LdapGroup> getAllGroups() {
        Query query = entityManager.createNamedQuery("QUERY_ALL_GROUPS");
        return HibernateUtils.getResultListAndCast(query);
    }

    /**
     * Which groups count is fixed by the named query; the result is returned as loaded.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<LdapGroup> getAllOperatorAndApproverGroups() {
        Query query = entityManager.createNamedQuery("QUERY_OPERATOR_AND_APPROVER_GROUPS");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public List<LdapGroup> getAllApproverGroups() {
        // Same query as getApproversGroups, but returns the entities rather than a joined name
        // string.
        Query query = entityManager.createNamedQuery("QUERY_GROUPS_BY_TYPE");
        query.setParameter("userRoleType", UserRoleType.Approver);
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public void removeAllGroups() {
        // Flushes pending changes before the bulk native delete and clears afterwards, as the
        // server deletes do.
        entityManager.flush();
        entityManager.createNativeQuery(DELETE_ALL_LDAP_GROUPS).executeUpdate();
        entityManager.clear();
    }

    @Override
    public void addGroupsByRole(List<String> groupNames, UserRoleType roleType){
        // Creates one new group for each non-empty name; each persist is queued in the context and
        // no existing row is looked up here.
        for (String groupName : groupNames) {
            if(!groupName.isEmpty()){
                LdapGroup group = new LdapGroup(groupName, roleType);
                entityManager.persist(group);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public LdapGroup getGroupByUserName(String userName) {
        // Native query mapped to the group entity, with at most the first matching row read.
        Query query = entityManager.createNativeQuery(QUERY_GROUP_BY_USER_NAME, LdapGroup.class);
        query.setParameter("uname", userName);
        query.setMaxResults(1);
        List<LdapGroup> results = HibernateUtils.getResultListAndCast(query);
        // Null when the user belongs to no group or no user has the name.
        return results.isEmpty() ? null : results.get(0);
    }

    private void removeGroups(List<String> groupNames){
        for(String groupName : groupNames){
            // Each name is resolved to its managed entity by exact name before removal, so names
            // must match the stored names.
            entityManager.remove(getGroupByName(groupName));
        }
    }



    /**
     * Splits both comma lists and returns names present only in the old one; empty entries are
     * skipped and duplicates collapse. New names are trimmed, so "a, b" yields "b"; old names stay
     * as stored. Example: old "a,b", new "b,c" gives [a].
     */
    private static List<String> getOldGroupsToRemove(String oldGroups, String newGroups){
        Set<String> oldGroupNames = (oldGroups == null) ?  new HashSet<>() : SetUtils.asSet(oldGroups.split(","));
        Set<String> newGroupNames = (newGroups == null) ?  new HashSet<>() : Arrays.stream(newGroups.split(",")).map(String::trim).collect(Collectors.toSet());
        List<String> groupsToRemove = new ArrayList<>();
        for(String oldGroupName : oldGroupNames){
            if(oldGroupName.isEmpty()){
                continue;
            }
            if (!newGroupNames.contains(oldGroupName)){
                groupsToRemove.add(oldGroupName);
            }
        }
        return groupsToRemove;
    }

    /**
     * Mirror of getOldGroupsToRemove: returns trimmed, non-empty new names missing from the old
     * list. Example: old "a,b" and new "b, c" give [c].
     */
    private static List<String> getNewGroupsToAdd(String oldGroups, String newGroups){
        Set<String> oldGroupNames = (oldGroups == null) ? new HashSet<>() : SetUtils.asSet(oldGroups.split(","));
        Set<String> newGroupNames = (newGroups == null) ? new HashSet<>() : Arrays.stream(newGroups.split(",")).map(String::trim).collect(Collectors.toSet());
        List<String> groupsToAdd = new ArrayList<>();
        // Iterates a set, so duplicate new names are added once, and the order of the result is
        // not defined.
        for(String newGroupName : newGroupNames){
            if(newGroupName.isEmpty()){
                continue;
            }
            if (!oldGroupNames.contains(newGroupName)){
                groupsToAdd.add(newGroupName);
            }
        }
        return groupsToAdd;
    }
}
