/*
 * Reports the installed license as XML or JSON, with no logic of its own beyond the Lombok
 * accessors and constructors.
 */
package com.soltevo.wfa.rs.system.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The installed license key with its expiration as the license facade reports it.
 */
@XmlRootElement(name = "license")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "license")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class License {

    /**
     * The all-arguments constructor takes key, expirationDate, expired and type in this declared
     * order, so reordering the fields breaks its callers.
     */
    @XmlElement
    @ApiModelProperty(value = "License key.")
    private String key;

    /**
     * Kept as text; nothing here parses it or derives expired from it.
     */
    @XmlElement
    @ApiModelProperty(value = "Expiration date of the license.")
    private String expirationDate;

    @XmlElement
    @ApiModelProperty(value = "Whether the license has expired.")
    private boolean expired;

    @XmlElement
    @ApiModelProperty(value = "Type of the license.")
    private String type;
}
