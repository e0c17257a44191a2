/*
 * Carries one configuration validation result to REST clients and is filled by transform from a
 * ValidationItem. Type, database id and validity are attributes of the validationItem element;
 * identifiers and message are child elements.
 */
package com.soltevo.wfa.rs.configuration.model;

import com.soltevo.wfa.common.WfaModelTransformer;
import com.soltevo.wfa.ui.domain.validation.ValidationItem;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * RESTFul resource to represent one item of the configuration validation.
 */
@XmlRootElement(name = "validationItem")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "validationRepresentation")
@Data
public class ValidationRepresentation implements WfaModelTransformer<ValidationItem> {

    @XmlAttribute
    @ApiModelProperty("Kind of the item, e.g. alias or step; blank for a generic input error.")
    private String type;

    @XmlElement
    @ApiModelProperty("Identifiers the item refers to.")
    private String identifiers;

    @XmlElement
    @ApiModelProperty("Error message.")
    private String message;

    @XmlAttribute
    @ApiModelProperty("Database id of the object the item refers to.")
    private int databaseId;

    @XmlAttribute
    private boolean valid;

    @Override
    public void transform(ValidationItem validationItem) {
        // Copies all five values from the item, and a null item throws NullPointerException at the
        // first getter. Until transform runs, databaseId is 0 and valid is false.
        this.type = validationItem.getType();
        this.identifiers = validationItem.getIdentifiers();
        this.message = validationItem.getMessage();
        this.databaseId = validationItem.getDatabaseId();
        this.valid = validationItem.isValid();
    }
}
