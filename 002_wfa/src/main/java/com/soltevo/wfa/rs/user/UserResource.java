/*
 * Serves the /users REST endpoints for listing, reading, adding, editing and removing users, for
 * changing passwords, and for checking credentials and ending sessions. Most endpoints first fetch
 * the caller from usersDao.getCurrentUser() and branch on whether that user has the Admin role.
 * Stored user entities are turned into the REST User model by convertUserFromFacade, which splits
 * "domain\name" names and adds group and category data. Writes go through usersFacade.saveUser, or
 * through usersDao.saveUser in the PUT password path, and category membership is then added
 * through categoryDao.
 */
package com.soltevo.wfa.rs.user;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.rs.Credential;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.UnauthorizedRestCallException;
import com.soltevo.wfa.rs.user.model.PasswordChange;
import com.soltevo.wfa.rs.user.model.User;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.ServerUsersFacade;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

@Api(value="UserManagementResource", tags={"System:User Management"}, description="Operations about WFA users and Ldap groups")
@Path("/users")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class UserResource {

	// Source of the current user, user lookups by name, password policy and old-password checks,
	// and removal.
	@EJB
	private UsersDao usersDao;

	// Supplies the set of known category names for validation, the category names of each returned
	// user, and category membership for added or edited users.
	@EJB
	private CategoryDao categoryDao;

	// Persists added and edited users; the overload that also takes the old password is used only
	// when an edit counts as an account setting.
	@EJB
	private ServerUsersFacade usersFacade;

	// Written to only by validate_credentials, to record login success and failure.
	private static final Logger logger = Logger.getLogger(UserResource.class);

	// Hands this instance to SessionUtil.injectDependencies when it is built, so that work is done
	// before any endpoint method runs.
	public UserResource() {
		SessionUtil.injectDependencies(this);
	}

	
	@GET
	@AddLinks
	@LinkResource(rel = "list", value = User.class)
	@ApiOperation(
			value = "Gets the list of users which the current user is allowed to access",
			notes = "Admin can see all the users, all other allowed users can see only themselves",
			response=User.class)
	public List<User> getAllUsers() {
		// An admin gets every user from usersDao.getAll(); anyone else gets a one-element list
		// holding only themselves, e.g. caller "bob" gets [bob].
		List<com.soltevo.wfa.users.User> usersFromDao;
		com.soltevo.wfa.users.User currentUser = usersDao.getCurrentUser();
		if (currentUser.getUserRoleType() == UserRoleType.Admin) {
			usersFromDao = usersDao.getAll();
		} else {
			// Return only the current user
			usersFromDao = Arrays.asList(currentUser);
		}
		List <User>users = new ArrayList<User>(usersFromDao.size());
		// Each conversion makes two more DAO calls (group name and categories), so the cost of
		// this list grows with the number of users.
		for (com.soltevo.wfa.users.User user : usersFromDao) {
			users.add(convertUserFromFacade(user));
		}

		return users;
	}
	/**
	 * Used for REST API only to return the proper "self" link.
	 * @param userName user name
	 * @return user
	 */
	@AddLinks
	@LinkResource(value = User.class, constraint = "${domain == null}")
	@GET
	@Path("/{user_name}")
	@ApiOperation(
			value = "Returns the user representation of the specified user",
			response = User.class)
	public User getUser(
			@ApiParam("Name of the user")
			@PathParam("user_name") String userName) {
		// A name with no domain part matches the domain == null link constraint; access checking
		// and lookup happen in getUserFromFacade.
		return getUserFromFacade(userName);
	}
	

	/**
	 * Used for REST API only to return the proper "self" link.
	 * @param userName user name
	 * @param domain domain name
	 * @return user
	 */
	@AddLinks
	@LinkResource(value = User.class, pathParameters = { "${domain}", "${name}" }, constraint = "${domain ne null}")
	@GET
	@Path("/{domain_name}/{user_name}")
	@ApiOperation(
			value = "Returns the user representation of the specified user and domain",
			response = User.class)
	public User getUserForDomain(
			@ApiParam("Name of the user")
			@PathParam("user_name") String userName,
			@ApiParam("Domain name")
			@PathParam("domain_name") String domain) {
		// We will get username like test\test1
		String fullUserName = domain + "\\" + userName;
		// The joined name goes through the same access check, where a non-admin may only read a
		// name equal to their own, ignoring case.
		return getUserFromFacade(fullUserName);
	}

	@PUT
	@AddLinks
	@LinkResource(value = User.class, rel = "change_password", constraint = "${domain == null}")
	@Path("/{user_name}/password")
	@ApiOperation(
			value = "Changes the password of a user",
			notes="Returns the updated user.<br>Not applicable for LDAP users.",
			response = User.class)
	public User changePassword(@Context HttpServletRequest request, 
			@ApiParam("Name of the user") @PathParam("user_name") String userName, 
			@ApiParam("New password") PasswordChange passwordChange) {
		final com.soltevo.wfa.users.User currentUser = usersDao.getCurrentUser();
		// isAdmin is true only when an admin changes someone else's password; an admin changing
		// their own password gets false and must supply the old password like any other user.
		boolean isAdmin = (currentUser.getUserRoleType() == UserRoleType.Admin)
				&& !currentUser.getName().equals(userName);
		// Example: non-admin "bob" targeting "alice" is rejected here; admin "root" targeting
		// "alice" passes with isAdmin true.
		if (!userName.equals(currentUser.getName()) && !isAdmin) {
			throw new UnauthorizedRestCallException("Cannot change password of user '" + userName + "'");
		}
		return changePassword(passwordChange, isAdmin, userName);		
	}
	
	@POST
	@AddLinks
	@LinkResource(value = User.class, rel = "add_user", constraint = "${domain == null}")
	@ApiOperation(value = "Adds a new user", notes = "Only admin is allowed to do this operation", code = 201)
	public Response addUser(@ApiParam("User data.<br><br>"
			+ "Mandatory prameters are: name, password and roleType.<br>"
			+ "Categories can be specified for 'Operator' or 'Approver' role type, "
			+ "and this API will add the new user to all the specified categories.") User providedUser) {

		com.soltevo.wfa.users.User currentUser = usersDao.getCurrentUser();
		// The System-role check comes before the admin check, so even a non-admin caller gets
		// InvalidRequestException for a System role request.
		if (providedUser.getRoleType()!= null && providedUser.getRoleType().equals(UserRoleType.System)) {
			throw new InvalidRequestException("creating a user with system role is not allowed.");
		}
		if (currentUser.getUserRoleType() != UserRoleType.Admin) {
			throw new UnauthorizedRestCallException(
					"Only admin users are allowed to add new user");
		}

	
			com.soltevo.wfa.users.User user = new com.soltevo.wfa.users.User();

		if (providedUser.getPassword() == null) {
			throw new InvalidRequestException("Password is mandatory.");
		}
		if (providedUser.getName() == null) {
			throw new InvalidRequestException("Name is mandatory.");
		}
		if (providedUser.getRoleType() == null) {
			throw new InvalidRequestException("RoleType is mandatory.");
		}
		// True when at least one of the six notification type flags in the request is set.
		boolean isAnyNotificationEnabled = providedUser.isNotifyAcquisitionFailed()
				|| providedUser.isNotifyExecutionEnd() || providedUser.isNotifyExecutionFailed()
				|| providedUser.isNotifyExecutionPaused() || providedUser.isNotifyExecutionPlanning()
				|| providedUser.isNotifyExecutionStart();

		// Example: notificationsEnabled true with all six types false is rejected.
		if (providedUser.isNotificationsEnabled() && !isAnyNotificationEnabled)
			throw new InvalidRequestException(
					"if Notification is selected then one of the notification type from NotifyAcquisitionFailed,NotifyExecutionEnd, NotifyExecutionFailed, NotifyExecutionPaused, NotifyExecutionPlanning, NotifyExecutionStart should be selected");
		// An email is required once any notification type is on, unless the user is marked LDAP.
		if (!providedUser.isLdap() && (isAnyNotificationEnabled && (providedUser.getEmail() == null || providedUser.getEmail().isEmpty())))
			throw new InvalidRequestException(
					"Please provide Emaild-Id as you have selected one of the notification type");

		// The password policy is checked before any field is copied or any save is made.
		usersDao.validateUserPassword(providedUser.getPassword());

		user.setPassword(providedUser.getPassword());
		user.setName(providedUser.getName());
		user.setUserRoleType(providedUser.getRoleType());

		List<String> categories = providedUser.getCategories();
		// Categories are checked before saving, so an unknown category or a wrong role stops the
		// user from being created.
		validateCategories(categories, providedUser);

		user.setChecklistDisplayed(providedUser.isChecklistDisplayed());
		user.setTourVisited(providedUser.isTourVisited());
		user.setEmail(providedUser.getEmail());
		user.setLdap(providedUser.isLdap());
		// The request's notificationsEnabled flag is not copied: it becomes true whenever some
		// type is on, e.g. types on with the flag false still saves it as true.
		if(isAnyNotificationEnabled)
			user.setNotificationsEnabled(true);
		user.setNotifyAcquisitionFailed(providedUser.isNotifyAcquisitionFailed());
		user.setNotifyExecutionEnd(providedUser.isNotifyExecutionEnd());
		user.setNotifyExecutionFailed(providedUser.isNotifyExecutionFailed());
		user.setNotifyExecutionPaused(providedUser.isNotifyExecutionPaused());
		user.setNotifyExecutionPlanning(providedUser.isNotifyExecutionPlanning());
		user.setNotifyExecutionStart(providedUser.isNotifyExecutionStart());

		try {
			// With isAddingNewUser true, saveUser just calls usersFacade.saveUser; the save and
			// the category update are separate calls, and an exception from either is rethrown as
			// WfaException carrying only its message.
			saveUser(user, null, true, false, false, null);
			if (categories!=null && !categories.isEmpty()) {
				categoryDao.addUserToCategories(user, new HashSet<String>(categories));
			}
			return Response.status(Status.CREATED).build();
		} catch (Exception e) {
			throw new WfaException(e.getMessage());
		}
	}


	@AddLinks
	@LinkResource(User.class)
	@PUT
	@Path("/{user_name}")
	@ApiOperation(
			value="Edit an user",
			hidden=true)
	@IgnoreApiStats
	public Response editUser(@ApiParam("User data.") User providedUser, @ApiParam("Name of the user to be edit")
			@PathParam("user_name") String userName,
			@ApiParam("If wants to change password it should be true")
			@QueryParam("chang_password") boolean changePassword,
			@Context HttpServletRequest request) {

		// The stored record is looked up by the path name and must exist before any other check
		// runs.
		com.soltevo.wfa.users.User userByName = usersDao.getUserByName(userName);
		if (userByName == null)
			throw new InvalidRequestException("User does not exist.");
		
		// Stays null unless a password change passes every check below; it is passed into the new
		// entity either way.
		String newPassword = null;
		com.soltevo.wfa.users.User currentUser = usersDao.getCurrentUser();
		boolean isAccountSetting = false;

        // validate name was not changed
		if (!userByName.getName().equals(providedUser.getName())) {
			throw new InvalidRequestException("Can't change User Name");
		}
		// Applies to admins and non-admins alike.
		if (userByName.isLdap() && changePassword) {
			throw new InvalidRequestException("LDAP users are not allowed to change their passwords");
		}
		// A non-admin may edit only their own record and must resend their current role unchanged
		// (compared by toString), e.g. an Operator sending Approver is rejected.
		if (currentUser.getUserRoleType() != UserRoleType.Admin){
			if (!userByName.getName().equals(currentUser.getName())) {
				throw new UnauthorizedRestCallException("Cannot edit user '" + userName + "'");
			}
			if (providedUser.getRoleType() == null) {
				throw new InvalidRequestException("RoleType is mandatory.");
			}
			if (!userByName.getUserRoleType().toString().equals(providedUser.getRoleType().toString())) {
				throw new InvalidRequestException("Only admin is allowed to Change the role.");
			}
			else if (changePassword) {
				// For a non-admin, a password change needs both the new and the old password, and
				// the old one must match the stored one.
				if (providedUser.getPassword() == null || providedUser.getPassword().isEmpty() ||
						providedUser.getOldPassword() == null || providedUser.getOldPassword().isEmpty())
					throw new InvalidRequestException("Unable to change password because old password/New Password is not provided.");
				
				if (!usersDao.validatePassword(userByName.getId(), providedUser.getOldPassword()))
					throw new InvalidRequestException(
								"Unable to change password because the given old password does not match the current password.");
				
				usersDao.validateUserPassword(providedUser.getPassword());
				newPassword = providedUser.getPassword();
			}
			// Every non-admin edit counts as an account setting, but saveUser reads this flag only
			// when changePassword is true.
			isAccountSetting = true;
		}else { // admin user

			// An admin must give a new password; the old password is optional, and when given it
			// must match and makes the change count as an account setting.
			if(changePassword){
				if(providedUser.getPassword() == null || providedUser.getPassword().isEmpty() )
					throw new InvalidRequestException("New Password is required");
				
				usersDao.validateUserPassword(providedUser.getPassword());
				newPassword = providedUser.getPassword();
				
				if (StringUtils.isNotBlank(providedUser.getOldPassword())) {
					if (!usersDao.validatePassword(userByName.getId(), providedUser.getOldPassword()))
						throw new InvalidRequestException(
									"Unable to change password because the given old password does not match the current password.");
					isAccountSetting = true;// from user side
				}
			}
			if (providedUser.getRoleType() == null) {
				throw new InvalidRequestException("RoleType is mandatory.");
			}
			// can't change self role
			if (currentUser.getId() == userByName.getId() && !userByName.getUserRoleType().toString().equals(providedUser.getRoleType().toString()))
				throw new InvalidRequestException("Unable to change self role");
		}
		
		// The same notification and email rules as in addUser.
		boolean isAnyNotificationEnabled = providedUser.isNotifyAcquisitionFailed()
				|| providedUser.isNotifyExecutionEnd() || providedUser.isNotifyExecutionFailed()
				|| providedUser.isNotifyExecutionPaused() || providedUser.isNotifyExecutionPlanning()
				|| providedUser.isNotifyExecutionStart();

		if (providedUser.isNotificationsEnabled() && !isAnyNotificationEnabled)
			throw new InvalidRequestException(
					"if Notification is selected then one of the notification type from NotifyAcquisitionFailed,NotifyExecutionEnd, NotifyExecutionFailed, NotifyExecutionPaused, NotifyExecutionPlanning, NotifyExecutionStart should be selected");
		if (!providedUser.isLdap() && (isAnyNotificationEnabled && (providedUser.getEmail() == null || providedUser.getEmail().isEmpty())))
			throw new InvalidRequestException(
					"Please provide Emaild-Id as you have selected one of the notification type");

		List<String> categories = providedUser.getCategories();
		validateCategories(categories, providedUser);

		
		// The saved entity is built only from the request and the fields set below; the id from
		// the stored record ties it to that record.
		com.soltevo.wfa.users.User user = new com.soltevo.wfa.users.User (providedUser.getName(),
				newPassword, providedUser.getEmail(), providedUser.getRoleType());

		user.setId(userByName.getId());
		user.setChecklistDisplayed(providedUser.isChecklistDisplayed());
		user.setTourVisited(providedUser.isTourVisited());
		user.setLdap(providedUser.isLdap());
		if(isAnyNotificationEnabled)
			user.setNotificationsEnabled(true);
		user.setNotifyAcquisitionFailed(providedUser.isNotifyAcquisitionFailed());
		user.setNotifyExecutionEnd(providedUser.isNotifyExecutionEnd());
		user.setNotifyExecutionFailed(providedUser.isNotifyExecutionFailed());
		user.setNotifyExecutionPaused(providedUser.isNotifyExecutionPaused());
		user.setNotifyExecutionPlanning(providedUser.isNotifyExecutionPlanning());
		user.setNotifyExecutionStart(providedUser.isNotifyExecutionStart());

		try {
			// saveUser may end the caller's session on a password change; categories are then
			// added only when the list is non-empty.
			saveUser(user, providedUser.getOldPassword(), false, changePassword, isAccountSetting, request);
			if (categories!=null && !categories.isEmpty()) {
				categoryDao.addUserToCategories(user, new HashSet<String>(categories));
			}
			return Response.status(Status.OK).build();
		} catch (Exception e) {
			throw new WfaException(e.getMessage());
		}
	}
	// Adding a user, or editing without a password change, goes straight to usersFacade.saveUser.
	// A password change is checked against the policy again, then saved with the old password
	// (account setting) or without it (admin reset). The session is ended in the first case, and
	// in the second only when the edited user is the caller, e.g. admin "root" resetting "bob"
	// keeps root's session.
	private void saveUser(com.soltevo.wfa.users.User user, String oldPassword, boolean isAddingNewUser, 
			boolean isChangedPassword, boolean isSettingAccount, HttpServletRequest request){
		if(!isAddingNewUser){
			if (isChangedPassword){
				boolean isLogoutRequired = true;
				usersDao.validateUserPassword(user.getPassword());
				if (isSettingAccount){
					usersFacade.saveUser(user, oldPassword);
				}else{
					com.soltevo.wfa.users.User currentUser = usersDao.getCurrentUser(); 
					usersFacade.saveUser(user);
					if(!user.getName().equals(currentUser.getName()))
						isLogoutRequired = false;
				}
				if (isLogoutRequired)
					logout(request);
			}else{
				usersFacade.saveUser(user);
			}
		}else
			usersFacade.saveUser(user);
	}
	// A null or empty list is accepted for any role; otherwise the role must be Operator or
	// Approver and each name must be in getAllCategoryNames, e.g. ["db","net"] with "net" unknown
	// throws for 'net'.
	private void validateCategories(List<String> categories, User providedUser) {
		if (categories!=null && !categories.isEmpty()) {
			if (providedUser.getRoleType()!=UserRoleType.Operator && providedUser.getRoleType()!=UserRoleType.Approver) {
				throw new InvalidInputException("Category is specified. Only user's with Operator or Approver role can be added to a category.");
			}
			final Set<String> categoriesFromDB=categoryDao.getAllCategoryNames();
			for (String category:categories) {
				if (!categoriesFromDB.contains(category)) {
					throw new InvalidInputException("Specified category '"+category+"' is not found.");
				}
			}
		}
	}

	@AddLinks
	@LinkResource(User.class)
	@DELETE
	@Path("/{user_name}/remove")
	@ApiOperation(value="Removes an user", notes="Only admin is allowed to do this operation")
	public Response removeUser(@ApiParam("Name of the user to be removed")
			@PathParam("user_name") String userName) {
		// check if the user really exists
		com.soltevo.wfa.users.User userByName = usersDao.getUserByName(userName);

		// Checks run in this order: existence, self-removal, then the admin role, so a name that
		// does not exist is reported before the caller's role is checked.
		if (userByName == null) {
			throw new InvalidRequestException("User " + userName
					+ " does not exist.");
		}
		com.soltevo.wfa.users.User currentUser = usersDao.getCurrentUser();
		
		if (userName.equals(currentUser.getName())) {
			throw new InvalidRequestException("User " + userName
					+ " cannot remove itself.");
		}
		// Only Admin can do user management (remove)
		if (currentUser.getUserRoleType() != UserRoleType.Admin) {
			throw new UnauthorizedRestCallException(
					"Only admin users are allowed to remove the user");
		}

		// Removal is by id taken from the stored record, not by the path name.
		usersDao.removeUser(userByName.getId());
		return Response.status(Status.OK).build();
	}

	@POST
	@Path("/validate_credentials")
	@ApiOperation(
			value="Validates a users credentials",
			hidden=true)
	@IgnoreApiStats
	public Response validate_credentials(@Context HttpServletRequest request, 
			@ApiParam("Credentials for login")Credential credential) throws LoginException {

		try {
			// Any existing session is invalidated before the login attempt; getSession(false)
			// never creates one.
			if (request.getSession(false) != null) {
				request.getSession(false).invalidate(); 
			}
			// The "wfa-login" JAAS configuration asks for callbacks, and this handler fills the
			// first NameCallback and PasswordCallback; if one is not requested, Optional.get()
			// throws NoSuchElementException, and a null password throws on toCharArray().
			new LoginContext("wfa-login",callbacks -> {
				((NameCallback)Arrays.stream(callbacks).filter(c->c instanceof NameCallback).findFirst().map(c->(NameCallback)c).get())
				.setName(credential.getUsername());
				((PasswordCallback)Arrays.stream(callbacks).filter(c->c instanceof PasswordCallback).findFirst().map(c->(PasswordCallback)c).get())
				.setPassword(credential.getPassword().toCharArray());
			}).login();
			logger.info("User : "+credential.getUsername()+" login successful.");
		} catch (LoginException e) {
			logger.error(e);
			logger.info("User : "+credential.getUsername()+" login failed.");
			// The failure is logged and rethrown as a new LoginException with the same message, so
			// the caller sees the original text.
			throw new LoginException(e.getMessage());
		}
		return Response.status(Status.OK).build();
	}

	@POST
	@Path("/login")
	@ApiOperation(
			value="Logs in an user",
			hidden=true)
	@IgnoreApiStats
	public Response login(@Context HttpServletRequest request) {
		// Does no work of its own and always answers 200.
		return Response.status(Status.OK).build();
	}

	@POST
	@Path("/logout")
	@ApiOperation(
			value="Logs out an user",
			hidden=true)
	@IgnoreApiStats
	public Response logout(@Context HttpServletRequest request) {
		try {
			// getSession(false) returns null rather than creating a session, so a caller with no
			// session just gets 200.
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.invalidate();
			}
		}catch (NullPointerException e) {
			// ignore
		}

		return Response.status(Status.OK).build();
	}

	@GET
	@Path("/who_am_i")
	@ApiOperation(
			value="Get the details of current user",
			hidden=true)
	@IgnoreApiStats
	public User whoAmI(@Context HttpServletRequest request) {
		// Uses the name the servlet container reports for the request; a null or blank name means
		// no login.
		String userName = request.getRemoteUser();
		if (StringUtils.isBlank(userName)) {
			throw new InvalidRequestException("No user is logged in.");
		}
		// The access check passes for the caller's own name, since names are compared ignoring
		// case.
		return getUserFromFacade(userName);
	}

	/**
	 * Returns the list of operator and approver users.
	 * @return operator and approver users
	 */
	@GET
	@Path("/operator_approver")
	@ApiOperation(
			value="Get the list of operator and approver user",
			hidden=true)
	@IgnoreApiStats
	public List<User> getAllOperatorAndApproverUsers() {

		// Unlike getAllUsers, this method does no role check of its own before converting each
		// user.
		List<User> users = usersDao.getAllOperatorAndApproverUsers().stream()
				.map((user)->convertUserFromFacade(user))
				.collect(Collectors.toList());
		return users;
	}

	private User getUserFromFacade(String userName) {
		// The access check runs before the lookup, so a non-admin asking for another name is
		// refused whether or not it exists; e.g. "Bob" and "bob" count as the same user.
		com.soltevo.wfa.users.User currentUser = usersDao.getCurrentUser();
		if (currentUser.getUserRoleType() != UserRoleType.Admin
				&& !currentUser.getName().equalsIgnoreCase(userName)) {
			throw new UnauthorizedRestCallException("Current user ('"+currentUser.getName()+"') cannot access user '"+userName+"'");
		}
		com.soltevo.wfa.users.User userByName = usersDao.getUserByName(userName);
		// A missing user is reported with InvalidUUIDException.
		if (userByName  == null)
			throw new InvalidUUIDException("User '" + userName + "' wasn't found");
		
		return convertUserFromFacade(userByName);
	}

	private User convertUserFromFacade(com.soltevo.wfa.users.User userFromDao) {
		User user = new User();
		String name = userFromDao.getName();
		// Splits at the first backslash only, e.g. "corp\jdoe" gives domain "corp" and name
		// "jdoe", "a\b\c" gives domain "a" and name "b\c", and a plain name leaves domain null,
		// which the link constraints test.
		if (name.contains("\\")) {
			String [] tokens = name.split("\\\\", 2);
			user.setDomain(tokens[0]);
			user.setName(tokens[1]);
		} else {
			user.setName(name);
			user.setDomain(null);
		}
		user.setRoleType(userFromDao.getUserRoleType());
		user.setLdap(userFromDao.isLdap());
		// The group name and category names each need their own DAO call for every converted user.
		user.setGroupName(usersDao.getGroupNameForUser(userFromDao));
		user.setCategories(categoryDao.getCategoryNamesByUserId(userFromDao.getId()));
		// We don't return the password
		user.setPassword(null);
		user.setId(userFromDao.getId());
		user.setEmail(userFromDao.getEmail());
		user.setChecklistDisplayed(userFromDao.isChecklistDisplayed());
		user.setTourVisited(userFromDao.isTourVisited());
		user.setIntroDisplayed(userFromDao.isIntroDisplayed());
		user.setNotificationsEnabled(userFromDao.isNotificationsEnabled());
		user.setNotifyAcquisitionFailed(userFromDao.isNotifyAcquisitionFailed());
		user.setNotifyExecutionEnd(userFromDao.isNotifyExecutionEnd());		
		user.setNotifyExecutionFailed(userFromDao.isNotifyExecutionFailed());
		user.setNotifyExecutionPaused(userFromDao.isNotifyExecutionPaused());
		user.setNotifyExecutionPlanning(userFromDao.isNotifyExecutionPlanning());
		user.setNotifyExecutionStart(userFromDao.isNotifyExecutionStart());		
		return user;
	}

	// The order of checks is: body present, old password present unless isAdmin, new password
	// present, user exists, not LDAP, old password matches unless isAdmin, then the policy check.
	// The entity is saved through usersDao.saveUser directly, with no session change, and returned
	// in converted form.
	private com.soltevo.wfa.rs.user.model.User changePassword(PasswordChange passwordChange, boolean isAdmin, String userName) {
		if (passwordChange == null) {
			throw new InvalidRequestException("Request body cannot be null");
		}
		String oldPassword = passwordChange.getOldPassword();
		// Allow empty old password if it's an admin
		if (!isAdmin && (oldPassword == null || oldPassword.isEmpty())) {
			throw new InvalidRequestException("Unable to change password because the given old password is empty");
		}
		String newPassword = passwordChange.getNewPassword();
		if (newPassword == null || newPassword.isEmpty()) {
			throw new InvalidRequestException("Unable to change password because the given new password is empty");
		}
		final com.soltevo.wfa.users.User user = usersDao.getUserByName(userName);
		if (user == null) {
			throw new InvalidUUIDException("User '" + userName + "' wasn't found");
		}
		if (user.isLdap()){
			throw new InvalidRequestException("LDAP users are not allowed to change their passwords");
		}
		// Example: user "bob" sending a wrong old password is rejected here, while an admin
		// resetting bob skips this check.
		if (!isAdmin && !usersDao.validatePassword(user.getId(), oldPassword)){
			throw new InvalidRequestException(
					"Unable to change password because the given old password does not match the current password");
		}
	
		usersDao.validateUserPassword(newPassword);
	
		user.setPassword(newPassword);
		usersDao.saveUser(user);
		return convertUserFromFacade(user);
	}

}
