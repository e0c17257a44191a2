/*
 * Maps a configured privacy protocol name to the SNMP4J AES OID used for a v3 user. The static
 * block indexes each constant by its name when the enum loads, so get is a single map lookup that
 * returns null for unknown or differently cased names.
 */
package com.soltevo.wfa.common.snmp;

import com.google.common.collect.Maps;

import java.util.Map;

import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.smi.OID;

public enum PrivacyProtocol {
    AES128("AES128", PrivAES128.ID),
    AES192("AES192", PrivAES192.ID),
    AES256("AES256", PrivAES256.ID);

    private static final Map<String, PrivacyProtocol> NAME_TO_PROTOCOL = Maps.newHashMap();

    static {
        for (PrivacyProtocol protocol : PrivacyProtocol.values()) {
            NAME_TO_PROTOCOL.put( protocol.protocolName, protocol);
        }
    }

    private String protocolName;
    private OID id;

    PrivacyProtocol(String protocolName, OID id) {
        this.protocolName = protocolName;
        this.id = id;
    }

    public OID getID() {
        return this.id;
    }

    public static PrivacyProtocol get( String protocolName) {
        return NAME_TO_PROTOCOL.get(protocolName);
    }
}
