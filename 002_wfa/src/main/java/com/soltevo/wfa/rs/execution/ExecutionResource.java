/*
 * Holds the logic shared by the execution REST resources: a loopback-address gate, plus helpers
 * that fetch host credentials, remote system type logins, global configuration values and
 * decrypted password inputs for an execution instance named by UUID. Every helper runs
 * assertRequestFromLocalHost first and then delegates to the ExecutionService field. Credential
 * and password lookups are audited to both the log4j logger and, where the flow allows, the
 * instance's own execution log through executionService.log.
 */
package com.soltevo.wfa.rs.execution;

import com.soltevo.wfa.command.log.Level;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.UnauthorizedRestCallException;
import com.soltevo.wfa.rs.credential.CredentialsResource;
import com.soltevo.wfa.rs.credential.model.Credential;
import com.soltevo.wfa.rs.execution.model.HostUserCredentials;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.tracker.ExecutionService;

import javax.ejb.EJB;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Base class for REST endpoints related to execution. 
 */
public abstract class ExecutionResource {

    /**
     * Every helper here dereferences this field; the subclass constructors also call
     * SessionUtil.injectDependencies before any request.
     */
    @EJB
    protected ExecutionService executionService;

    private static Logger logger = Logger.getLogger(ExecutionResource.class);

    /**
     * Rejects requests whose remote address is not a loopback address.
     */
    protected void assertRequestFromLocalHost(HttpServletRequest httpServletRequest) {
        String remoteHost = httpServletRequest.getRemoteAddr();
        if(!"127.0.0.1".equals(remoteHost) && !"localhost".equals(remoteHost) && !"0:0:0:0:0:0:0:1".equals(remoteHost)) {
            throw new UnauthorizedRestCallException("Access denied to " + httpServletRequest.getRequestURL() + " from " + remoteHost);
        }
    }

    /**
     * Returns a Credential with user name and password copied from the service's match. When the
     * service returns null, it returns an empty Credential instead of throwing. Both outcomes are
     * audited.
     */
    protected Credential getCommandCredentials(
            HttpServletRequest httpServletRequest, String uuid,
            String hostId) {
        
        // Stays false until getCredentials returns. A failure in the loopback check or in the
        // lookup itself is therefore written only to the logger, not to the instance log.
        boolean doAudit = false;
        
        try {
            assertRequestFromLocalHost(httpServletRequest);
            
            CommandCredential commandCredential = executionService.getCredentials(uuid, hostId);
            doAudit = true;
            Credential credential;
            if(commandCredential != null) {
                auditSuccess(uuid, hostId);
                credential = CredentialsResource.convert(commandCredential);
                credential.setUserName(commandCredential.getUserName());
                credential.setPassword(commandCredential.getPassword());
            }
            else {
                // For example, a null result for hostId h1 logs "Credential Request Rejected for
                // host 'h1'" to the logger only, and the caller receives an empty Credential.
                auditFailure(uuid, hostId, false);
                credential = new Credential();
            }
            
            return credential;
            
        } catch (RuntimeException e) {
            // Each runtime exception is audited and then rethrown unchanged. After a successful
            // lookup, when doAudit is true, a failure in auditSuccess or in convert also lands in
            // the instance log.
            auditFailure(uuid, hostId, doAudit);
            throw e;
        }
    }

    /**
     * Unlike getCommandCredentials, this wraps every runtime exception in a new
     * InvalidRequestException that keeps the original message. That includes the
     * UnauthorizedRestCallException from the loopback check and the exception for an unknown type
     * name.
     */
    protected HostUserCredentials getHostUserCredentials(
            HttpServletRequest httpServletRequest, String uuid,
            String remoteSystemTypeName) {
        try {
            assertRequestFromLocalHost(httpServletRequest);
            
            RemoteSystemType remoteSystemType = executionService.getRemoteSystemType(uuid, remoteSystemTypeName);
            if (remoteSystemType == null) {
                throw new InvalidRequestException("No remote system type by name "
                        + StringUtils.singleQuote(remoteSystemTypeName) + " exists.");
            }
            
            CommandCredential commandCredential = executionService.getCredentialsOfRemoteSystemType(remoteSystemType);
            
            HostUserCredentials hostUserCredentials = new HostUserCredentials();
            
            // The credential's IP is reported as the host name.
            hostUserCredentials.setHostName(commandCredential.getIp());
            hostUserCredentials.setUserName(commandCredential.getUserName());
            hostUserCredentials.setPassword(commandCredential.getPassword());

            return hostUserCredentials;
        } catch (RuntimeException e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }

    /**
     * Echoes configKey back with whatever value the service returns; nothing is logged here.
     */
    protected KeyAndValuePair getGlobalConfigValue(HttpServletRequest httpServletRequest, String uuid, String configKey) { 
        assertRequestFromLocalHost(httpServletRequest);
        
        String configValue = executionService.getGlobalConfigValue(uuid, configKey);

        KeyAndValuePair globalConfigValue = new KeyAndValuePair();
        
        globalConfigValue.setKey(configKey);
        globalConfigValue.setValue(configValue);

        return globalConfigValue;
    }

    /**
     * Always writes to the logger. doAudit decides whether the entry also goes to the instance's
     * execution log.
     */
    private void auditFailure(String uuid, String hostId, boolean doAudit) {
        logger.error("Execution : Credential Request Rejected for host '" + hostId + "'");
        if(doAudit)
            executionService.log(uuid, Level.ERROR, "Credentials Request rejected for host '" + hostId + "'");
    }
    
    private void auditSuccess(String uuid, String hostId) {
        logger.info("Execution : Credential Request Successfully processed for array host '" + hostId + "'");
        // The instance-log entry names only the host, not the user name or password.
        executionService.log(uuid, Level.INFO, "Credentials successfully provided for '" + hostId + "'");
    }

    /**
     * The loopback check sits outside the try, so a rejected caller produces no decryption log
     * entries. Only WfaException is logged and rethrown; any other exception passes through
     * without a log entry.
     */
    protected String getPasswordUserInput(HttpServletRequest httpServletRequest, String uuid, String encryptedPassword) {
        
        assertRequestFromLocalHost(httpServletRequest);
        
        try {
            String plainPassword = executionService.getWfaInputPassword(uuid, encryptedPassword);
            // Success entries are fixed text and do not contain the decrypted value.
            logger.info("Execution: Decrypted the input password.");
            executionService.log(uuid, Level.INFO, "Successfully decrypted the input password");
            
            return plainPassword;
        } catch (WfaException e) {
            logger.error("Execution: Failed to decrypt the input password: " + e.getMessage());
            executionService.log(uuid, Level.ERROR, "Failed to decrypt the input password: " + e.getMessage());
            throw e;
        }
        
    }
  
}
