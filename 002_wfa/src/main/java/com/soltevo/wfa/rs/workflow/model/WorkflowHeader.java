/*
 * Carries workflow header data for the REST layer, marshalled by JAXB from fields and exposed to
 * JSON, with Lombok supplying accessors and both constructors. convertToUI builds one of these
 * from an engine WorkflowHeader plus categories and platformCompatible given by the caller.
 * convertToFacade builds an engine header from one of these. Neither method reads the fields of
 * the instance it is called on, so any instance, even an empty one, can do the mapping.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Workflow header contains general workflow information.
 */
@XmlRootElement(name = "workflowHeader")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowHeader")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WorkflowHeader {
    
    /**
     * Id of the workflow header.
     */
    @XmlElement
    @ApiModelProperty("Id of the workflow header.")
    private int id;

    /**
     * UUID of the workflow header.
     */
    @XmlElement
    @ApiModelProperty("uuid of the workflow header.")
    private String uuid;

    /**
     * Name of the workflow header.
     */
    @XmlElement
    @ApiModelProperty("Name of the workflow header.")
    private String name;

    /**
     * Description of the workflow header.
     */
    @XmlElement
    @ApiModelProperty("Description of the workflow header.")
    private String description;

    @XmlElement
    @ApiModelProperty("Workflow header is ready for production.")
    private boolean readyForProduction;

    @XmlElement
    private String updatedBy;
    
    @XmlElement
    @ApiModelProperty("Id of the workflow header.")
    private String lockedBy;
    
    /**
     * The date is written and read through JAXBCustomDateAdapter, so that adapter sets its text
     * format.
     */
    @XmlElement
    @XmlJavaTypeAdapter(value = JAXBCustomDateAdapter.class)
    private Date updatedOn;
    
    @XmlElement    
    private Certification certification;
    
    @XmlElement
    private long deleted;
    
    @XmlElement
    private String schemeNames;
    
    @XmlElement
    private String minSoftwareVersions;
    
    /**
     * This default holds only after the no-argument constructor, for example when unmarshalled
     * input has no version; the all-argument constructor in convertToUI overwrites it with the
     * entity's value, even null.
     */
    @XmlElement
    private String version = "1.0.0";
    
    @XmlElement
    private boolean compatible = false;
    
    /**
     * In XML the list is wrapped in a categories element with one category element per entry; in
     * JSON it appears under the key categories.
     */
    @XmlElement(name = "category")
    @XmlElementWrapper(name = "categories")
    @JsonProperty(value = "categories")
    @ApiModelProperty("List of categories to which the workflow belongs.")
    private List<String> categories;
    
    @XmlElement
    private String platformCompatible;

    public WorkflowHeader convertToUI(com.soltevo.wfa.engine.workflow.WorkflowHeader workflowHeaderEntity, List<String> categories,String platformCompatible){
	
	// The Lombok all-argument constructor takes the fields in declaration order, so these
	// arguments must follow that order. Reordering or adding a field shifts the positions, and
	// since many fields are Strings, a swap can still compile yet put values in the wrong fields.
	return new WorkflowHeader(workflowHeaderEntity.getId(), workflowHeaderEntity.getUuid(), workflowHeaderEntity.getName(), workflowHeaderEntity.getDescription(),
		workflowHeaderEntity.isReadyForProduction(), workflowHeaderEntity.getUpdatedBy(), workflowHeaderEntity.getLockedBy(), workflowHeaderEntity.getUpdatedOn(), 
		workflowHeaderEntity.getCertification(), workflowHeaderEntity.getDeleted(), workflowHeaderEntity.getSchemeNames(), workflowHeaderEntity.getMinSoftwareVersions(),
		workflowHeaderEntity.getVersion(), workflowHeaderEntity.isCompatible(), categories,platformCompatible);
    }
    
    public com.soltevo.wfa.engine.workflow.WorkflowHeader convertToFacade(WorkflowHeader workflowHeaderUI) {

	// The engine constructor takes only these ten values, so the rest are set below.
	com.soltevo.wfa.engine.workflow.WorkflowHeader workflowHeader = new com.soltevo.wfa.engine.workflow.WorkflowHeader(
		workflowHeaderUI.getId(), workflowHeaderUI.getUuid(), workflowHeaderUI.getName(), workflowHeaderUI.getDescription(),
		workflowHeaderUI.isReadyForProduction(), workflowHeaderUI.getUpdatedBy(), workflowHeaderUI.getLockedBy(),
		workflowHeaderUI.getUpdatedOn(), workflowHeaderUI.getCertification(), workflowHeaderUI.getSchemeNames());

	// These setters copy the fields the constructor lacks. Categories and platformCompatible have
	// no counterpart here and are dropped, so a round trip through both methods loses them.
	workflowHeader.setCompatible(workflowHeaderUI.isCompatible());
	workflowHeader.setDeleted(workflowHeaderUI.getDeleted());
	workflowHeader.setMinSoftwareVersions(workflowHeaderUI.getMinSoftwareVersions());
	workflowHeader.setVersion(workflowHeaderUI.getVersion());

	return workflowHeader;
    }
}
