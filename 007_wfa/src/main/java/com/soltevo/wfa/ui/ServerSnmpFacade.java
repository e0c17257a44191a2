/*
 * Remote contract for reading and saving the SNMP configuration and for sending a test SNMP
 * message.
 */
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
     * The target and credentials are passed in directly, so a test needs no saved configuration.
     */
    void sendTestSnmp(String version, String managementHost, int managementPort, String username,
                      String authenticationProtocol, String authenticationPassword, String privacyPassword,
                      String privacyProtocol);
}
