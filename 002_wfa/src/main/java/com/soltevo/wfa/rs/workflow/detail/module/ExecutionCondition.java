/*
 * Holds one execution condition as a plain value object: JAXB reads and writes each field as an
 * XML element of the same name, Swagger lists it as executionCondition, and Lombok supplies
 * accessors, equals, hashCode and both constructors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("executionCondition")
public class ExecutionCondition {

    @XmlElement
    private int id;

    /**
     * Always, Expression or Existence.
     */
    @XmlElement
    private String type;

    @XmlElement
    private String variableName;

    @XmlElement
    private String expression;

    @XmlElement
    private boolean exist;
}
