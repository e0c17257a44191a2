package com.soltevo.wfa.rs.workflow.detail.module;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.workflow.model.ReturnParameter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

/**
 * Java representation of the workflow to be sent to client in xml format.
 */
@XmlRootElement(name = "workflow")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowDetailRepresentation")
@Data
public class WorkflowDetailRepresentation {
    @XmlElement(name = "id")
    private int id;
    @XmlAttribute
    @ApiModelProperty(value = "UUID that uniquely identifies the workflow.")
    private String uuid;
    @XmlElement
    @ApiModelProperty(value = "Name of the workflow.")
    private String name;
    @XmlElement
    @ApiModelProperty(value = "Description of the workflow.")
    private String description;
    @XmlElement
    @ApiModelProperty(value = "Certified by, possible values are: NONE, PS, COMMUNITY, USER_LOCKED and NETAPP.")
    private String certification;
    @XmlElement
    @ApiModelProperty(value = "Minimum Data ONTAP version of the storage system required for the workflow execution.")
    private String minONTAPVersion;
    @XmlElement
    @ApiModelProperty(value = "Minimum software version required for the workflow execution.")
    private String minSoftwareVersions;
    @XmlElement
    @ApiModelProperty(value = "Indicated the version of the workflow and has elements for major, minor, and revision.")
    private Version version;
    /**
     * In XML each entry is a "category" element inside a "categories" wrapper. In JSON, Jackson
     * writes a single "categories" array.
     */
    @XmlElement(name = "category")
    @JsonProperty("categories")
    @XmlElementWrapper(name = "categories")
    @ApiModelProperty(value = "List of categories to which the workflow belongs.")
    private List<String> categories;
    @XmlElement(name = "userInputGroup")
    @XmlElementWrapper(name = "userInputGroups")
    @JsonProperty("userInputGroups")
    @ApiModelProperty(value = "A collection of user input group for this workflow.")
    private List<UserInputGroup> userInputGroups;
    @XmlElement(name = "returnParameter")
    @XmlElementWrapper(name = "returnParameters")
    @JsonProperty("returnParameters")
    @ApiModelProperty(value = "A collection of possible return parameters that will be returned after the workflow is executed or previewed.")
    private List<ReturnParameter> returnParameters;
    @XmlElement
    private String customUriPath;
    //Custom uri path used for the atom link; not written as an XML element.
    @XmlTransient
    private String customUriPathForAtomLink;
    @XmlElement
    private CustomHttpMethodType customHttpMethodType;
    @XmlElement
    private boolean readyForProduction;
    @XmlElement
    private boolean considerReservedElements;
    @XmlElement
    private boolean enableElementExistenceValidation;
    @XmlElement
    private String schemeNames;
    @XmlElement
    private boolean helpContentAvailable;
    @XmlElement
    private String cloneSourceWorkflowUuid;
    @XmlElement
    private String updatedBy;
    @XmlElement
    private Date updatedOn;
    /**
     * These collections start empty, so an object built with the no-arg constructor never returns
     * null from their getters. JAXB then writes an empty wrapper element instead of omitting it.
     */
    @XmlElement(name = "row")
    @XmlElementWrapper(name = "rows")
    private List<WorkflowRow> rows = new ArrayList<>();
    /**
     * Being a HashSet, entries equal under FindChart's equals are kept once, and their output
     * order is not fixed.
     */
    @XmlElement(name = "findChart")
    @XmlElementWrapper(name = "findCharts")
    private Set<FindChart> findCharts = new HashSet<>();
    @XmlElement(name = "workflowConstant")
    @XmlElementWrapper(name = "workflowConstants")
    private List<WorkflowConstant> workflowConstants = new ArrayList<>();
    @XmlElement(name = "workflowCommand")
    @XmlElementWrapper(name = "workflowCommands")
    private List<WorkflowCommand> workflowCommands = new ArrayList<>();
    @XmlElement
    private long deleted;
    @XmlElement
    private String lockedBy;
    @XmlElement
    private String platformCompatible;

    /**
     * Instantiates a new workflow detail representation.
     *
     */
    public WorkflowDetailRepresentation() {
        // Default constructor needed for serialization
    }


