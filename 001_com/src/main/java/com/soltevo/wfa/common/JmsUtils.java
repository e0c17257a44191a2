package com.soltevo.wfa.common;

import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Helper class for JMS.
 * 
 * 
 */
public class JmsUtils {
    
    /**
     * Get a destination reference from JNDI
     * 
     * @param jndiName JNDI name
     * @return destination reference to the JNDI name
     */
    public static Destination getDestination(String jndiName) {
        Context context = null;
        try {
            context = new InitialContext();
            // A bound object that is not a Destination throws ClassCastException, which the catch
            // below does not convert.
            return (Destination) context.lookup(jndiName);
        } catch (NamingException e) {
            // The NamingException becomes an AssertionError, an Error, so catch (Exception)
            // handlers will not catch it. initCause keeps the original cause.
            AssertionError error = new AssertionError("Failed to get destination reference to " + jndiName);
            error.initCause(e);
            throw error;
        } finally {
            if (context != null) {
                try {
                    // The context is closed in finally, after the reference is obtained. A failure
                    // to close is only logged.
                    context.close();
                } catch (NamingException e) {
                    Logger.getLogger(JmsUtils.class).warn("Failed closing context", e);
                }
            }
        }
    }
    
}
