package com.soltevo.wfa.command.execution;

import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.ConnectionType;
import com.soltevo.wfa.command.model.RemoteSystemType;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

@Local
public interface CredentialDao {

    /**
     * Adds a new credential or updates the stored one of the same id.
     */
    void addCommandCredential(CommandCredential commandCredential);

    void removeCommandCredential(int id);

    CommandCredential getCommandCredential(int id);

    /**
     * The credential for a host name or address: exact matches first, then patterns.
     */
    CommandCredential findCommandCredential(String hostIdentifier);

    Collection<CommandCredential> getCommandCredentialsByRemoteSystemType(RemoteSystemType remoteSystemType);

    Collection<CommandCredential> getCommandCredentialsByType(ConnectionType connectionType);

    List<CommandCredential> getAllCommandCredentials();

    CommandCredential getCommandCredentialByIp(String ipAddress);

    CommandCredential getCommandCredentialByName(String name);
}
