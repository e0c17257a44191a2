/*
 * Maps a configured authentication protocol name to the SNMP4J OID used for a v3 user. A static
 * block indexes every constant by its name once, and get returns null for unknown names, with
 * case-sensitive matching.
 */
package com.soltevo.wfa.common.snmp;

import com.google.common.collect.Maps;

import java.util.Map;

import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.smi.OID;

public enum AuthenticationProtocol {
    /**
     * The name SHA selects HMAC-192 SHA-256, not SHA-1.
     */
    SHA("SHA", AuthHMAC192SHA256.ID);

    private static final Map<String, AuthenticationProtocol> NAME_TO_PROTOCOL = Maps.newHashMap();

    static {
        for (AuthenticationProtocol protocol: AuthenticationProtocol.values()) {
            NAME_TO_PROTOCOL.put(protocol.protocolName, protocol);
        }
    }

    private String protocolName;
    private OID id;

    AuthenticationProtocol(String protocolName, OID id) {
        this.protocolName = protocolName;
        this.id = id;
    }

    public OID getID() {
        return this.id;
    }

    public static AuthenticationProtocol get(String protocolName) {
        return NAME_TO_PROTOCOL.get(protocolName);
    }
}
