/*
 * Bundles a workflow definition with help content for a create call. Lombok generates accessors
 * for the package-private fields, and JAXB field access serializes them.
 */
package com.soltevo.wfa.rs.workflow.request;

import com.soltevo.wfa.rs.workflow.detail.module.WorkflowDetailRepresentation;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowCreateRequest")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WorkflowCreateRequest {

	@XmlElement
	WorkflowDetailRepresentation workflowDetailRepresentation;
	
	/**
	 * JAXB writes the byte array as base64 text.
	 */
	@XmlElement
	byte[] helpContent;
}
