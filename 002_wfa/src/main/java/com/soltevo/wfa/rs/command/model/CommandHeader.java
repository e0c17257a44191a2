/*
 * Summarizes one command for listing, written to XML by field and to JSON with null fields left
 * out, so an unset description or minSoftwareVersions disappears from JSON.
 */
package com.soltevo.wfa.rs.command.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.common.entity.Certification;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommandHeader {

    /**
     * A primitive, so NON_NULL never drops it and an unset id is written as 0.
     */
    @XmlElement
    private int id;

    @XmlElement
    private String name;

    /**
     * Defaults to an empty string rather than null, so it still appears in JSON when never
     * assigned.
     */
    @Setter
    @XmlElement
    private String schemeNames = "";

    @XmlElement
    private String description;

    @XmlElement
    private Certification certification;

    @XmlElement
    private CommandType type;

    @XmlElement
    @Setter
    private String minSoftwareVersions;

    /**
     * A primitive false by default, so it is always present in JSON output.
     */
    @Setter
    @XmlElement
    private boolean compatible = false;
}
