/*
 * Carries SNMP notification settings as one bean, written to XML under snmp_configuration and to
 * JSON with the same field names; Lombok generates getters, setters, equals, hashCode, toString
 * and both constructors.
 */
package com.soltevo.wfa.rs.system.model.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes its parameters in field declaration order, so inserting or moving
 * a field changes its signature for every caller.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "snmp_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "SnmpConfigurationRepresentation")
public class SnmpConfigurationRepresentation {
    /**
     * After the no-arg constructor, primitive fields such as this flag and managementPort read
     * false or 0 when the input leaves them out, while the String fields stay null.
     */
    @XmlElement(name = "enable")
    @JsonProperty(value = "enable")
    private boolean enable;
    
    @XmlElement(name = "version")
    @JsonProperty(value = "version")
    private String version;
    
    @XmlElement(name = "managementHost")
    @JsonProperty(value = "managementHost")
    private String managementHost;
    
    @XmlElement(name = "managementPort")
    @JsonProperty(value = "managementPort")
    private int managementPort;
        
    /**
     * The six notify flags are independent booleans, and nothing here ties them to enable, so each
     * keeps its own value whether enable is true or false.
     */
    @XmlElement(name = "notifyOnWorkflowStart")
    @JsonProperty(value = "notifyOnWorkflowStart")
    private boolean notifyOnWorkflowStart;
    
    @XmlElement(name = "notifyOnWorkflowCompletion")
    @JsonProperty(value = "notifyOnWorkflowCompletion")
    private boolean notifyOnWorkflowCompletion;
    
    @XmlElement(name = "notifyOnWorkflowPause")
    @JsonProperty(value = "notifyOnWorkflowPause")
    private boolean notifyOnWorkflowPause;
    
    @XmlElement(name = "notifyOnWorkflowFailure")
    @JsonProperty(value = "notifyOnWorkflowFailure")
    private boolean notifyOnWorkflowFailure;
    
    @XmlElement(name = "notifyOnAcquisitionFailure")
    @JsonProperty(value = "notifyOnAcquisitionFailure")
    private boolean notifyOnAcquisitionFailure;
    
    @XmlElement(name = "notifyOnPlanning")
    @JsonProperty(value = "notifyOnPlanning")
    private boolean notifyOnPlanning;
    
    /**
     * Lombok's toString lists every field, so the two password strings below appear in any output
     * that prints this object.
     */
    @XmlElement(name = "username")
    @JsonProperty(value = "username")
    private String username;
    
    @XmlElement(name = "authenticationProtocol")
    @JsonProperty(value = "authenticationProtocol")
    private String authenticationProtocol;
    
    @XmlElement(name = "authenticationPassword")
    @JsonProperty(value = "authenticationPassword")
    private String authenticationPassword;
    
    @XmlElement(name = "privacyProtocol")
    @JsonProperty(value = "privacyProtocol")
    private String privacyProtocol;
    
    @XmlElement(name = "privacyPassword")
    @JsonProperty(value = "privacyPassword")
    private String privacyPassword;
    
    @XmlElement(name = "engineId")
    @JsonProperty(value = "engineId")
    private String engineId;
}
