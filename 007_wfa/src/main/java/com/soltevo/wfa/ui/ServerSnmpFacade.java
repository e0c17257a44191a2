package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.persistence.SnmpConfiguration;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface ServerSnmpFacade {

    SnmpConfiguration getSnmpConfiguration();

    void saveSnmpConfiguration(SnmpConfiguration snmpConfiguration);

    /**
     * The fourth parameter is named applicationId here but username in SnmpFacadeImpl. Java binds
     * arguments by position, so only the order matters.
     */
    void sendTestSnmp(String version, String managementHost, int managmentPort, String applicationId,
                      String authenticationProtocol, String authenticationPassword, String privacyPassword,
                      String privacyProtocol);
}
