/*
 * Drives SyslogServiceImpl against a local UDP socket whose port is written into the stored host,
 * with both DAOs replaced by proxies. One proxy returns the current stored configuration, the
 * other the logger package name. After start, only records at or above the stored level reach the
 * socket, formatted with priority and package. Restarting with forwarding disabled removes the
 * handler and sends nothing.
 */
package com.soltevo.wfa.common.syslog;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.common.persistence.GlobalConfigDao;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class SyslogServiceImplTest {

    private static final String PACKAGE = "com.soltevo.wfa.syslogtest";

    /**
     * The syslogDao proxy reads this at each call, so reassigning it before start changes what the
     * service loads.
     */
    private SyslogConfiguration stored;

    @Test
    void sendsRecordsAtTheLevelOrAboveToTheHostAndStopsWhenDisabled() throws Exception {
        SyslogServiceImpl service = new SyslogServiceImpl();
        set(service, "syslogDao", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SyslogDao.class},
                (proxy, method, args) -> stored));
        set(service, "globalConfigDao", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GlobalConfigDao.class}, (proxy, method, args) -> PACKAGE));
        // Named by the package the globalConfigDao proxy returns, which is where the service
        // attaches its handler.
        Logger logger = Logger.getLogger(PACKAGE);
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Two seconds, so a missing packet ends receive with SocketTimeoutException instead of
            // blocking.
            peer.setSoTimeout(2000);
            stored = new SyslogConfiguration(true, "127.0.0.1:" + peer.getLocalPort(), "WARN");
            service.start();

            // INFO is below WARN, so the next datagram must be the SEVERE record.
            logger.info("below the level");
            logger.severe("disk full");
            String line = receive(peer);
            assertTrue(line.startsWith("<11>"), line); // facility user (1) * 8 + error (3)
            // The text ends with WFA, the package in brackets, the message and a newline.
            assertTrue(line.endsWith("WFA [" + PACKAGE + "] disk full\n"), line);

            stored = new SyslogConfiguration(false, "127.0.0.1:" + peer.getLocalPort(), "WARN");
            // Starting again rereads the configuration and, since it is now disabled, takes the
            // handler off the logger.
            service.start();
            assertNull(SyslogHandler.getFromLogger(logger));
            logger.severe("after disabling");
            assertThrows(SocketTimeoutException.class, () -> receive(peer));
        }
    }

    /**
     * Reads one datagram of up to 1024 bytes as UTF-8 text.
     */
    private static String receive(DatagramSocket peer) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        peer.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /**
     * getDeclaredField finds only fields declared by the target's own class, not inherited ones;
     * setAccessible allows private fields.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
