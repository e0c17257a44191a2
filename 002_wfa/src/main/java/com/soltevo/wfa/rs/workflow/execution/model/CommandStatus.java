/*
 * Holds the on/off status of named commands as a key/value list so it can be written as XML or
 * JSON. The map constructor fills the list, and the empty constructor lets JAXB or Jackson create
 * an instance before setting the field.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;

import lombok.Data;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commandstatus")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "commandStatus")
@Data
public class CommandStatus {
    @XmlElement(name = "commandStatus")
    @XmlElementWrapper(name = "commandsStatus")
    @JsonProperty("commandsStatus")
    List<KeyAndValuePair> commandsStatus;


    /**
     * Each map entry becomes one pair whose value is the flag as text: "true", "false", or "null"
     * for a null flag. Order follows the map's iteration, and a null map throws
     * NullPointerException.
     */
    public CommandStatus(Map<String, Boolean> commandsStatus) {
        this.commandsStatus = commandsStatus.entrySet().
                stream().
                map(command -> new KeyAndValuePair(command.getKey(), String.valueOf(command.getValue())))
                .collect(Collectors.toList());
    }

    public CommandStatus() {

    }
}
