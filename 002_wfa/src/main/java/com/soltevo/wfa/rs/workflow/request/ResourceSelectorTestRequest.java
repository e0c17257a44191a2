/*
 * Holds a request to try one resource selector against a map of string parameter values. Lombok's
 * @Data supplies accessors, equals, hashCode and toString, and JAXB reads the fields directly.
 */
package com.soltevo.wfa.rs.workflow.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.workflow.detail.module.ResourceSelector;

import io.swagger.annotations.ApiModel;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "resourceSelectorTestRequest")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResourceSelectorTestRequest {

	@XmlElement
	private ResourceSelector resourceSelector;

	@XmlElement(name = "parameterValues")
	@JsonProperty("parameterValues")
	private Map<String, String> parameterValues;

	/**
	 * Both this flag and maxReturnRows are primitives, so a request that omits them gets false and
	 * 0.
	 */
	@XmlElement
	private boolean withReservation;

	@XmlElement
	private int maxReturnRows;
}
