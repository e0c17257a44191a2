/*
 * Carries a user between the REST layer and clients as XML or JSON and has no conversion code of
 * its own. Identity and role fields sit beside per-event notification switches and interface
 * flags, and the RESTEasy links travel in XML only.
 */
package com.soltevo.wfa.rs.user.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.users.UserRoleType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * A WFA user, local or from LDAP. A name "domain\name" is given apart as domain and name. The
 * passwords are only read from requests.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("user")
@Data
public class User {

    /**
     * Serves as both the XML ID and an attribute of the user element, so other elements in the
     * same XML document can refer to the user by name.
     */
    @XmlID
    @XmlAttribute
    @ApiModelProperty("Name of the user.")
    private String name;

    @XmlElement
    private int id;

    /**
     * Left out of JSON while null, so a response built without a password has no password key. The
     * oldPassword field below works the same way.
     */
    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @ApiModelProperty("Password of the user.")
    private String password;

    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String oldPassword;

    @XmlElement
    @ApiModelProperty("Domain of an LDAP user.")
    private String domain;

    @XmlElement
    @ApiModelProperty("LDAP group through which the user has its role.")
    private String groupName;

    @XmlElement
    @ApiModelProperty("Role performed by the user.")
    private UserRoleType roleType;

    @XmlElement
    @ApiModelProperty("Whether the user comes from LDAP.")
    private boolean ldap;

    /**
     * In XML each name is a category element inside a categories wrapper, and JSON names the array
     * categories. The list has no initial value, so it can be null.
     */
    @XmlElement(name = "category")
    @XmlElementWrapper(name = "categories")
    @JsonProperty("categories")
    @ApiModelProperty("List of categories that the user has access to. Applicable only for \"Operator\" "
            + "and \"Approver\" role types.")
    private List<String> categories;

    @XmlElement
    @ApiModelProperty("Email id of the user.")
    private String email;

    /**
     * Stored apart from the per-event flags that follow, and this class links none of them, so
     * each flag is set and read on its own.
     */
    @XmlElement
    private boolean notificationsEnabled;

    @XmlElement
    private boolean notifyAcquisitionFailed;

    @XmlElement
    private boolean notifyExecutionStart;

    @XmlElement
    private boolean notifyExecutionEnd;

    @XmlElement
    private boolean notifyExecutionFailed;

    @XmlElement
    private boolean notifyExecutionPaused;

    @XmlElement
    private boolean notifyExecutionPlanning;

    @XmlElement
    private boolean checklistDisplayed;

    @XmlElement
    private boolean introDisplayed;

    @XmlElement
    private boolean tourVisited;

    /**
     * RESTEasy link data, written in XML through the element reference and hidden from JSON.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
