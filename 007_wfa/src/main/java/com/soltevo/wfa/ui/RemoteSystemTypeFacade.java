package com.soltevo.wfa.ui;

import com.soltevo.wfa.command.model.RemoteSystemType;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

/**
 * Representing the remote system type shown in the remote systems tab.
 */
@RemoteDestination
@Local
public interface RemoteSystemTypeFacade extends ServerBaseEntityFacade<RemoteSystemType> {

    /**
     * generate a test remote system command and return its output as a string
     * @param remoteSystemType to generate test command for
     * @return test command output
     */
    String testConnectivityScript(RemoteSystemType remoteSystemType, String hostname,
                                  String userName, String password);
}
