/*
 * Bundles the other and advanced configuration sections under one root element, so both travel in
 * a single XML or JSON payload. It adds no logic: Lombok supplies accessors and constructors, and
 * each part keeps its own mapping, nested under the element names given here.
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

@XmlRootElement(name = "other_advanced_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("otherAndAdvancedConfiguration")
public @Data @NoArgsConstructor @AllArgsConstructor class OtherAndAdvancedConfiguration {

    @XmlElement(name = "otherConfiguration")
    @JsonProperty("otherConfiguration")
    private OtherConfiguration otherConfiguration;

    @XmlElement(name = "advancedConfiguration")
    @JsonProperty("advancedConfiguration")
    private AdvancedConfiguration advancedConfiguration;
}
