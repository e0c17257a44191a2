/*
 * Logs Flex clients in and out through the servlet request of the current GraniteDS call. During
 * service calls, it turns EJB access refusals into GraniteDS security errors. Login decodes the
 * credentials and replaces any caller who is already authenticated, and only after that records
 * the login with endLogin. Logout ends the container login before it drops the session.
 */
package com.soltevo.wfa.ui.graniteds.security;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.ejb.EJBAccessException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.granite.context.GraniteContext;
import org.granite.messaging.service.security.AbstractSecurityContext;
import org.granite.messaging.service.security.AbstractSecurityService;
import org.granite.messaging.service.security.SecurityServiceException;
import org.granite.messaging.webapp.HttpGraniteContext;

/**
 * GraniteDS security service over the container login of the web module (Servlet 3 login/logout, security
 * domain of jboss-web.xml): the Flex login authenticates the HTTP session, and the facades' EJB calls carry
 * that user. GraniteDS 2.3.2's own services reach into Tomcat, GlassFish, Jetty or WebLogic internals.
 */
public class ServletSecurityService extends AbstractSecurityService {

    /**
     * Takes no parameters; whatever is passed is ignored.
     */
    @Override
    public void configure(Map<String, String> params) {
    }

    @Override
    public void login(Object credentials, String charset) throws SecurityServiceException {
        // Element 0 is the username and element 1 the password.
        String[] user = decodeBase64Credentials(credentials, charset);
        HttpServletRequest request = getRequest();
        try {
            // HttpServletRequest.login throws if a caller is already authenticated, so a new login
            // on the same request first logs out the old user.
            if (request.getUserPrincipal() != null) {
                request.logout();
            }
            request.login(user[0], user[1]);
        } catch (ServletException e) {
            // Any refusal by the container is reported as wrong credentials, and endLogin is not
            // reached.
            throw SecurityServiceException.newInvalidCredentialsException("Wrong username or password");
        }
        endLogin(credentials, charset);
    }

    @Override
    public Object authorize(AbstractSecurityContext context) throws Exception {
        startAuthorization(context);
        try {
            return endAuthorization(context);
        } catch (InvocationTargetException e) {
            // Walks the cause chain, starting at the wrapper itself, looking for an EJB refusal:
            // with no principal the client is told it is not logged in, otherwise that access is
            // denied.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof EJBAccessException) {
                    throw getRequest().getUserPrincipal() == null
                        ? SecurityServiceException.newNotLoggedInException(t.getMessage())
                        : SecurityServiceException.newAccessDeniedException(t.getMessage());
                }
            }
            // Any other failure is rethrown as the original exception.
            throw e;
        }
    }

    @Override
    public void logout() throws SecurityServiceException {
        HttpServletRequest request = getRequest();
        try {
            request.logout();
        } catch (ServletException e) {
            throw SecurityServiceException.newAuthenticationFailedException(e.getMessage());
        }
        endLogout();
        // false returns null rather than creating a session only to invalidate it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    private static HttpServletRequest getRequest() {
        // The cast fails with ClassCastException when the current GraniteDS context is not an HTTP
        // one.
        return ((HttpGraniteContext) GraniteContext.getCurrentInstance()).getRequest();
    }
}
