/*
 * Lets an admin test an LDAP configuration by looking up one user with it. A wrapper is built from
 * the given configuration settings, the user is looked up, and the name, DN and groups are
 * formatted into a text report. LDAP failures are not thrown; their message is returned as the
 * result text instead.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.ldap.LdapConfigurationDto;
import com.soltevo.wfa.ldap.LdapException;
import com.soltevo.wfa.ldap.LdapUser;
import com.soltevo.wfa.ldap.LdapWrapper;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

@Stateless
@RolesAllowed("admin")
@Interceptors(ExceptionLoggingInterceptor.class)
public class AuthenticationFacadeImpl implements ServerAuthenticationFacade {

	@Override
	public String testAuthentication(LdapConfigurationDto ldapConfiguration,
	                                 String userName,
	                                 String password) {
		LdapWrapper ldap = new LdapWrapper(ldapConfiguration.getUsernameAttribute(),
		                                   ldapConfiguration.getGroupMembershipAttribute(),
		                                   ldapConfiguration.getDistinguishedNameAttribute(),
		                                   ldapConfiguration.getMailAttribute(),
		                                   ldapConfiguration.getSearchTimeOutSeconds(),
		                                   ldapConfiguration.getLdapServers());
		try {
			// The third argument is true only when a password was supplied.
			LdapUser ldapUser = ldap.findUserInLdap(userName, password, (password != null));

			final StringBuilder sb = new StringBuilder();
			sb.append("Authentication successful! \n");
			sb.append("Username: ");
			sb.append(ldapUser.getName());
			sb.append("\n");
			sb.append("DN name:");
			sb.append(ldapUser.getBaseDN());
			sb.append("\n");
			sb.append("Groups: [");
			boolean isFirstGroup = true;
			for (String group : ldapUser.getFullyQualifiedGroupNames()) {
				// Groups containing "CN=" plus the user's name are left out; for user "svc1",
				// "CN=svc1,OU=x" is skipped. The match is case-sensitive and also catches longer
				// names such as "svc10".
				if (group.contains("CN=" + ldapUser.getName()))
					continue;

				// Inserts ", " before every kept group except the first, so skipped groups leave
				// no stray separators.
				if (isFirstGroup)
					isFirstGroup = false;
				else
					sb.append(", ");
				sb.append(group);
			}
			sb.append("]");

			return sb.toString();
		} catch (LdapException ex) {
			// An error is returned as a normal string, so callers can tell failure from success
			// only by the text.
			return ex.getMessage();
		}
	}
}
