/*
 * Carries the old and new password of one change request as XML or JSON. It holds no checks, so
 * comparing or validating the passwords is left to its users.
 */
package com.soltevo.wfa.rs.user.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A request to change a user's password.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("passwordChange")
@Data
public class PasswordChange {

    @XmlElement
    private String oldPassword;

    @XmlElement
    private String newPassword;
}
