package com.soltevo.wfa.rs;

import com.soltevo.wfa.rs.workflow.model.JobRepresentation;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RESTFul resource to represent one page of a list, with the tag that asks for the next page (null on the last).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(JobRepresentation.class)
@ApiModel(value = "result")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Result {
    @XmlAnyElement(lax = true)
    @XmlElementWrapper(name = "records")
    private List<?> records;

    @XmlElement
    private String nextTag;
}
