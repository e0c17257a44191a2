/*
 * JAXB and Swagger model for a set of criteria, holding only a list of criterion groups that
 * serializes as criterion-group elements inside one criterion-group-list wrapper.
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
@ApiModel("criteria")
public class Criteria {

    /**
     * With the wrapper, a null list omits criterion-group-list entirely, while an empty list
     * writes an empty wrapper element.
     */
    @XmlElement(name = "criterion-group")
    @XmlElementWrapper(name = "criterion-group-list")
    private List<CriterionGroup> criterionGroupList;

}
