package com.soltevo.wfa.rs.execution.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Command model: a command run outside a workflow (command test).
 */
@XmlRootElement(name = "command")
@XmlAccessorType(XmlAccessType.NONE)
@ApiModel(value = "command")
@EqualsAndHashCode(callSuper = false)
@Data
public class Command extends AbstractCommand {

}
