/*
 * Holds one filter criterion as Lombok data for XML or JSON: an attribute compared through an
 * Operator, with a value field and a Parameter field.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.finders.model.filter.Operator;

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
@ApiModel("criterion")
public class Criterion {

    @XmlElement
    private String attribute;

    @XmlElement
    private Operator operator;

    @XmlElement
    private String value;

    /**
     * Both value and parameter are plain fields, and this class neither requires nor excludes
     * either one.
     */
    @XmlElement
    private Parameter parameter;

    /**
     * Name of the SQLOperator that joins this criterion to the previous one.
     */
    @XmlElement
    private String sqlCondition;
}
