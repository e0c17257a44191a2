/*
 * Admin-only contract for checking a username and password against a supplied LDAP configuration,
 * returning a String. It is annotated to route exceptions through ExceptionLoggingInterceptor.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.ldap.LdapConfigurationDto;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

@Stateless
@RolesAllowed("admin")
@Interceptors(ExceptionLoggingInterceptor.class)
public interface ServerAuthenticationFacade {

    String testAuthentication(LdapConfigurationDto ldapConfigurationDto, String username, String password);
}
