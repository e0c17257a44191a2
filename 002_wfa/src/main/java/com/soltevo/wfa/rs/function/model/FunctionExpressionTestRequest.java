package com.soltevo.wfa.rs.function.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class supports our Function Expression tester.
 */
@XmlRootElement(name = "functionExpressionTestRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "functionExpressionTestRequest")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FunctionExpressionTestRequest {
	
	/** The representation to test. */
	@XmlElement
	private FunctionRepresentation functionRepresentation;
	
	/** The meta-syntax to use for testing */
	@XmlElement
	private String testSyntax;
}
