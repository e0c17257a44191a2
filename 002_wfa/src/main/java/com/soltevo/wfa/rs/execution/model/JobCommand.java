package com.soltevo.wfa.rs.execution.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JobCommand model.
 */
@XmlRootElement(name = "jobCommand")
@XmlAccessorType(XmlAccessType.NONE)
@ApiModel(value = "jobCommand")
@EqualsAndHashCode(callSuper = false)
@Data
public class JobCommand extends AbstractCommand {

}
