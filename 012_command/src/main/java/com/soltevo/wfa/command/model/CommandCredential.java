/*
 * Holds a host's user name and password, with the password stored through an encrypted column
 * type, plus its remote system type, match type and per-credential protocol overrides. The named
 * queries find credentials by ip, by name, by a list of ips, by remote system type, or by a remote
 * system type outside the five built-in uuids. getConnectionType works out the connection kind
 * from the remote system type's uuid, not from the legacy type column.
 * getMergedConnectionProtocolDetailsList lays this credential's overrides over the type's protocol
 * defaults.
 */
package com.soltevo.wfa.command.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The credentials WFA hands to commands for a host. The ip column holds an address or host name
 * (EXACT) or a regular expression matched against host identifiers (PATTERN).
 */
@Entity
@Table(catalog = "wfa", name = "command_credential")
@NamedQueries({
    @NamedQuery(name = "COMMAND_CREDENTIAL_ALL", query = "SELECT cc FROM CommandCredential AS cc"),
    @NamedQuery(name = "COMMAND_CREDENTIAL_BY_IP", query = "SELECT cc FROM CommandCredential AS cc WHERE cc.ip = :ip"),
    @NamedQuery(name = "COMMAND_CREDENTIAL_BY_NAME", query = "SELECT cc FROM CommandCredential AS cc WHERE cc.name = :name"),
    @NamedQuery(name = "COMMAND_CREDENTIAL_BY_IP_RANGE", query = "SELECT cc FROM CommandCredential AS cc WHERE cc.ip IN (:ip)"),
    @NamedQuery(name = "COMMAND_CREDENTIAL_BY_REMOTE_SYSTEM_TYPE", query = "SELECT cc FROM CommandCredential AS cc WHERE cc.remoteSystemType = :remoteSystemType"),
    // Credentials of a remote system type that is not one of the built-in types
    @NamedQuery(name = "QUERY_COMMAND_CREDENTIAL_CUSTOM_TYPE", query = "SELECT cc FROM CommandCredential AS cc WHERE cc.remoteSystemType.uuid NOT IN ('"
            + RemoteSystemType.ONTAP_RST_UUID + "', '" + RemoteSystemType.DFM_RST_UUID + "', '" + RemoteSystemType.OCUM_RST_UUID + "', '"
            + RemoteSystemType.VC_RST_UUID + "', '" + RemoteSystemType.OTHER_RST_UUID + "')"),
})
public class CommandCredential {

    @Id
    @GeneratedValue
    private int id;
    private String ip;
    private String name;
    private String userName;
    // The named Hibernate type converts the value when it is written and read. The field holds the
    // plain text, as the test's password check shows.
    @Type(type = "com.soltevo.wfa.common.persistence.EncryptedStringType")
    private String password;
    // Legacy column; the type now comes from the remote system type.
    @Enumerated(EnumType.STRING)
    private ConnectionType type;
    @ManyToOne
    @JoinColumn(name = "remote_system_type_id")
    private RemoteSystemType remoteSystemType;
    // New credentials match their ip exactly unless this is set otherwise.
    @Enumerated(EnumType.STRING)
    private CommandCredentialMatchType matchType = CommandCredentialMatchType.EXACT;
    // Overrides of the remote system type's protocol defaults
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "command_credential_id")
    private List<ConnectionProtocolDetail> connectionProtocolDetails = new ArrayList<>();

    public CommandCredential() {
    }

    // Leaves name null, matchType EXACT and the override list empty.
    public CommandCredential(RemoteSystemType remoteSystemType, String ip, String userName, String password) {
        this.remoteSystemType = remoteSystemType;
        this.ip = ip;
        this.userName = userName;
        this.password = password;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setType(ConnectionType type) {
        this.type = type;
    }

    public RemoteSystemType getRemoteSystemType() {
        return remoteSystemType;
    }

    public void setRemoteSystemType(RemoteSystemType remoteSystemType) {
        this.remoteSystemType = remoteSystemType;
    }

    public CommandCredentialMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(CommandCredentialMatchType matchType) {
        this.matchType = matchType;
    }

    public List<ConnectionProtocolDetail> getConnectionProtocolDetails() {
        return connectionProtocolDetails;
    }

    public void setConnectionProtocolDetails(List<ConnectionProtocolDetail> connectionProtocolDetails) {
        this.connectionProtocolDetails = connectionProtocolDetails;
    }

    /**
     * The built-in connection type of the remote system type, CUSTOM for any other.
     */
    public ConnectionType getConnectionType() {
        // The map is keyed by remote system type uuid. A missing type and a uuid that is not in
        // the map both give CUSTOM.
        ConnectionType connectionType = remoteSystemType == null ? null : RemoteSystemType.rstToTypeMap.get(remoteSystemType.getUuid());
        return connectionType == null ? ConnectionType.CUSTOM : connectionType;
    }

    /**
     * The remote system type's protocol defaults, in its order, each replaced by this credential's
     * detail for the same protocol; details of protocols the type lacks follow at the end.
     */
    public List<ConnectionProtocolDetail> getMergedConnectionProtocolDetailsList() {
        // A null override list counts as empty, so the merge still returns the type's defaults.
        List<ConnectionProtocolDetail> own = connectionProtocolDetails == null ? new ArrayList<>() : connectionProtocolDetails;
        List<ConnectionProtocolDetail> merged = new ArrayList<>();
        if (remoteSystemType != null && remoteSystemType.getProtocolDetails() != null) {
            for (ProtocolDetail protocolDetail : remoteSystemType.getProtocolDetails()) {
                // Example from the test: type defaults HTTPS 443/60 then HTTP 80/60, with an
                // override HTTPS 8443/60, give HTTPS 8443/60 then HTTP 80/60.
                ConnectionProtocolDetail detail = findByProtocol(own, protocolDetail.getProtocol());
                // A default becomes a new detail built from the type's port and timeout. An
                // override is added as the credential's own object, not a copy.
                merged.add(detail != null ? detail : new ConnectionProtocolDetail(protocolDetail.getProtocol(),
                        protocolDetail.getDefaultPort(), protocolDetail.getDefaultTimeout()));
            }
        }
        // Overrides for protocols the type lacks are appended in their own order. An override
        // whose protocol is already in merged is skipped, so of two overrides for the same
        // protocol only the first is kept.
        for (ConnectionProtocolDetail detail : own) {
            if (findByProtocol(merged, detail.getProtocol()) == null) {
                merged.add(detail);
            }
        }
        return merged;
    }

    private static ConnectionProtocolDetail findByProtocol(List<ConnectionProtocolDetail> details, Protocol protocol) {
        for (ConnectionProtocolDetail detail : details) {
            // Returns the first detail in list order with that protocol, or null when there is
            // none.
            if (detail.getProtocol() == protocol) {
                return detail;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The password is left out of this text.
        return "CommandCredential{id=" + id + ", ip='" + ip + "', name='" + name + "', userName='" + userName
                + "', matchType=" + matchType + '}';
    }
}
