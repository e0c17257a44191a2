package com.soltevo.wfa.ws;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.model.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

import org.apache.log4j.Logger;

@Stateless
@Interceptors({ExceptionLoggingInterceptor.class, MandatoryParamsInterceptor.class})
public class UserServiceImpl implements UserService
{
	public static final Logger logger = Logger.getLogger(UserServiceImpl.class);

	@EJB
	private CategoryDao categoryDao;

	@EJB
	private UsersDao usersDao;

	/**
	 * Returns all the users available in the system
	 */
	@Override
	@RolesAllowed("admin")
	public User[] getAllUsers() {
		// Make sure that the current user is allowed to retrieve all users
		com.soltevo.wfa.users.User currentUser = this.usersDao.getCurrentUser();
		// Checked again on top of @RolesAllowed; a non-admin caller gets a WfaException instead of
		// a result.
		if (currentUser.getUserRoleType() != UserRoleType.Admin)
			throw new WfaException("User '" + currentUser.getName() + "' is not allowed to retrieve all users");

		// Return all the users
		Collection<com.soltevo.wfa.users.User> users = this.usersDao.getAll();
		List<User> usersArray = new ArrayList<User>();
		for (com.soltevo.wfa.users.User user : users) {
			// Create a new User and copy the attributes from the given entity bean
			List<String> categories = categoryDao.getCategoryNamesByUserId(user.getId());
			// Builds a new model User per entity, with one category lookup per user and that
			// user's category names as an array.
			User u = new User(user.getName(), user.getUserRoleType(), categories.toArray(new String[categories.size()]), user.isLdap());
			usersArray.add(u);
		}

		// An empty user collection yields an empty array, not null.
		return usersArray.toArray(new User[usersArray.size()]);
	}

	/**
	 * Changes the current user's password, with the new changed password that was passed in <code>newPassword</code>.
	 *
	 * @param oldPassword the old password of the current user.
	 * @param newPassword the new password of the current user.
	 */
	@Override
	public void changePassword(String oldPassword, String newPassword) {
		// Check that the passed input is valid
		if (oldPassword == null || oldPassword.isEmpty())
			throw new WfaException("Unable to change password because the given old password is empty");
		// The interceptor only reacts to null on @MandatoryParam parameters, so empty strings must
		// be rejected here.
		if (newPassword == null || newPassword.isEmpty())
			throw new WfaException("Unable to change password because the given new password is empty");

		// Fetch the current user
		com.soltevo.wfa.users.User user = this.usersDao.getCurrentUser();
		// LDAP users are refused before any password comparison.
		if (user.isLdap()) {
			// LDAP users aren't allowed to change their passwords in WFA
			throw new WfaException("LDAP users are not allowed to change their passwords");
		} else {
			// Validate that the old password matches
			if (this.usersDao.validatePassword(user.getId(), oldPassword)) {
				// The old password matches, now lets validate that the new password adheres to the internal password policy
				this.usersDao.validateUserPassword(newPassword);
				// The new password is set and saved only after the old one matched and the policy
				// check returned normally.
				user.setPassword(newPassword);
				this.usersDao.saveUser(user);
			} else {
				throw new WfaException("Unable to change password because the given old password does not match the current password");
			}
		}
	}
}
