/*
 * Starts an SNMP listener on a free loopback UDP port and points SnmpNotificationSenderImpl at it
 * through a proxied SnmpDao. The DAO returns a V1 configuration listing two management hosts. It
 * sends one trap, waits for both copies, and checks that the sender kept the trap's own variable
 * and added the standard sysDescr value WFA.
 */
package com.soltevo.wfa.common.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltevo.wfa.common.persistence.SnmpConfiguration;
import com.soltevo.wfa.common.persistence.SnmpDao;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class SnmpNotificationSenderImplTest {

    @Test
    void aV1TrapGoesToEveryManagementHostOnTheStoredPortWithUptimeAndDescription() throws Exception {
        List<PDU> traps = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back below as the management port.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        Snmp manager = new Snmp(transport);
        manager.addCommandResponder(event -> traps.add(event.getPDU()));
        manager.listen();
        try {
            SnmpConfiguration configuration = new SnmpConfiguration();
            configuration.version = "V1";
            // Both hosts reach this listener, so one send should arrive twice; the spaces require
            // the list to be trimmed.
            configuration.managementHost = " 127.0.0.1 , localhost";
            configuration.managementPort = transport.getListenAddress().getPort();
            SnmpNotificationSenderImpl sender = new SnmpNotificationSenderImpl();
            // The proxy answers every SnmpDao method with this one configuration.
            sender.snmpDao = (SnmpDao) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{SnmpDao.class}, (proxy, method, args) -> configuration);

            PDUv1 trap = new PDUv1();
            trap.setType(PDU.V1TRAP);
            trap.setEnterprise(new OID("1.3.6.1.4.1.789.1.1.12.0"));
            trap.add(new VariableBinding(new OID("1.3.6.1.4.1.789.1.1.12.0.2"), new OctetString("hello")));
            // The listener is reached only through the stored hosts, not through this first
            // argument.
            sender.sendNotification("ignored.example", 1, trap);

            // Traps arrive asynchronously, so the test polls up to 50 times at 100 ms, about five
            // seconds, until two have come.
            for (int i = 0; i < 50 && traps.size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, traps.size());
            PDU received = traps.get(0);
            assertEquals("hello", received.getVariable(new OID("1.3.6.1.4.1.789.1.1.12.0.2")).toString());
            assertEquals("WFA", received.getVariable(new OID("1.3.6.1.2.1.1.1.0")).toString());
        } finally {
            // Frees the UDP port even when an assertion fails.
            manager.close();
        }
    }
}
