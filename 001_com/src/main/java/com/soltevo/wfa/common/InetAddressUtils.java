package com.soltevo.wfa.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Names of the local host. Each returns null when the local host name cannot be resolved.
 */
public class InetAddressUtils {

    private static final Logger logger = Logger.getLogger(InetAddressUtils.class);

    public static String getHostName() {
        InetAddress localHost = getLocalHost();
        return localHost == null ? null : localHost.getHostName();
    }

    public static String getCanonicalHostName() {
        InetAddress localHost = getLocalHost();
        return localHost == null ? null : localHost.getCanonicalHostName();
    }

    /**
     * The part of the canonical host name after its first dot, or an empty string when it has none.
     */
    public static String getDomainName() {
        String canonicalHostName = getCanonicalHostName();
        if (canonicalHostName == null) {
            return null;
        }
        int dot = canonicalHostName.indexOf('.');
        return dot < 0 ? "" : canonicalHostName.substring(dot + 1);
    }

    private static InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            logger.warn("Could not resolve the local host name", e);
            return null;
        }
    }

}
