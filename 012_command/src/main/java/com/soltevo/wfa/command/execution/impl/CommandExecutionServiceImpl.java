/*
 * Session bean that serves command operations by delegation. Parameter discovery picks an executor
 * for the chosen script language from the injected factory and returns what that executor reports.
 * Credential checks resolve a host identifier against the stored credentials, build a credential
 * from the stored user name and password or from the provided connection type alone, and validate
 * it through a Perl executor whatever the connection type.
 */
package com.soltevo.wfa.command.execution.impl;

import com.soltevo.wfa.command.execution.CommandExecutionService;
import com.soltevo.wfa.command.execution.CommandExecutor;
import com.soltevo.wfa.command.execution.CredentialDao;
import com.soltevo.wfa.command.execution.impl.executors.PerlCommandExecutor;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

/**
 * @see CommandExecutionService
 */
@Stateless
public class CommandExecutionServiceImpl implements CommandExecutionService {

    private static final Logger logger = Logger.getLogger(CommandExecutionServiceImpl.class);

    @EJB
    private CommandExecutorFactory commandExecutorFactory;

    @EJB
    private CredentialDao credentialDao;

    @Override
    public Set<ParameterDefinition> getCommandParameters(CommandDefinition commandDefinition,
                                                         ScriptLanguage selectedLanguage) {

        if (logger.isDebugEnabled()) {
            logger.debug("Discovering command definition parameters '" + commandDefinition + "'");
        }
        // The factory throws for a language it does not handle, so the script is never inspected
        // in that case.
        CommandExecutor commandExecutor = commandExecutorFactory.getCommandExecutor(selectedLanguage);
        Set<ParameterDefinition> parameterDefinitions = commandExecutor.getCommandParameters(commandDefinition);
        if (logger.isDebugEnabled()) {
            logger.debug("Script parameters '" + parameterDefinitions + "'");
        }

        return parameterDefinitions;
    }

    @Override
    public void validateCommandCredential(CommandCredential commandCredential) {
        // A new Perl executor is created on each call and does the check, whatever the
        // credential's remote system type.
        PerlCommandExecutor commandExecutor = new PerlCommandExecutor();
        commandExecutor.validateCommandCredential(commandCredential);
    }

    @Override
    public CommandCredential validateCommandCredential(String hostIdentifier, RemoteSystemType remoteSystemType) {

        CommandCredential definedCommandCredential =
                credentialDao.findCommandCredential(hostIdentifier);

        CommandCredential commandCredential;

        // With no stored entry, the credential carries a null user name and password, so
        // validation sees only the host and the connection type.
        if (definedCommandCredential == null) {
            // if command credential for this identifier is not found in the db, use the provided connection type
            commandCredential = new CommandCredential(remoteSystemType, hostIdentifier, null, null);

        } else {
            // verify that provided connection type matches the one defined in db
            if (! remoteSystemType.equals(definedCommandCredential.getRemoteSystemType()) ) {
                throw new WfaException("Connection type mismatch - provided '" + remoteSystemType.getName()
                        + "' , found '" + definedCommandCredential.getRemoteSystemType().getName() +"'");
            }

            // The credential is rebuilt from the provided type, which equals the stored type at
            // this point, plus the stored user name and password.
            commandCredential = new CommandCredential(remoteSystemType, hostIdentifier,
                    definedCommandCredential.getUserName(), definedCommandCredential.getPassword());

        }

        validateCommandCredential(commandCredential);

        // The stored credential is returned, not the one just validated, so the result is null
        // when nothing is stored for the host.
        return definedCommandCredential;
    }

    /**
     * Sets the commandExecutorFactory.
     *
     * @param commandExecutorFactory the commandExecutorFactory to set
     */
    public void setCommandExecutorFactory(CommandExecutorFactory commandExecutorFactory) {
        // Lets the factory be set directly instead of through EJB injection; credentialDao has no
        // such setter.
        this.commandExecutorFactory = commandExecutorFactory;
    }
}