    /**
     * Instantiates a new workflow representation.
     *
     * @param id the id of the workflow
     * @param uuid the uuid of the workflow
     * @param name the name of the workflow
     * @param description the description of the workflow
     * @param certification the certified by
     * @param minONTAPVersion the min ONTAP version of the storage system required for the workflow execution
     * @param minSoftwareVersions the min software version required for the workflow execution
     * @param version the version
     * @param categories the categories to which the workflow belongs
     * @param userInputGroups the user input groups
     * @param returnParameters the return parameters
     * @param customUriPath the custom uri path
     * @param customUriPathForAtomLink the custom uri path for atom link
     * @param customHttpMethodType the custom http method type
     * @param readyForProduction the ready for production flag
     * @param considerReservedElements the consider reserved elements flag
     * @param enableElementExistenceValidation the enable element existence validation
     * @param schemeNames the schema names
     * @param helpContentAvailable the help content available flag
     * @param cloneSourceWorkflowUuid the clone source workflow uuid
     * @param updatedBy the user updating the workflow
     * @param updatedOn the date of update
     * @param rows the rows
     * @param findCharts the find charts
     * @param workflowConstants the workflow constants
     * @param workflowCommands the workflow commands
     * @param deleted whether the workflow is deleted or not
     * @param lockedBy the user who locked this workflow for editing
     */
    public WorkflowDetailRepresentation(int id, String uuid, String name, String description, String certification,
            String minONTAPVersion, String minSoftwareVersions, Version version, List<String> categories,
            List<UserInputGroup> userInputGroups, List<ReturnParameter> returnParameters, String customUriPath,
            String customUriPathForAtomLink, CustomHttpMethodType customHttpMethodType, boolean readyForProduction,
            boolean considerReservedElements, boolean enableElementExistenceValidation, String schemeNames,
            boolean helpContentAvailable, String cloneSourceWorkflowUuid, String updatedBy, Date updatedOn,
            List<WorkflowRow> rows, Set<FindChart> findCharts, List<WorkflowConstant> workflowConstants,
            List<WorkflowCommand> workflowCommands, long deleted, String lockedBy) {
        super();
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.certification = certification;
        this.minONTAPVersion = minONTAPVersion;
        this.minSoftwareVersions = minSoftwareVersions;
        this.version = version;
        this.categories = categories;
        this.userInputGroups = userInputGroups;
        this.returnParameters = returnParameters;
        // The constructor assigns both paths independently rather than calling setCustomUriPath.
        // The caller's atom link path is kept even if it is not the custom path minus its first
        // character.
        this.customUriPath = customUriPath;
        this.customUriPathForAtomLink = customUriPathForAtomLink;
        this.customHttpMethodType = customHttpMethodType;
        this.readyForProduction = readyForProduction;
        this.considerReservedElements = considerReservedElements;
        this.enableElementExistenceValidation = enableElementExistenceValidation;
        this.schemeNames = schemeNames;
        this.helpContentAvailable = helpContentAvailable;
        this.cloneSourceWorkflowUuid = cloneSourceWorkflowUuid;
        this.updatedBy = updatedBy;
        this.updatedOn = updatedOn;
        // The caller's collections are stored by reference, not copied, so later changes to them
        // show up here. A null argument replaces the empty default, and the getter then returns
        // null.
        this.rows = rows;
        this.findCharts = findCharts;
        this.workflowConstants = workflowConstants;
        this.workflowCommands = workflowCommands;
        this.deleted = deleted;
        // platformCompatible is not a constructor parameter, so it stays null until its setter is
        // called.
        this.lockedBy = lockedBy;
    }


    /**
     * Sets the custom uri path.
     * 
     * @param customUriPath the new custom uri path
     */
    public void setCustomUriPath(final String customUriPath) {
        // This setter is written by hand, so Lombok's @Data does not generate one. Every call
        // recomputes customUriPathForAtomLink, overwriting any value set earlier through its own
        // setter. For example, "/volumes" gives "volumes" and "/" gives "". Null and "" are passed
        // through unchanged, so substring is never called on them.
        this.customUriPath = customUriPath;
        //The atom link path is the custom uri path without its first character.
        this.customUriPathForAtomLink = StringUtils.isEmpty(customUriPath) ? customUriPath : customUriPath.substring(1);
    }
}
