/*
 * Binds one failed workflow entry of the system support XML: its name, when it failed, and the
 * error text.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "workflowType", propOrder = {"name", "failedTime", "error"})
@Data
public class WorkflowType {

    protected String name;

    @XmlElement(name = "failed_time")
    protected String failedTime;

    protected String error;
}
