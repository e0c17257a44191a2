/*
 * Binds one cluster entry of the system support XML. Its elements appear in propOrder order, the
 * multi-word fields are renamed to snake_case, and every value is plain text.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clusterType", propOrder = {"name", "uuid", "primaryAddress", "serialNumber", "version", "license"})
@Data
public class ClusterType {

    protected String name;

    protected String uuid;

    // This name is shared by the cluster and node types.
    @XmlElement(name = "primary_address")
    protected String primaryAddress;

    @XmlElement(name = "serial_number")
    protected String serialNumber;

    protected String version;

    protected String license;
}
