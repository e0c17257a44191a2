/*
 * Progress that a running command reports: current and total as text, an optional percentage and a
 * note.
 */
package com.soltevo.wfa.rs.execution.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Progress of a running command, as the command reports it.
 */
@XmlRootElement(name = "progress")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "progress")
@NoArgsConstructor
@AllArgsConstructor
@Data
public class Progress {

    @XmlElement
    private String current;

    @XmlElement
    private String total;

    @XmlElement
    private Integer progressPercentage;

    @XmlElement
    private String note;
}
