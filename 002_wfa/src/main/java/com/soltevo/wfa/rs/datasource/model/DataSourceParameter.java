/*
 * One name and value pair from a data source's script parameters, serialized as XML or JSON;
 * Lombok supplies both constructors and the accessors.
 */
package com.soltevo.wfa.rs.datasource.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Value of one script parameter of a data source.
 */
@XmlRootElement(name = "dataSourceParameter")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "dataSourceParameter")
@NoArgsConstructor
@AllArgsConstructor
@Data
public class DataSourceParameter {

    @XmlElement
    private int id;

    @XmlElement
    @ApiModelProperty(value = "Name of the data source type's parameter.")
    private String parameterName;

    @XmlElement
    @ApiModelProperty(value = "Value of the parameter.")
    private String value;
}
