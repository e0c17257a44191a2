/*
 * One log entry sent by a running script, made of a level and a message and read as XML or JSON; a
 * Lombok bean with no logic.
 */
package com.soltevo.wfa.rs.execution.model;

import com.soltevo.wfa.command.log.Level;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A log message that a running script sends.
 */
@XmlRootElement(name = "log")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "log")
@Data
public class Log {

    @XmlElement
    private Level level;

    @XmlElement
    private String message;
}
