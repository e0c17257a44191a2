/*
 * Binds one node entry of the system support XML, including the name, address and serial of its
 * cluster. Fields left null produce no element, while an empty string gives an empty element. For
 * example, a node known only by name and cluster name, with location and partner set to "", writes
 * name, location, partner and cluster_name.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nodeType", propOrder = {"name", "primaryAddress", "serialNumber", "model", "osVersion", "location", "partner", "clusterName", "clusterPrimaryAddress", "clusterSerialNumber"})
@Data
public class NodeType {

    protected String name;

    @XmlElement(name = "primary_address")
    protected String primaryAddress;

    @XmlElement(name = "serial_number")
    protected String serialNumber;

    protected String model;

    @XmlElement(name = "os_version")
    protected String osVersion;

    protected String location;

    protected String partner;

    @XmlElement(name = "cluster_name")
    protected String clusterName;

    @XmlElement(name = "cluster_primary_address")
    protected String clusterPrimaryAddress;

    @XmlElement(name = "cluster_serial_number")
    protected String clusterSerialNumber;
}
