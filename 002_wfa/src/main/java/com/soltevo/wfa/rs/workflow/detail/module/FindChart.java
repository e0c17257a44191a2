/*
 * Describes a find chart by id, name and description, with a root node held apart from the flat
 * list of nodes; JAXB maps the fields and Lombok the accessors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("findChart")
public class FindChart {

    @XmlElement
    private int id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private FindChartNode root;

    /**
     * Empty after the no-argument constructor, so nodes can be added through the getter at once.
     */
    @XmlElement(name = "node")
    @XmlElementWrapper(name = "nodes")
    private List<FindChartNode> nodes = new ArrayList<>();
}
