/*
 * Binds one pack entry of the system support XML. All four values are text elements, written in
 * propOrder order under their field names.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "packType", propOrder = {"name", "uuid", "version", "certification"})
@Data
public class PackType {

    protected String name;

    protected String uuid;

    protected String version;

    protected String certification;
}
