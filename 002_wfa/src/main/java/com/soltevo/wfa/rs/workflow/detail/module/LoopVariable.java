/*
 * Holds one loop variable as a name, an initial value and an expression, all kept as text, in a
 * JAXB and Swagger data object whose accessors and constructors Lombok generates.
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
@ApiModel("loopVariable")
public class LoopVariable {

    @XmlElement
    private int id;

    @XmlElement
    private String name;

    @XmlElement
    private String initialValue;

    @XmlElement
    private String expression;
}
