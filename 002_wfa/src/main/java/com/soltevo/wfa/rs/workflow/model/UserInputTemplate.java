/*
 * Wraps one workflow input as the single child element of a userInputTemplate XML document.
 */
package com.soltevo.wfa.rs.workflow.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userInputTemplate")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "userInputTemplate")
public class UserInputTemplate {
    @XmlElement
	@ApiModelProperty(value = "workflow user input template.")
    private WorkflowInput workflowInput;

	public UserInputTemplate(final WorkflowInput workflowInput) {
		this.workflowInput = workflowInput;
	}
	
	/**
	 * JAXB needs this no-argument constructor to create the object when unmarshalling, and
	 * workflowInput stays null until it is set.
	 */
	public UserInputTemplate() {
		
	}
}
