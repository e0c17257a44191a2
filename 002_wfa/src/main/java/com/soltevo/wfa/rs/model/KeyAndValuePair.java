package com.soltevo.wfa.rs.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RESTFul resource to represent a key and its value, such as a parameter name and the value passed for it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "keyAndValuePair")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class KeyAndValuePair {
    @XmlElement
    private String key;

    @XmlElement
    private String value;
}
