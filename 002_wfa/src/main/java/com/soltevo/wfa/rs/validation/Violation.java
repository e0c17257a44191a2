package com.soltevo.wfa.rs.validation;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RESTFul resource to represent one constraint violation of a request: where it lies, the rejected value
 * and the message.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("violation")
@Data
@NoArgsConstructor
public class Violation {

    /** Part of the request that holds the rejected value. */
    public enum PropertyType {
        QUERY_PARAMETER, PATH_PARAMETER, HEADER_PARAMETER, BODY
    }

    @XmlElement
    private PropertyType propertyType;

    @XmlElement
    private String propertyPath;

    @XmlElement
    private String value;

    @XmlElement
    private String message;
}
