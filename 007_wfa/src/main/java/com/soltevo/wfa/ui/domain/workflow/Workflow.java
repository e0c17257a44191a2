/*
 * Holds the whole editable description of one workflow as a mutable bean. It covers identity and
 * metadata strings, certification and version, and the rows, user input groups, find charts,
 * return parameters, constants and commands that make up the workflow. It also carries display and
 * validation flags and an optional custom URI path with its HTTP method. Either constructor can be
 * used, after which setters fill or replace any part; nothing is validated or copied on the way
 * in. Getters hand out the live collections. equals and hashCode cover every field except id, so
 * two workflows stored under different ids but with the same content compare equal.
 */
package com.soltevo.wfa.ui.domain.workflow;

import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class defines an instance of a workflow. See also {@link WorkflowCommand}.
 */
public class Workflow {

    /**
     * Not part of equals or hashCode; among the three, only toString shows it.
     */
    private int id;
    private String name;
    private String uuid;
    /**
     * Starts as NONE under both constructors, since neither assigns it.
     */
    private Certification certification = Certification.NONE;
    private String description;
    private String categoriesCsv;
    /**
     * The collection fields start empty rather than null under the no-arg constructor. The full
     * constructor and the setters may still replace them with null, which equals, hashCode and
     * toString all tolerate.
     */
    private List<Row> rows = new ArrayList<Row>();
    private List<UserInputGroup> userInputGroups = new ArrayList<UserInputGroup>();
    private Set<FindChart> findCharts = new HashSet<FindChart>();
    private boolean readyForProduction;
    private WorkflowDisplaySettings displaySettings;
    private List<ReturnParameter> returnParameters = new ArrayList<ReturnParameter>();
    private List<WorkflowConstant> workflowConstants = new ArrayList<WorkflowConstant>();
    private boolean considerReservedElements;
    private boolean enableElementExistenceValidation;
    private List<WorkflowCommand> workflowCommands = new ArrayList<WorkflowCommand>();
    private String minSoftwareVersions;
    /**
     * Default version string kept by both constructors until setVersion replaces it.
     */
    private String version = "1.0.0";
    private String schemeNames;
    private boolean helpContentAvailable;
    private String cloneSourceWorkflowUuid;
    private String updatedBy;
    private String updatedOn;

    private String customUriPath;
    /**
     * POST unless changed; like certification, it is compared by reference in equals.
     */
    private CustomHttpMethodType customHttpMethodType = CustomHttpMethodType.POST;

