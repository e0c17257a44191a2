/*
 * Carries one LDAP group's settings between the REST layer and its clients. It is serialized as
 * XML through JAXB field access and as JSON through Jackson, with Swagger annotations describing
 * it. Lombok's @Data supplies the accessors, equals, hashCode and toString, so the fields make up
 * the whole model. The name is written as an XML attribute and the other fields become elements.
 * The rest field holds discovered service links for XML output and is left out of JSON.
 */
package com.soltevo.wfa.rs.user.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("ldapGroup")
@Data
public class LdapGroup {

    @XmlAttribute
    @ApiModelProperty("Name of the LDAP group.")
    private String name;

    @XmlElement
    private int id;

    @XmlElement
    @ApiModelProperty("Role performed by the LDAP group. Possible values")
    private UserRoleType roleType;

    /**
     * In XML this becomes a categories element holding one category element per entry, and in JSON
     * a plain array named categories; the Swagger note limits it to the Operator and Approver role
     * types.
     */
    @XmlElement(name = "category")
    @XmlElementWrapper(name = "categories")
    @JsonProperty("categories")
    @ApiModelProperty("List of categories that the LDAP group has access to. Applicable only for \"Operator\" "
            + "and \"Approver\" role types.")
    private List<String> categories;

    @XmlElement(name = "email")
    @JsonProperty("email")
    @ApiModelProperty("Email id by the LDAP group.")
    private String email;

    /**
     * Master switch beside the five per-event flags that follow; nothing in the class ties them
     * together, so each flag is stored exactly as set.
     */
    @XmlElement(name = "notificationsEnabled")
    @JsonProperty("notificationsEnabled")
    private boolean notificationsEnabled;

    @XmlElement(name = "notifyExecutionStart")
    @JsonProperty("notifyExecutionStart")
    private boolean notifyExecutionStart;

    @XmlElement(name = "notifyExecutionEnd")
    @JsonProperty("notifyExecutionEnd")
    private boolean notifyExecutionEnd;

    @XmlElement(name = "notifyExecutionFailed")
    @JsonProperty("notifyExecutionFailed")
    private boolean notifyExecutionFailed;

    @XmlElement(name = "notifyExecutionPaused")
    @JsonProperty("notifyExecutionPaused")
    private boolean notifyExecutionPaused;

    @XmlElement(name = "notifyExecutionPlanning")
    @JsonProperty("notifyExecutionPlanning")
    private boolean notifyExecutionPlanning;

    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    /**
     * Stores each argument as given, and the categories list is kept by reference, so later
     * changes to the caller's list show through this object.
     */
    public LdapGroup(String name, int id, UserRoleType roleType, List<String> categories, String email,
            boolean notificationsEnabled, boolean notifyExecutionStart, boolean notifyExecutionEnd,
            boolean notifyExecutionFailed, boolean notifyExecutionPaused, boolean notifyExecutionPlanning,
            RESTServiceDiscovery rest) {
        this.name = name;
        this.id = id;
        this.roleType = roleType;
        this.categories = categories;
        this.email = email;
        this.notificationsEnabled = notificationsEnabled;
        this.notifyExecutionStart = notifyExecutionStart;
        this.notifyExecutionEnd = notifyExecutionEnd;
        this.notifyExecutionFailed = notifyExecutionFailed;
        this.notifyExecutionPaused = notifyExecutionPaused;
        this.notifyExecutionPlanning = notifyExecutionPlanning;
        this.rest = rest;
    }

    /**
     * JAXB and Jackson need this constructor: they create the object empty and then fill its
     * fields.
     */
    public LdapGroup() {
    }


}
