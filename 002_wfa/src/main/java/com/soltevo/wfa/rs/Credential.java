package com.soltevo.wfa.rs;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RESTFul resource to represent the user name and password of a login.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "credential")
@Data
@NoArgsConstructor
public class Credential {
    @XmlElement
    private String username;

    @XmlElement
    private String password;
}
