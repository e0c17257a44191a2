package com.soltevo.wfa.command.execution;

import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.util.Set;

import javax.ejb.Local;

@Local
public interface CommandExecutionService {

    Set<ParameterDefinition> getCommandParameters(CommandDefinition commandDefinition, ScriptLanguage selectedLanguage);

    void validateCommandCredential(CommandCredential commandCredential);

    /**
     * Validates the credential stored for the host, or the host without credentials.
     *
     * @return the stored credential, null when there is none
     */
    CommandCredential validateCommandCredential(String hostIdentifier, RemoteSystemType remoteSystemType);
}
