package com.soltevo.wfa.ws;

import com.soltevo.wfa.model.User;

import javax.ejb.Local;

@Local
public interface UserService
{
	/**
	 * The implementation limits this to admins, by role annotation and by an explicit check.
	 */
	public User[] getAllUsers();

	/**
	 * Updates the current user's password, with the new changed password that was passed in <code>newPassword</code>,
	 * upon the condition that oldPassword is equal to the current user's actual password.
	 *
	 * @param oldPassword
	 * @param newPassword
	 */
	public void changePassword(String oldPassword, String newPassword);
}
