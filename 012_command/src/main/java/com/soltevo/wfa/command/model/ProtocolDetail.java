/*
 * Holds the default port and timeout for one protocol, persisted as a row of protocol_detail and
 * written to XML field by field in alphabetical order. The unique constraint on protocol plus
 * remote_system_type_id allows each remote system type at most one detail per protocol. That join
 * column has no field here; RemoteSystemType's join column mapping fills it. Equality and hashing
 * use only protocol, port and timeout, so the generated id plays no part when two details are
 * compared.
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
@Table(catalog = "wfa", name = "protocol_detail",
    uniqueConstraints={
    @UniqueConstraint(columnNames = {"protocol","remote_system_type_id"})
    }
)
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ProtocolDetail{

  // Generated by the persistence provider and kept out of both XML and JSON output.
  @Id
  @GeneratedValue
  @XmlTransient
  @JsonIgnore
  private int id;

  // Stored as the constant's name, so renaming a Protocol constant leaves rows already saved under
  // the old name unmatched.
  @NotNull
  @Enumerated(EnumType.STRING)
  private Protocol protocol;

  @NotNull
  private Integer defaultPort;

  @NotNull
  private Integer defaultTimeout;

  // No-argument constructor for JPA and JAXB, which create the object first and then fill its
  // fields.
  public ProtocolDetail(){
  }

  public ProtocolDetail(Protocol protocol, Integer defaultPort, Integer defaultTimeout) {
    this.protocol = protocol;
    this.defaultPort = defaultPort;
    this.defaultTimeout = defaultTimeout;
  }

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

  public Integer getDefaultPort() {
    return defaultPort;
  }

  public void setDefaultPort(Integer defaultPort) {
    this.defaultPort = defaultPort;
  }


  public Integer getDefaultTimeout() {
    return defaultTimeout;
  }

  public void setDefaultTimeout(Integer defaultTimeout) {
    this.defaultTimeout = defaultTimeout;
  }


  // Port and timeout are compared with equals and protocol by identity, so a detail for HTTPS on
  // port 443 with timeout 60 equals any other HTTPS/443/60 detail, whatever the ids are.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ProtocolDetail that = (ProtocolDetail) o;

    if (!defaultPort.equals(that.defaultPort)) return false;
    if (!defaultTimeout.equals(that.defaultTimeout)) return false;
    if (protocol != that.protocol) return false;

    return true;
  }

  // Built from the same three fields as equals, keeping the two consistent for use in hashed
  // collections and in RemoteSystemType's hash.
  @Override
  public int hashCode() {
    int result = protocol.hashCode();
    result = 31 * result + defaultPort.hashCode();
    result = 31 * result + defaultTimeout.hashCode();
    return result;
  }

  // The id is left out, matching equals.
  @Override
  public String toString() {
    return "ProtocolDetail{" +
        "protocol=" + protocol +
        ", defaultPort=" + defaultPort +
        ", defaultTimeout=" + defaultTimeout +
        '}';
  }
}
