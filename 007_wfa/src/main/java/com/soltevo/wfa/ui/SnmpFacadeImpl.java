/*
 * Admin-only SNMP facade that delegates configuration reads and writes to SnmpDao and sends test
 * messages through the injected notifier. It holds no state of its own.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.persistence.SnmpConfiguration;
import com.soltevo.wfa.common.persistence.SnmpDao;
import com.soltevo.wfa.engine.job.notification.snmp.WorkflowExecutionNetappGenericMibNotifier;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

@Stateless
@RolesAllowed("admin")
@Interceptors(ExceptionLoggingInterceptor.class)
public class SnmpFacadeImpl implements ServerSnmpFacade {

    @EJB
    private SnmpDao snmpDao;

    @EJB
    private WorkflowExecutionNetappGenericMibNotifier snmpNotifier;

    @Override
    public SnmpConfiguration getSnmpConfiguration() {
        return snmpDao.getSnmpConfiguration();
    }

    @Override
    public void saveSnmpConfiguration(SnmpConfiguration snmpConfiguration) {
        snmpDao.saveSnmpConfiguration(snmpConfiguration);
    }

    @Override
    public void sendTestSnmp(String version, String managementHost, int managementPort, String username,
                             String authenticationProtocol, String authenticationPassword, String privacyPassword,
                             String privacyProtocol) {

        // The test uses only the arguments given; nothing is read from or written to snmpDao.
        snmpNotifier.sendTestSnmpMessage(version, managementHost, managementPort, username,
                authenticationProtocol, authenticationPassword, privacyProtocol, privacyPassword);
    }

}
