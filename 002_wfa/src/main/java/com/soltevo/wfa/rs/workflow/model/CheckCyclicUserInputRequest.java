/*
 * Request body holding a list of user input details, mapped to XML through its fields and to JSON
 * through Jackson, with Lombok supplying accessors and equality.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.workflow.detail.module.UserInputDetail;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * With no name given, JAXB derives the root element name from the class name,
 * checkCyclicUserInputRequest.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Setter
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@ApiModel("checkCyclicUserInputRequest")
public class CheckCyclicUserInputRequest {

    /**
     * In XML each entry is written as a userInputDetail element inside one userInputDetails
     * wrapper, while JSON writes a plain userInputDetails array.
     */
    @XmlElement( name = "userInputDetail" )
    @XmlElementWrapper( name = "userInputDetails")
    @JsonProperty("userInputDetails")
    private List<UserInputDetail> userInputDetails;

    /**
     * Keeps the given list reference itself, null included.
     */
    public CheckCyclicUserInputRequest(List<UserInputDetail> userInputDetails) {
        this.userInputDetails = userInputDetails;
    }
}
