/*
 * Request body holding a user input's name, its detail and three boolean flags, read from and
 * written to XML through its fields and described to Swagger as calculateUserInputQueryRequest.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.soltevo.wfa.rs.workflow.detail.module.UserInputDetail;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's all-arguments constructor takes the five fields in declaration order, so reordering
 * fields changes its signature.
 */
@XmlRootElement(name = "calculateUserInputQueryRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("calculateUserInputQueryRequest")
public class CalculateUserInputQueryRequest {
    @XmlElement
    @ApiModelProperty("Name of the user input.")
    private String userInputName;
    
    @XmlElement
    @ApiModelProperty("User input value")
    private UserInputDetail userInputDetail;
    
    /**
     * As primitives, these flags read false when the element is missing, so an omitted flag cannot
     * be told apart from an explicit false.
     */
    @XmlElement
    private boolean considerReservedElements;
    
    @XmlElement
    private boolean addRowNumbers;
    
    @XmlElement
    private boolean lockWaitTimeoutLong;
}
