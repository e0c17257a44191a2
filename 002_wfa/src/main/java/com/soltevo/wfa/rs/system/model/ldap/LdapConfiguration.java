/*
 * Converts LDAP login settings between the REST model, exposed as XML and JSON, and the internal
 * LdapConfigurationDto. The DTO constructor copies every scalar field and maps the server list
 * through ldapServersFromDto, which strips bind passwords. toDto builds a new DTO and maps the
 * servers back through ldapServersToDto. When no server list is set, toDto instead derives one
 * server per comma-separated entry of ldapServerUrlList. The two server classes share the simple
 * name LdapServer, so the one from the config package is always written fully qualified.
 */
package com.soltevo.wfa.rs.system.model.ldap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.ldap.LdapConfigurationDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;

@XmlRootElement(name = "LdapConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "LdapConfiguration")
@Data
@NoArgsConstructor
public class LdapConfiguration {

    /**
     * Mandatory fields carry validation messages and Swagger required flags. The role group fields
     * further down have neither and may be left null.
     */
    @NotNull(message = "enabled is mandatory")
    @ApiModelProperty(value = "Determines whether LDAP login is enabled or not.", required = true)
    @XmlElement
    private boolean enabled;

    @NotNull(message = "ldapServerUrlList is mandatory")
    @ApiModelProperty(value = "Comma separated list of URL addresses of the LDAP servers. Authentication will occur at the same order as specified URLs.", required = true, example = "ldap://<ldap-server-address>")
    @XmlElement
    private String ldapServerUrlList;

    @NotNull(message = "usernameAttribute is mandatory")
    @ApiModelProperty(value = "Name of the LDAP attribute identifying the user's name.", required = true, example = "sAMAccountName")
    @XmlElement
    private String usernameAttribute;

    @NotNull(message = "searchTimeOutSeconds is mandatory")
    @ApiModelProperty(value = "Maximum time (in seconds) to wait for an LDAP search to complete.", required = true, example = "10")
    @XmlElement
    private int searchTimeOutSeconds;

    @NotNull(message = "distinguishedNameAttribute is mandatory")
    @ApiModelProperty(value = "Name of the LDAP attribute identifying the user's distinguished name.", required = true, example = "distinguishedName")
    @XmlElement
    private String distinguishedNameAttribute;

    @NotNull(message = "mailAttribute is mandatory")
    @ApiModelProperty(value = "Name of the LDAP attribute containing the user's email.", required = true, example = "mail")
    @XmlElement
    private String mailAttribute;

    @NotNull(message = "groupMembershipAttribute is mandatory")
    @ApiModelProperty(value = "Name of the LDAP attribute which is used to determine the user's roles.", required = true, example = "memberOf")
    @XmlElement
    private String groupMembershipAttribute;

    @ApiModelProperty(value = "Comma separated list of the LDAP groups that identifies the user as having \"Admin\" role.")
    @XmlElement
    private String adminGroups;

    @ApiModelProperty(value = "Comma separated list of the LDAP groups that identifies the user as having \"Architect\" role.")
    @XmlElement
    private String architectGroups;

    @ApiModelProperty(value = "Comma separated list of the LDAP groups that identifies the user as having \"Operator\" role.")
    @XmlElement
    private String operatorGroups;

    @ApiModelProperty(value = "Comma separated list of the LDAP groups that identifies the user as having \"Guest\" role.")
    @XmlElement
    private String guestGroups;

    @ApiModelProperty(value = "Comma separated list of the LDAP groups that identifies the user as having \"Approver\" role.")
    @XmlElement
    private String approverGroups;

    /**
     * Written in XML as ldapServer items inside an ldapServers wrapper element, and in JSON as an
     * ldapServers array. When it is null, toDto falls back to ldapServerUrlList.
     */
    @XmlElement(name = "ldapServer")
    @XmlElementWrapper(name = "ldapServers")
    @JsonProperty("ldapServers")
    @ApiModelProperty(value = "List of LDAP servers and its configuration details")
    private List<LdapServer> ldapServers;

    /**
     * Link discovery data for RESTEasy that appears only in XML, because JsonIgnore keeps it out
     * of JSON. Neither conversion reads or writes it.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    /**
     * Copies each field from the DTO through its getter. The DTO's server list must be non-null,
     * because ldapServersFromDto iterates it directly.
     */
    public LdapConfiguration(LdapConfigurationDto ldapConfigurationDto) {
        enabled =  ldapConfigurationDto.isEnabled();
        ldapServerUrlList = ldapConfigurationDto.getLdapServerUrlList();
        usernameAttribute = ldapConfigurationDto.getUsernameAttribute();
        searchTimeOutSeconds = ldapConfigurationDto.getSearchTimeOutSeconds();
        distinguishedNameAttribute = ldapConfigurationDto.getDistinguishedNameAttribute();
        mailAttribute = ldapConfigurationDto.getMailAttribute();
        groupMembershipAttribute = ldapConfigurationDto.getGroupMembershipAttribute();
        adminGroups = ldapConfigurationDto.getAdminGroups();
        architectGroups = ldapConfigurationDto.getArchitectGroups();
        operatorGroups = ldapConfigurationDto.getOperatorGroups();
        approverGroups = ldapConfigurationDto.getApproverGroups();
        guestGroups = ldapConfigurationDto.getGuestGroups();
        ldapServers = ldapServersFromDto(ldapConfigurationDto.getLdapServers());
    }

    /**
     * Arguments are positional, so their order must match the DTO constructor's parameters; here
     * guestGroups comes before approverGroups. ldapServerUrlList is passed along with the server
     * list so that a model read without servers still yields DTO servers.
     */
    public LdapConfigurationDto toDto() {
        return new LdapConfigurationDto(enabled, ldapServerUrlList, usernameAttribute, searchTimeOutSeconds,
                distinguishedNameAttribute, mailAttribute, groupMembershipAttribute, adminGroups, architectGroups, operatorGroups, guestGroups, approverGroups, ldapServersToDto(ldapServers,ldapServerUrlList));
    }

    /**
     * Builds a new model list with one entry per DTO server, copying the URL, bind username and
     * base DN. An empty input gives an empty list.
     */
    public List<LdapServer> ldapServersFromDto(List<com.soltevo.wfa.ldap.config.LdapServer> ldapServersFromDto)
    {
        List<LdapServer> ldapServers = new ArrayList<>();

        for(com.soltevo.wfa.ldap.config.LdapServer serverFromDto : ldapServersFromDto)
        {
            LdapServer server = new LdapServer();
            server.setUrl(serverFromDto.getUrl());
            server.setBindUsername(serverFromDto.getBindUsername());
            // As a result, a model built here and sent back through toDto carries a null bind
            // password into the DTO.
            server.setBindPassword(null); //senha não pode ser retornada
            server.setBaseDistinguishedName(serverFromDto.getBaseDN());
            ldapServers.add(server);
        }
        return ldapServers;
    }

    /**
     * Chooses between two sources: the explicit server list when it is present, otherwise the URL
     * list string. The string is read only when ldapServers is null.
     */
    public List<com.soltevo.wfa.ldap.config.LdapServer>  ldapServersToDto(List<LdapServer> ldapServers, String serverUrlList)
    {
        List<com.soltevo.wfa.ldap.config.LdapServer> ldapServersToDto;
        if(ldapServers == null){
            List<String> ldapServersFromUrl = Arrays.asList(serverUrlList.split(","));
            ldapServersToDto = ldapServersFromUrl.stream().map(url -> {
                                                    com.soltevo.wfa.ldap.config.LdapServer server = new com.soltevo.wfa.ldap.config.LdapServer(url);
                                                    return server;}).collect(Collectors.toList());
        }
        else{
            // Copies the URL, bind username, bind password and base DN field for field, mapping
            // baseDistinguishedName to the DTO's baseDN. The order of the servers is kept.
            ldapServersToDto = ldapServers.stream().map(server -> {
                com.soltevo.wfa.ldap.config.LdapServer serverToDto = new com.soltevo.wfa.ldap.config.LdapServer();
                serverToDto.setUrl(server.getUrl());
                serverToDto.setBindUsername(server.getBindUsername());
                serverToDto.setBindPassword(server.getBindPassword());
                serverToDto.setBaseDN(server.getBaseDistinguishedName());
                return serverToDto;
            }).collect(Collectors.toList());
        }
        return ldapServersToDto;
    }
}
