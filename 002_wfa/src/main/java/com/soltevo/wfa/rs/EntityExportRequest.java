/*
 * Request body naming the entity UUIDs to export, readable from both XML and JSON; Lombok
 * generates accessors, equality and both constructors.
 */
package com.soltevo.wfa.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request listing the UUIDs of the entities to export.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "entityExportRequest")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EntityExportRequest {
    /**
     * In XML each UUID is a "uuid" element inside a "uuidList" wrapper; in JSON it is an array
     * under "uuidList".
     */
    @XmlElement(name = "uuid")
    @XmlElementWrapper(name = "uuidList")
    @JsonProperty("uuidList")
    private List<String> uuidList;
}
