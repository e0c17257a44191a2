/*
 * Carries one log line (its level, time and text) as the XML root element logMessage, with Lombok
 * accessors and constructors.
 */
package com.soltevo.wfa.rs.workflow.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "logMessage")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "logMessage")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogMessage {

    @XmlElement
    @ApiModelProperty("Level of the message, e.g. INFO or ERROR.")
    private String level;

    /**
     * Primitive milliseconds since the epoch, so an absent time reads 0; for example, 1000 means
     * one second after the epoch.
     */
    @XmlElement
    @ApiModelProperty("Time of the message in milliseconds since the epoch.")
    private long time;

    @XmlElement
    @ApiModelProperty("Text of the message.")
    private String message;
}
