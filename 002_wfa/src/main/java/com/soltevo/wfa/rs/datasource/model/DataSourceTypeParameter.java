/*
 * Converts a script data source type parameter between the cache model DataProviderTypeParameter
 * and its REST form. The constructor copies the eight values in, and
 * transformToDataProvicerTypeParameter copies the same eight back out, so a round trip keeps every
 * field. JAXB and Jackson use the no-argument constructor when reading.
 */
package com.soltevo.wfa.rs.datasource.model;

import com.soltevo.wfa.cache.model.DataProviderTypeParameter;
import com.soltevo.wfa.cache.model.DataProviderTypeParameterType;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter that a script data source type declares; each data source of the type gives it a value.
 */
@XmlRootElement(name = "dataSourceTypeParameter")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "dataSourceTypeParameter")
@NoArgsConstructor
@Data
public class DataSourceTypeParameter {

    @XmlElement
    private int id;

    @XmlElement
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private boolean mandatory;

    @XmlElement
    private DataProviderTypeParameterType type;

    @XmlElement
    private String defaultValue;

    @XmlElement
    private String enumValues;

    /**
     * Copies field by field, and a null parameter throws NullPointerException. A field added to
     * either class must be added here and in the reverse method to survive a round trip.
     */
    public DataSourceTypeParameter(DataProviderTypeParameter parameter) {
        this.id = parameter.getId();
        this.uuid = parameter.getUuid();
        this.name = parameter.getName();
        this.description = parameter.getDescription();
        this.mandatory = parameter.isMandatory();
        this.type = parameter.getType();
        this.defaultValue = parameter.getDefaultValue();
        this.enumValues = parameter.getEnumValues();
    }

    /**
     * Reads only its argument, not this instance, so the REST form to convert must be passed in,
     * for example p.transformToDataProvicerTypeParameter(p). Each call builds a new
     * DataProviderTypeParameter.
     */
    public DataProviderTypeParameter transformToDataProvicerTypeParameter(DataSourceTypeParameter parameter) {
        DataProviderTypeParameter result = new DataProviderTypeParameter();
        result.setId(parameter.getId());
        result.setUuid(parameter.getUuid());
        result.setName(parameter.getName());
        result.setDescription(parameter.getDescription());
        result.setMandatory(parameter.isMandatory());
        result.setType(parameter.getType());
        result.setDefaultValue(parameter.getDefaultValue());
        result.setEnumValues(parameter.getEnumValues());
        return result;
    }
}
