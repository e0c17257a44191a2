/*
 * Request body for testing a command definition without saving it. It wraps a full
 * CommandDefinition together with the parameter values supplied by the client, a reservation flag
 * and a script language. It uses the same JAXB field binding and Lombok accessors as
 * CommandDefinition.
 */
package com.soltevo.wfa.rs.command.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data object that represents the representation of a request to test a command definition.
 */
@XmlRootElement(name = "commandDefinitionTestRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "commandDefinitionTestRequest")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CommandDefinitionTestRequest {

    @XmlElement
    private CommandDefinition commandDefinition;

    /**
     * Starts as an empty LinkedList, so a request without parameters yields an empty list rather
     * than null; the list keeps the client's order and any duplicate keys.
     */
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    @JsonProperty("parameters")
    @ApiModelProperty(value = "A collection of KeyAndValuePair items. Each item specifies an input "
                              + "parameter and the corresponding value that was passed "
                              + "by the client to test the command definition.")
    private List<KeyAndValuePair> parameters = new LinkedList<KeyAndValuePair>();

    /**
     * Reads as false when the element is absent.
     */
    @XmlElement
    private boolean applyReservation;

    @XmlElement
    private ScriptLanguage scriptLanguage;

}
