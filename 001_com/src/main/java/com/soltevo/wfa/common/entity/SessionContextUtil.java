/*
 * Null-tolerant wrappers around SessionContext; a null context yields false or null instead of an
 * exception.
 */
package com.soltevo.wfa.common.entity;

import java.security.Principal;

import javax.ejb.SessionContext;

public class SessionContextUtil {

    public static boolean isCallerInRole(SessionContext sessionContext, String roleName) {
        try {
            // Catching NullPointerException also hides one thrown from inside the container call,
            // giving false in that case too.
            return sessionContext.isCallerInRole(roleName);
        } catch (NullPointerException ignore) {
            return false;
        }
    }

    public static Principal getCallerPrincipal(SessionContext sessionContext) {
        try {
            // BaseEntityDaoImpl relies on the null result to store a null updatedBy.
            return sessionContext.getCallerPrincipal();
        } catch (NullPointerException ignore) {
            return null;
        }
    }
}
