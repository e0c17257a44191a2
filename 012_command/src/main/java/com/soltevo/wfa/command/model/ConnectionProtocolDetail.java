/*
 * JPA entity, also bound to XML, holding the port and timeout used for one protocol. The table's
 * unique key on protocol and command_credential_id allows one row per protocol for each value of
 * that column, which this class does not map itself. Equality and hashing use protocol, port and
 * timeout. Two rows with the same values therefore compare equal whatever their ids.
 */
package com.soltevo.wfa.command.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@Entity
@Table(
        catalog = "wfa",
        name = "connection_protocol_detail",
        uniqueConstraints
        = @UniqueConstraint(columnNames = {"protocol", "command_credential_id"})
)
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ConnectionProtocolDetail {

    // Database key, hidden from both XML and JSON so serialized details carry only protocol, port
    // and timeout.
    @XmlTransient
    @Id
    @GeneratedValue
    @JsonIgnore
    private int id;
    // Stored as the enum constant name. @NotNull lets bean validation reject a detail that lacks
    // any of the three values.
    @NotNull
    @Enumerated(value = EnumType.STRING)
    private Protocol protocol;
    @NotNull
    private Integer connectionPort;
    @NotNull
    private Integer connectionTimeout;

    public ConnectionProtocolDetail() {
    }

    // Sets all three validated values; the no-argument constructor serves JPA and XML binding.
    public ConnectionProtocolDetail(Protocol protocol, Integer connectionPort, Integer connectionTimeout) {
        this.protocol = protocol;
        this.connectionPort = connectionPort;
        this.connectionTimeout = connectionTimeout;
    }

    @JsonIgnore
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public Integer getConnectionPort() {
        return connectionPort;
    }

    public void setConnectionPort(Integer connectionPort) {
        this.connectionPort = connectionPort;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConnectionProtocolDetail that = (ConnectionProtocolDetail) o;

        // Port and timeout are compared by value with equals, not by Integer identity, so boxed
        // values outside the small-integer cache still match.
        if (!connectionPort.equals(that.connectionPort)) {
            return false;
        }
        if (!connectionTimeout.equals(that.connectionTimeout)) {
            return false;
        }
        if (protocol != that.protocol) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = this.protocol.hashCode();
        result = 31 * result + this.connectionPort.hashCode();
        result = 31 * result + this.connectionTimeout.hashCode();
        return result;
    }
}
