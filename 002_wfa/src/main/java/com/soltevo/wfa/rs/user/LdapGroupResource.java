/*
 * Exposes LDAP groups over a JAX-RS path for listing, reading, adding, editing and removing,
 * converting between the REST model LdapGroup and the ldap package's LdapGroup entity. Reads are
 * filtered by the caller: an Admin sees every group, an LDAP user only the group resolved from
 * their user name, and any other user gets an empty list or an authorization error. Add and edit
 * run the same body checks (mandatory fields, notification flags, email, categories), save the
 * entity through the users facade, and only then link the saved group to the requested categories.
 * On the way out, category names come from a lookup by group id during each conversion.
 */
package com.soltevo.wfa.rs.user;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.ldap.LdapUsersDao;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.UnauthorizedRestCallException;
import com.soltevo.wfa.rs.user.model.LdapGroup;
import com.soltevo.wfa.ui.ServerUsersFacade;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

@Api(value = "UserManagementResource",
    tags = "System:User Management",
    description = "Operations about WFA users and Ldap groups")
@Path("/ldap_groups")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class LdapGroupResource {

  // Source for group lookups by name, by member user name, the full list and the operator/approver
  // subset.
  @EJB
  private LdapUsersDao groupsDao;
  @EJB
  private UsersDao usersDao;
  // Used in both directions: it checks requested category names, links groups to categories and
  // returns category names for a group id.
  @EJB
  private CategoryDao categoryDao;
  // Loads groups by numeric id and saves or removes them for the write endpoints.
  @EJB
  private ServerUsersFacade usersFacade;

  // Fills the @EJB fields through SessionUtil when the resource is built; every handler below
  // dereferences them.
  public LdapGroupResource() {
    SessionUtil.injectDependencies(this);
  }

  @GET
  @AddLinks
  @LinkResource(rel = "list", value = LdapGroup.class)
  @ApiOperation(value = "Returns the list of Ldap groups",
      notes = "Admin can see all the groups, all other users who are part of the group can see only themselves",
      response = LdapGroup.class
  )
  public List<LdapGroup> getAllGroups() {
    User currentUser = usersDao.getCurrentUser();
    List<com.soltevo.wfa.ldap.LdapGroup> groupsFromDao = new ArrayList<>();
    // Admins get every group, an LDAP user gets at most the one group resolved from their name,
    // and any other user falls through to an empty list.
    if (currentUser.getUserRoleType() == UserRoleType.Admin) {
      groupsFromDao.addAll(groupsDao.getAllGroups());
    } else if (currentUser.isLdap()) {
      com.soltevo.wfa.ldap.LdapGroup group = groupsDao.getGroupByUserName(currentUser.getName());
      if (group != null) {
        groupsFromDao.add(group);
      }
    }
    // Each conversion makes one category query, so listing N groups costs N lookups in
    // categoryDao.
    List<LdapGroup> groups = new ArrayList<>(groupsFromDao.size());
    for (com.soltevo.wfa.ldap.LdapGroup groupFromDao : groupsFromDao) {
      groups.add(convertGroupFromFacade(groupFromDao));
    }
    return groups;
  }

  @GET
  @AddLinks
  @LinkResource(value = LdapGroup.class, pathParameters = "${name}")
  @Path("/{group_name}")
  @ApiOperation(value = "Returns the Ldap group information for the specified group",
      response = LdapGroup.class)
  public LdapGroup getLdapGroup(@ApiParam(value = "Name of the Ldap group")
                                @PathParam("group_name") String groupName) {
    // check rights
    User currentUser = usersDao.getCurrentUser();
    // Admins pass once the group exists. An LDAP user passes only if their own group's name equals
    // the requested one exactly; for example, a member of 'ops' asking for 'dev' gets an
    // authorization error, not a not-found. Everyone else is refused.
    if (currentUser.getUserRoleType() == UserRoleType.Admin) {
      // ok, allow to any group
      com.soltevo.wfa.ldap.LdapGroup group = groupsDao.getGroupByName(groupName);
      if (group == null) {
        throw new NoObjectFoundException("Ldap group '" + groupName + "' wasn't found");
      }
    } else if (currentUser.isLdap()) {
      com.soltevo.wfa.ldap.LdapGroup group = groupsDao.getGroupByUserName(currentUser.getName());
      if (group == null) {
        throw new NoObjectFoundException("Ldap group '" + groupName + "' wasn't found");
      } else if (!group.getName().equals(groupName)) {
        throw new UnauthorizedRestCallException("Current user " +
            "('" + currentUser.getName() + "') cannot access Ldap group '" + groupName + "'");
      }
    } else {
      throw new UnauthorizedRestCallException("Current user " +
          "('" + currentUser.getName() + "') cannot access Ldap group '" + groupName + "'");
    }
    // The group is fetched again by name after the checks, because the lookups above serve only to
    // authorize the call.
    return convertGroupFromFacade(groupsDao.getGroupByName(groupName));
  }

  @POST
  @AddLinks
  @LinkResource(value = LdapGroup.class, rel = "add_active_directory_group")
  @ApiOperation(value = "Adds a new active directory group",
          notes = "Only admin is allowed to do this operation", code = 201, hidden = true)
  @IgnoreApiStats
  public Response addActiveDirectoryGroup(@ApiParam("Ldap user data.")
                                    LdapGroup providedLdapGroup) {
    // The role is checked before the body, so a non-admin gets an authorization error even when
    // the group data is malformed.
    User currentUser = usersDao.getCurrentUser();
    if (currentUser.getUserRoleType() != UserRoleType.Admin) {
      throw new UnauthorizedRestCallException("Only admin users are allowed to add new Active directory group");
    }

    if (providedLdapGroup.getName() == null) {
      throw new InvalidRequestException("Name is mandatory.");
    }
    if (providedLdapGroup.getRoleType() == null) {
      throw new InvalidRequestException("RoleType is mandatory.");
    }
    // True when at least one of the five event flags is set. For example,
    // notificationsEnabled=true with all five flags false is rejected below, while all flags false
    // with notificationsEnabled=false passes and needs no email.
    boolean isAnyNotificationEnabled = providedLdapGroup.isNotifyExecutionEnd() || providedLdapGroup.isNotifyExecutionFailed() ||
            providedLdapGroup.isNotifyExecutionPaused() || providedLdapGroup.isNotifyExecutionPlanning() || providedLdapGroup.isNotifyExecutionStart();
    if (providedLdapGroup.isNotificationsEnabled() && !isAnyNotificationEnabled) {
      throw new InvalidRequestException("if Notification is selected then one of the notification type from NotifyExecutionEnd, NotifyExecutionFailed, NotifyExecutionPaused, "
              + "NotifyExecutionPlanning, NotifyExecutionStart should be selected");
    }


    // Email is required whenever an event flag is set, whatever notificationsEnabled says;
    // StringUtils.isEmpty treats both null and "" as missing.
    if (isAnyNotificationEnabled && StringUtils.isEmpty(providedLdapGroup.getEmail())) {
      throw new InvalidRequestException("Please provide Emaild-Id as you have selected one of the notification type");
    }

    List<String> categories = providedLdapGroup.getCategories();
    // A null or empty list skips both validation and linking; otherwise the role must be Operator
    // or Approver and each name must already exist.
    if (categories!=null && categories.size() > 0) {
      validateCategories(categories, providedLdapGroup);
    }

    if (isAnyNotificationEnabled) { // if any of the setting is enabled, then notifications are forced enabled
      providedLdapGroup.setNotificationsEnabled(true);
    }

    // With isNew=true the id is left unset, so the facade receives a group without an id; the same
    // object is then passed to category linking after the save.
    com.soltevo.wfa.ldap.LdapGroup group = convertGroupToFacade(providedLdapGroup, true);
    usersFacade.saveLdapGroup(group);
    if (categories!=null && categories.size() > 0) {
      // Duplicate names in the request collapse in the HashSet before linking.
      categoryDao.addGroupToCategories(group, new HashSet<String>(categories));
    }
    // Replies 201 with no body.
    return Response.status(Response.Status.CREATED).build();
  }

  @DELETE
  @AddLinks
  @Path("/{group_id}/remove")
  @LinkResource(value = LdapGroup.class, rel = "remove_active_directory_group", pathParameters = "${id}")
  @ApiOperation(value = "Remove a active directory group",
          notes = "Only admin is allowed to do this operation", code = 201, hidden = true)
  @IgnoreApiStats
  public Response removeActiveDirectoryGroup(@ApiParam("Id of the active directory group to be removed")
                                                 @PathParam("group_id") int groupId) {
    // Existence is checked before the caller's role, so a non-admin asking for an unknown id gets
    // the invalid-request error rather than an authorization error.
    com.soltevo.wfa.ldap.LdapGroup ldapGroup = usersFacade.getLdapGroup(groupId);
    if (ldapGroup == null) {
      throw new InvalidRequestException("Active directory group does not exist.");
    }
    User currentUser = usersDao.getCurrentUser();
    if (currentUser.getUserRoleType() != UserRoleType.Admin) {
      throw new UnauthorizedRestCallException("Only admin users are allowed to remove the active directory group");
    }
    usersFacade.removeLdapGroup(groupId);
    // Replies 200 with no body once the facade has removed the group.
    return Response.status(Response.Status.OK).build();
  }

  @PUT
  @AddLinks
  @Path("/{group_id}")
  @LinkResource(value = LdapGroup.class, rel = "edit_active_directory_group", pathParameters = "${id}")
  @ApiOperation(value = "Update active directory group",
          notes = "Only admin is allowed to do this operation", code = 201, hidden = true)
  @IgnoreApiStats
  public Response editActiveDirectoryGroup(@ApiParam("Id of the active directory group to be removed")
                                               @PathParam("group_id") int groupId,
                                           @ApiParam("Ldap user data.")
                                               LdapGroup providedLdapGroup) {
    // As in removal, a missing id is reported before the role check.
    com.soltevo.wfa.ldap.LdapGroup ldapGroup = usersFacade.getLdapGroup(groupId);
    if (ldapGroup == null) {
      throw new InvalidRequestException("Active directory group does not exist.");
    }

    User currentUser = usersDao.getCurrentUser();
    if (currentUser.getUserRoleType() != UserRoleType.Admin) {
      throw new UnauthorizedRestCallException("Only admin users are allowed to add new Active directory group");
    }

    // The stored name must match the request exactly, so only the role, email, notification flags
    // and categories can differ from what is stored.
    if (!providedLdapGroup.getName().equals(ldapGroup.getName())) {
      throw new InvalidRequestException("Can't change active directory name.");
    }
    if (providedLdapGroup.getRoleType() == null) {
      throw new InvalidRequestException("RoleType is mandatory.");
    }

    boolean isAnyNotificationEnabled = providedLdapGroup.isNotifyExecutionEnd() || providedLdapGroup.isNotifyExecutionFailed() ||
            providedLdapGroup.isNotifyExecutionPaused() || providedLdapGroup.isNotifyExecutionPlanning() || providedLdapGroup.isNotifyExecutionStart();
    if (providedLdapGroup.isNotificationsEnabled() && !isAnyNotificationEnabled) {
      throw new InvalidRequestException("if Notification is selected then one of the notification type from NotifyExecutionEnd, NotifyExecutionFailed, NotifyExecutionPaused, "
              + "NotifyExecutionPlanning, NotifyExecutionStart should be selected");
    }

    if (isAnyNotificationEnabled && StringUtils.isEmpty(providedLdapGroup.getEmail())) {
      throw new InvalidRequestException("Please provide Emaild-Id as you have selected one of the notification type");
    }

    List<String> categories = providedLdapGroup.getCategories();
    if (categories!=null && categories.size() > 0) {
      validateCategories(categories, providedLdapGroup);
    }

    if (isAnyNotificationEnabled) { // if any of the setting is enabled, then notifications are forced enabled
      providedLdapGroup.setNotificationsEnabled(true);
    }

    // The path id replaces any id in the body, and isNew=false copies it into the entity so the
    // save targets the existing record's id.
    providedLdapGroup.setId(groupId);
    com.soltevo.wfa.ldap.LdapGroup group = convertGroupToFacade(providedLdapGroup, false);
    usersFacade.saveLdapGroup(group);
    // Listed categories are added for the group; a null or empty list leaves its category links
    // untouched here.
    if (categories!=null && categories.size() > 0) {
      categoryDao.addGroupToCategories(group, new HashSet<String>(categories));
    }
    // Edit replies 201 as well, matching the add endpoint.
    return Response.status(Response.Status.CREATED).build();
  }

  @GET
  @Path("/operator_approver")
  @ApiOperation(value = "Get the list of operator and approver ldap group",
          hidden = true)
  @IgnoreApiStats
  public List<LdapGroup> getAllOperatorAndApproverGroup() {
    // Each operator/approver group goes through convertGroupFromFacade, which costs one category
    // lookup per group.
    List<LdapGroup> ldapGroups = groupsDao.getAllOperatorAndApproverGroups().stream()
            .map(ldapGroup -> convertGroupFromFacade(ldapGroup))
            .collect(Collectors.toList());
    return ldapGroups;
  }

  private void validateCategories(List<String> categories, LdapGroup providedLdapGroup) {
    // Returns without any check for null or empty input, so callers may pass either.
    if (categories == null || categories.isEmpty()) {
      return;
    }
    // Only groups whose role is Operator or Approver may be tied to categories. For example, an
    // Admin group with categories ['X'] fails here before any name lookup.
    if (providedLdapGroup.getRoleType() != UserRoleType.Operator && providedLdapGroup.getRoleType() != UserRoleType.Approver) {
      throw new InvalidInputException("Category is specified. Only Operator or Approver role can be added to a category.");
    }

    // All names are loaded once per call, and each requested name must be an exact member of this
    // set. For example, ['A','B'] against the stored names {'A'} fails on 'B'.
    Set<String> categoriesFromDB = categoryDao.getAllCategoryNames();
    for (String category : categories) {
      if (!categoriesFromDB.contains(category)) {
        throw new InvalidInputException("Specified category '" + category + "' is not found.");
      }
    }
  }
  // Builds the REST model field by field from the entity; categories are not read from the entity
  // but fetched by the group's id.
  private LdapGroup convertGroupFromFacade(com.soltevo.wfa.ldap.LdapGroup groupFromDao) {
    LdapGroup group = new LdapGroup();
    group.setId(groupFromDao.getId());
    group.setName(groupFromDao.getName());
    group.setRoleType(groupFromDao.getUserRoleType());
    group.setCategories(categoryDao.getCategoryNamesByGroupId(groupFromDao.getId()));
    group.setEmail(groupFromDao.getEmail());
    group.setNotificationsEnabled(groupFromDao.isNotificationsEnabled());
    group.setNotifyExecutionEnd(groupFromDao.isNotifyExecutionEnd());
    group.setNotifyExecutionFailed(groupFromDao.isNotifyExecutionFailed());
    group.setNotifyExecutionPaused(groupFromDao.isNotifyExecutionPaused());
    group.setNotifyExecutionPlanning(groupFromDao.isNotifyExecutionPlanning());
    group.setNotifyExecutionStart(groupFromDao.isNotifyExecutionStart());
    return group;
  }

  // The id is copied only for edits. A new group reaches saveLdapGroup with no id set. Categories
  // from the request are not copied into the returned object; the callers add the saved group to them.
  private com.soltevo.wfa.ldap.LdapGroup convertGroupToFacade(LdapGroup groupFromUI, boolean isNew) {
    com.soltevo.wfa.ldap.LdapGroup group = new com.soltevo.wfa.ldap.LdapGroup();
    if (!isNew) {
      group.setId(groupFromUI.getId());
    }
    group.setName(groupFromUI.getName());
    group.setUserRoleType(groupFromUI.getRoleType());
    group.setEmail(groupFromUI.getEmail());
    group.setNotificationsEnabled(groupFromUI.isNotificationsEnabled());
    group.setNotifyExecutionEnd(groupFromUI.isNotifyExecutionEnd());
    group.setNotifyExecutionFailed(groupFromUI.isNotifyExecutionFailed());
    group.setNotifyExecutionPaused(groupFromUI.isNotifyExecutionPaused());
    group.setNotifyExecutionPlanning(groupFromUI.isNotifyExecutionPlanning());
    group.setNotifyExecutionStart(groupFromUI.isNotifyExecutionStart());
    return group;
  }
}
