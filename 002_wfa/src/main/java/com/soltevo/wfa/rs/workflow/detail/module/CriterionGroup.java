/*
 * One group of criteria for the XML and Swagger model, pairing a free-text SQL condition string
 * with its criteria, which are written as criterion elements inside a criterion-list wrapper.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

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

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("criterionGroup")
public class CriterionGroup {

    @XmlElement(name = "sqlCondition")
    private String sqlCondition;

    /**
     * A null list leaves out the criterion-list wrapper; an empty list writes the wrapper with no
     * children.
     */
    @XmlElement(name = "criterion")
    @XmlElementWrapper(name = "criterion-list")
    private List<Criterion> criterionList ;
}
