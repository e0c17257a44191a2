/*
 * Carries one LDAP user's name, email, base DN and set of fully qualified group names, bound to
 * XML under the root element LdapConfiguration. Lombok adds no-argument and all-arguments
 * constructors plus accessors.
 */
package com.soltevo.wfa.rs.system.model.ldap;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "LdapConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "LdapConfiguration")
@Data
public class LdapUser {
    @XmlElement
    private String name;
    @XmlElement
    private String email;
    /**
     * In XML each group is a fullyQualifiedGroupName element inside a fullyQualifiedGroupNames
     * wrapper, while JSON uses one array with the plural name; as a Set, repeated names are kept
     * once.
     */
    @XmlElement(name = "fullyQualifiedGroupName")
    @XmlElementWrapper(name = "fullyQualifiedGroupNames")
    @JsonProperty("fullyQualifiedGroupNames")
    private Set<String> fullyQualifiedGroupNames;
    @XmlElement
    private String baseDN;

}
