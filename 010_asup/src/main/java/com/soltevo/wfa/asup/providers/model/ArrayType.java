/*
 * Binds one array entry of the system support XML through field access: each protected field
 * becomes an element. propOrder fixes the order of the elements, @XmlElement gives snake_case
 * names to the camelCase fields, and Lombok's @Data adds the accessors.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * propOrder has to name every mapped field; adding a field without listing it makes JAXB reject
 * the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "arrayType", propOrder = {"name", "ip", "systemId", "serialNumber", "model", "osVersion", "location", "partner", "license"})
@Data
public class ArrayType {

    protected String name;

    protected String ip;

    @XmlElement(name = "system_id")
    protected String systemId;

    @XmlElement(name = "serial_number")
    protected String serialNumber;

    protected String model;

    @XmlElement(name = "os_version")
    protected String osVersion;

    protected String location;

    protected String partner;

    protected String license;
}
