/*
 * Describes one entity in an import for the REST layer, serialized as XML attributes of an
 * importEntity element. Its state is filled by transform, which copies five fields from the UI
 * domain's DarEntityInfo.
 */
package com.soltevo.wfa.rs.backup.model;

import com.soltevo.wfa.common.WfaModelTransformer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "importEntity")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "importEntityRepresentation")
@Data
public class ImportEntityRepresentation implements WfaModelTransformer<com.soltevo.wfa.ui.domain.dar.DarEntityInfo> {

    @XmlAttribute
    @ApiModelProperty("Name of the entity.")
    private String name;

    @XmlAttribute
    @ApiModelProperty("Existence state, e.g. New, Existing.")
    private String existenceState;

    @XmlAttribute
    @ApiModelProperty("Entity type, e.g. TabularWorkflow, CommandDefinition.")
    String type;

    @XmlAttribute
    @ApiModelProperty("Existing entity version.")
    private String existingVersion;

    @XmlAttribute
    @ApiModelProperty("Imported entity version.")
    private String importedVersion;

    /**
     * Overwrites every field from the given source; a null source throws NullPointerException at
     * the first getter.
     */
    @Override
    public void transform(com.soltevo.wfa.ui.domain.dar.DarEntityInfo darEntityInfo) {
        this.name = darEntityInfo.getName();
        this.existenceState = darEntityInfo.getExistenceState();
        this.type = darEntityInfo.getType();
        this.existingVersion = darEntityInfo.getExistingVersion();
        // Field names differ here: the imported version is taken from the source's darVersion.
        this.importedVersion = darEntityInfo.getDarVersion();
    }
}
