package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("naturalKeyValue")
public class NaturalKeyValue {

    @XmlElement
    private int id;

    @XmlElement
    private String attribute;

    @XmlElement
    private String value;

    /**
     * Returns a new representation of the engine value; this instance is neither read nor changed.
     */
    public NaturalKeyValue convertToUI(com.soltevo.wfa.engine.workflow.simple.NaturalKeyValue naturalKeyValueDb) {
        if (naturalKeyValueDb == null) {
            return null;
        }
        return new NaturalKeyValue(naturalKeyValueDb.getId(), naturalKeyValueDb.getAttribute(), naturalKeyValueDb.getValue());
    }

    /**
     * Returns a new engine value built from the given representation; this instance is neither
     * read nor changed.
     */
    public com.soltevo.wfa.engine.workflow.simple.NaturalKeyValue convertFromUI(NaturalKeyValue naturalKeyValue) {
        if (naturalKeyValue == null) {
            return null;
        }
        com.soltevo.wfa.engine.workflow.simple.NaturalKeyValue naturalKeyValueDb = new com.soltevo.wfa.engine.workflow.simple.NaturalKeyValue(naturalKeyValue.getAttribute(), naturalKeyValue.getValue());
        naturalKeyValueDb.setId(naturalKeyValue.getId());
        return naturalKeyValueDb;
    }
}