    /**
     * Stores each argument as given: the lists and set are shared with the caller, not copied, so
     * later changes made through the caller's references show up here. Fields it does not take
     * keep their field initializers, for example uuid and displaySettings stay null, version stays
     * "1.0.0" and the HTTP method stays POST.
     */
    public Workflow(int id, String name, String description, String categoriesCsv, List<Row> rows, List<UserInputGroup> userInputGroups, Set<FindChart> findCharts, boolean isReadyForProduction, List<ReturnParameter> returnParameters,
                    List<WorkflowConstant> workflowConstants,
                    List<WorkflowCommand> workflowCommands) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.categoriesCsv = categoriesCsv;
        this.rows = rows;
        this.userInputGroups = userInputGroups;
        this.findCharts = findCharts;
        this.readyForProduction = isReadyForProduction;
        this.returnParameters = returnParameters;
        this.workflowConstants = workflowConstants;
        this.workflowCommands = workflowCommands;
    }

    /**
     * Leaves every field at its initializer: collections empty, strings and displaySettings null,
     * other booleans false, id 0, certification NONE.
     */
    public Workflow() {
        super();
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategoriesCsv() {
        return this.categoriesCsv;
    }

    public void setCategoriesCsv(String categoriesCsv) {
        this.categoriesCsv = categoriesCsv;
    }

    /**
     * Returns the stored list itself, so adding or removing rows through it changes this workflow,
     * including what its equals and hashCode return.
     */
    public List<Row> getRows() {
        return this.rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    public List<UserInputGroup> getUserInputGroups() {
        return this.userInputGroups;
    }

    public void setUserInputGroups(List<UserInputGroup> userInputGroups) {
        this.userInputGroups = userInputGroups;
    }

    public Set<FindChart> getFindCharts() {
        return findCharts;
    }

    public void setFindCharts(Set<FindChart> findCharts) {
        this.findCharts = findCharts;
    }

    public void setReadyForProduction(boolean readyForProduction) {
        this.readyForProduction = readyForProduction;
    }

    public boolean isReadyForProduction() {
        return readyForProduction;
    }


    public WorkflowDisplaySettings getDisplaySettings() {
        return displaySettings;
    }

    public void setDisplaySettings(WorkflowDisplaySettings displaySettings) {
        this.displaySettings = displaySettings;
    }

    public List<ReturnParameter> getReturnParameters() {
        return returnParameters;
    }

    public void setReturnParameters(List<ReturnParameter> returnParameters) {
        this.returnParameters = returnParameters;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Certification getCertification() {
        return certification;
    }

    public void setCertification(Certification certification) {
        this.certification = certification;
    }


    public boolean isConsiderReservedElements() {
        return considerReservedElements;
    }

    public void setConsiderReservedElements(boolean considerReservedElements) {
        this.considerReservedElements = considerReservedElements;
    }

    public boolean isEnableElementExistenceValidation() {
        return enableElementExistenceValidation;
    }

    public void setEnableElementExistenceValidation(boolean enableElementExistenceValidation) {
        this.enableElementExistenceValidation = enableElementExistenceValidation;
    }

    public List<WorkflowConstant> getWorkflowConstants() {
        return workflowConstants;
    }

    public void setWorkflowConstants(List<WorkflowConstant> workflowConstants) {
        this.workflowConstants = workflowConstants;
    }

    public List<WorkflowCommand> getWorkflowCommands() {
        return workflowCommands;
    }

    public void setWorkflowCommands(List<WorkflowCommand> workflowCommands) {
        this.workflowCommands = workflowCommands;
    }

    public String getMinSoftwareVersions() {
        return minSoftwareVersions;
    }

    public void setMinSoftwareVersions(String minSoftwareVersions) {
        this.minSoftwareVersions = minSoftwareVersions;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSchemeNames() {
        return schemeNames;
    }

    public void setSchemeNames(String schemeNames) {
        this.schemeNames = schemeNames;
    }

    public boolean isHelpContentAvailable() {
        return helpContentAvailable;
    }

    public void setHelpContentAvailable(boolean helpContentAvailable) {
        this.helpContentAvailable = helpContentAvailable;
    }

    public String getCloneSourceWorkflowUuid() { return cloneSourceWorkflowUuid; }

    public void setCloneSourceWorkflowUuid(String cloneSourceWorkflowUuid) { this.cloneSourceWorkflowUuid = cloneSourceWorkflowUuid; }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getCustomUriPath() { return customUriPath; }

    public void setCustomUriPath(String customUriPath) { this.customUriPath = customUriPath; }

    public CustomHttpMethodType getCustomHttpMethodType() { return customHttpMethodType; }

    public void setCustomHttpMethodType(CustomHttpMethodType customHttpMethodType) { this.customHttpMethodType = customHttpMethodType; }


    /**
     * Compares every field except id, and requires the exact same class, so a subclass instance
     * never equals a plain Workflow. Collection fields follow the List and Set equals contracts:
     * lists must match element by element in order, while the find chart set matches on membership
     * only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Workflow workflow = (Workflow) o;

        // The order of these checks does not change the result, only how soon a mismatch returns
        // false.
        if (considerReservedElements != workflow.considerReservedElements) return false;
        if (enableElementExistenceValidation != workflow.enableElementExistenceValidation) return false;
        if (helpContentAvailable != workflow.helpContentAvailable) return false;
        if (readyForProduction != workflow.readyForProduction) return false;
        if (categoriesCsv != null ? !categoriesCsv.equals(workflow.categoriesCsv) : workflow.categoriesCsv != null)
            return false;
        // Reference comparison is enough for enum constants and treats two nulls as equal.
        if (certification != workflow.certification) return false;
        if (cloneSourceWorkflowUuid != null ? !cloneSourceWorkflowUuid.equals(workflow.cloneSourceWorkflowUuid) : workflow.cloneSourceWorkflowUuid != null)
            return false;
        if (description != null ? !description.equals(workflow.description) : workflow.description != null)
            return false;
        if (displaySettings != null ? !displaySettings.equals(workflow.displaySettings) : workflow.displaySettings != null)
            return false;
        if (findCharts != null ? !findCharts.equals(workflow.findCharts) : workflow.findCharts != null) return false;
        if (minSoftwareVersions != null ? !minSoftwareVersions.equals(workflow.minSoftwareVersions) : workflow.minSoftwareVersions != null)
            return false;
        if (name != null ? !name.equals(workflow.name) : workflow.name != null) return false;
        if (returnParameters != null ? !returnParameters.equals(workflow.returnParameters) : workflow.returnParameters != null)
            return false;
        if (rows != null ? !rows.equals(workflow.rows) : workflow.rows != null) return false;
        if (schemeNames != null ? !schemeNames.equals(workflow.schemeNames) : workflow.schemeNames != null)
            return false;
        if (updatedBy != null ? !updatedBy.equals(workflow.updatedBy) : workflow.updatedBy != null) return false;
        if (updatedOn != null ? !updatedOn.equals(workflow.updatedOn) : workflow.updatedOn != null) return false;
        if (userInputGroups != null ? !userInputGroups.equals(workflow.userInputGroups) : workflow.userInputGroups != null)
            return false;
        if (uuid != null ? !uuid.equals(workflow.uuid) : workflow.uuid != null) return false;
        if (version != null ? !version.equals(workflow.version) : workflow.version != null) return false;
        // WorkflowCommand declares no equals, so this list comparison matches commands by
        // identity. Two workflows built from separately created but identical commands are
        // therefore not equal.
        if (workflowCommands != null ? !workflowCommands.equals(workflow.workflowCommands) : workflow.workflowCommands != null)
            return false;
        if (workflowConstants != null ? !workflowConstants.equals(workflow.workflowConstants) : workflow.workflowConstants != null)
            return false;
        if (customHttpMethodType != workflow.customHttpMethodType)
            return false;
        if (customUriPath != null ? !customUriPath.equals(workflow.customUriPath) : workflow.customUriPath != null)
            return false;
        return true;
    }

    /**
     * Combines the same 24 fields that equals compares, so equal workflows get equal hashes; a
     * field added to equals must be added here too. Null references and false flags contribute 0,
     * and true contributes 1. Because the live collections are hashed, a Workflow must not be
     * changed while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        // Seeded with the name hash; each later step multiplies the running total by 31 before
        // adding the next field. For example, with name null and uuid "a", the first two steps
        // give 0 and then 31*0+97=97.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        // Enum hashCode is identity-based, so this term, and with it the whole hash, can differ
        // between JVM runs and should not be persisted.
        result = 31 * result + (certification != null ? certification.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (categoriesCsv != null ? categoriesCsv.hashCode() : 0);
        result = 31 * result + (rows != null ? rows.hashCode() : 0);
        result = 31 * result + (userInputGroups != null ? userInputGroups.hashCode() : 0);
        result = 31 * result + (findCharts != null ? findCharts.hashCode() : 0);
        result = 31 * result + (readyForProduction ? 1 : 0);
        result = 31 * result + (displaySettings != null ? displaySettings.hashCode() : 0);
        result = 31 * result + (returnParameters != null ? returnParameters.hashCode() : 0);
        result = 31 * result + (workflowConstants != null ? workflowConstants.hashCode() : 0);
        result = 31 * result + (considerReservedElements ? 1 : 0);
        result = 31 * result + (enableElementExistenceValidation ? 1 : 0);
        // The command list hash uses each WorkflowCommand's identity hash, matching the
        // identity-based comparison in equals.
        result = 31 * result + (workflowCommands != null ? workflowCommands.hashCode() : 0);
        result = 31 * result + (minSoftwareVersions != null ? minSoftwareVersions.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (schemeNames != null ? schemeNames.hashCode() : 0);
        result = 31 * result + (updatedBy != null ? updatedBy.hashCode() : 0);
        result = 31 * result + (updatedOn != null ? updatedOn.hashCode() : 0);
        result = 31 * result + (helpContentAvailable ? 1 : 0);
        result = 31 * result + (cloneSourceWorkflowUuid != null ? cloneSourceWorkflowUuid.hashCode() : 0);
        result = 31 * result + (customUriPath != null ? customUriPath.hashCode() : 0);
        result = 31 * result + (customHttpMethodType != null ? customHttpMethodType.hashCode() : 0);
        return result;
    }

    /**
     * Prints id and a subset of the fields. uuid, certification, constants, version, updatedBy,
     * updatedOn and several flags are left out, so two different workflows can print the same.
     * Collections render through their elements' toString, and each command appears as its class
     * name plus hash because WorkflowCommand has no toString.
     */
    @Override
    public String toString() {
        return "Workflow{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", categoriesCsv='" + categoriesCsv + '\'' +
                ", rows=" + rows +
                ", userInputGroups=" + userInputGroups +
                ", findCharts=" + findCharts +
                ", readyForProduction=" + readyForProduction +
                ", displaySettings=" + displaySettings +
                ", returnParameters=" + returnParameters +
                ", considerReservedElements=" + considerReservedElements +
                ", workflowCommands=" + workflowCommands +
                ", customUriPath=" + customUriPath +
                ", customHttpMethodType=" + customHttpMethodType +
                "}";
    }
}
