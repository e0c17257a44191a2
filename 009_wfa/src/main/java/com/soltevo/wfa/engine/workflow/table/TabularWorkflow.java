/*
 * Defines the workflow entity, which is stored with JPA, bound to XML with JAXB and indexed by
 * Hibernate Search. A workflow has a name, an ordered list of commands laid out in rows, and user
 * input groups, return parameters, constants and find charts; saving or deleting the workflow
 * cascades to all of these. The named queries find workflows by id, name, uuid or child-workflow
 * reference, and every one except the name-by-id query skips soft-deleted rows (deleted = 0).
 * Before each insert or update, the JPA callback fills in missing uuids, then rebuilds the
 * schemeNames text from every scheme the workflow references. Equality and hashing compare content
 * rather than the database id, and the help directory is found through the workflow uuid.
 */
package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.DisplayName;
import com.soltevo.wfa.common.entity.RootSearchField;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.engine.workflow.ReturnParameter;
import com.soltevo.wfa.engine.workflow.TableUserInputType;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.Workflow;
import com.soltevo.wfa.engine.workflow.WorkflowConstant;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;
import org.hibernate.search.bridge.builtin.LongBridge;

/**
 * The unique constraint on name ignores the deleted column, so a soft-deleted workflow still holds
 * its name. The parents query keeps live workflows that have a CHILD_WORKFLOW_EXECUTION command
 * pointing at the given child id. The documentation query fetch-joins four collections in one
 * select, and DISTINCT removes the duplicate workflow rows those joins produce.
 */
@Entity
@Table(catalog = "wfa", name = "workflow", uniqueConstraints = @UniqueConstraint(columnNames = {"name"}))
@NamedQueries(value = {
    @NamedQuery(name = TabularWorkflow.QUERY_WORKFLOW_NAME_BY_ID, query = "SELECT tw.name FROM TabularWorkflow AS tw WHERE tw.id = :workflowId"),
    @NamedQuery(name = TabularWorkflow.QUERY_GET_ALL, query = "SELECT tw FROM TabularWorkflow AS tw WHERE tw.deleted = 0"),
    @NamedQuery(name = TabularWorkflow.QUERY_GET_ALL_NAMES, query = "SELECT tw.name FROM TabularWorkflow AS tw WHERE tw.deleted = 0"),
    @NamedQuery(name = TabularWorkflow.QUERY_GET_BY_NAME, query = "SELECT tw FROM TabularWorkflow AS tw WHERE tw.name = :name AND tw.deleted = 0"),
    @NamedQuery(name = TabularWorkflow.QUERY_GET_PARENTS_OF_CHILD_WORKFLOW, query =
            "SELECT DISTINCT tw FROM TabularWorkflow AS tw LEFT JOIN tw.commands AS cmds WHERE tw.deleted = 0 AND cmds.commandDefinition.type = 'CHILD_WORKFLOW_EXECUTION' " +
                    "AND cmds.childWorkflow.id = :childWorkflowId"),
    @NamedQuery(name = TabularWorkflow.QUERY_GET_BY_UUID, query = "SELECT tw FROM TabularWorkflow AS tw WHERE tw.uuid = :uuid AND tw.deleted = 0"),
    @NamedQuery(name = TabularWorkflow.QUERY_WORKFLOW_DOCUMENTATION_INFOS, query = "SELECT DISTINCT tw FROM TabularWorkflow AS tw " +
            "LEFT JOIN FETCH tw.commands LEFT JOIN FETCH tw.userInputGroups LEFT JOIN FETCH tw.returnParameters LEFT JOIN FETCH tw.workflowConstants WHERE tw.deleted = 0"),
    @NamedQuery(name = TabularWorkflow.QUERY_ALL_PRODUCTION_WORKFLOWS, query = "SELECT tw FROM TabularWorkflow AS tw WHERE tw.readyForProduction = true AND tw.deleted = 0"),
    @NamedQuery(name = TabularWorkflow.QUERY_WORKFLOWS_BY_NAMES, query = "SELECT tw FROm TabularWorkflow AS tw WHERE tw.deleted = 0 AND tw.name IN (:workflowNames)")
    })
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@DisplayName("Workflow")
@Indexed
public class TabularWorkflow extends BaseEntity implements Workflow {

    // Keys under which the named queries above are registered; callers pass them to the entity
    // manager to run a query.
    public static final String QUERY_WORKFLOW_NAME_BY_ID = "QUERY_WORKFLOW_NAME_BY_ID";
    public static final String QUERY_WORKFLOW_DOCUMENTATION_INFOS = "QUERY_WORKFLOW_DOCUMENTATION_INFOS";
    public static final String QUERY_GET_ALL = "QUERY_GET_ALL";
    public static final String QUERY_GET_ALL_NAMES = "QUERY_GET_ALL_NAMES";
    public static final String QUERY_GET_BY_NAME = "QUERY_GET_BY_NAME";
    public static final String QUERY_GET_PARENTS_OF_CHILD_WORKFLOW = "QUERY_GET_PARENTS_OF_CHILD_WORKFLOW";
    public static final String QUERY_GET_BY_UUID = "QUERY_GET_BY_UUID";
    public static final String QUERY_ALL_PRODUCTION_WORKFLOWS = "QUERY_ALL_PRODUCTION_WORKFLOWS";
    public static final String QUERY_WORKFLOWS_BY_NAMES = "QUERY_WORKFLOWS_BY_NAMES";

    // Prefix of each workflow's help directory name, followed by the workflow uuid.
    public final static String WORKFLOW_HELP_DIR_PREFIX = "TabularWorkflow_";


    // Database-generated key. It is left out of the XML, so an imported workflow gets a fresh id
    // on insert.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @Column(nullable = false)
    @NotNull
    @XmlAttribute
    @Field(store = Store.YES)
    private String name;

    @Column(length = 1024)
    @XmlAttribute
    @Field
    private String description;

    // Rows keep their list order through the position index column, and a row removed from this
    // list is deleted from the database (orphan removal).
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "workflow_id")
    @IndexColumn(name = "position")
    @XmlElement(name = "row")
    @XmlElementWrapper(name = "rows")
    @IndexedEmbedded
    private List<Row> rows = new ArrayList<Row>();

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "workflow_id")
    @Valid
    @XmlElement(name = "find-chart")
    @XmlElementWrapper(name = "find-charts")
    private Set<FindChart> findCharts = new HashSet<FindChart>();

    // Unlike the other collections, commands load eagerly with a separate select, so they are
    // available without a fetch join once the workflow is read.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "workflow_id")
    @IndexColumn(name = "position")
    @Fetch(FetchMode.SELECT)
    @XmlElement(name = "workflow-command")
    @XmlElementWrapper(name = "workflow-commands")
    @IndexedEmbedded
    private List<WorkflowCommand> commands = new ArrayList<WorkflowCommand>();

    // Only workflows with this flag set are returned by QUERY_ALL_PRODUCTION_WORKFLOWS.
    @Column(columnDefinition = "bool")
    @XmlAttribute
    private boolean readyForProduction;

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "workflow_id")
    @IndexColumn(name = "position")
    @XmlElement(name = "return-parameter")
    @XmlElementWrapper(name = "return-parameters")
    @IndexedEmbedded
    private List<ReturnParameter> returnParameters = new ArrayList<ReturnParameter>();
    
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "workflow_id")
    @IndexColumn(name = "position")
    @XmlElement(name = "workflow-constant")
    @XmlElementWrapper(name = "workflow-constants")
    @IndexedEmbedded
    private List<WorkflowConstant> workflowConstants = new ArrayList<WorkflowConstant>();
    
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "workflow_id")
    @IndexColumn(name = "position")
    @XmlElement(name = "user-input-group")
    @XmlElementWrapper(name = "user-input-groups")
    private List<UserInputGroup> userInputGroups = new ArrayList<UserInputGroup>();

    // Defaults to true, so a newly built workflow has this option on unless it is cleared.
    @Column(columnDefinition = "bool")
    @XmlAttribute
    private boolean considerReservedElements = true;

    // Defaults to true, like considerReservedElements.
    @Column(columnDefinition = "bool")
    @XmlAttribute
    private boolean enableElementExistenceValidation = true;

    // Derived value that prePersistAndUpdate rebuilds on every save; it is left out of the XML and
    // stored in the search index.
    @Column
    @XmlTransient
    @Field(store = Store.YES)
    private String schemeNames;

    // Soft-delete marker: 0 means live, and any positive value counts as deleted (see isDeleted).
    // LongBridge lets the search index store the long value.
    @XmlTransient
    @Field
    @FieldBridge(impl = LongBridge.class)
    private long deleted;

    // Indexed as a root search field. It is not part of equals or hashCode.
    @Field
    @RootSearchField
    @Column(name = "min_software_versions")
    private String minSoftwareVersions;

    // Null by default. TabularWorkflowCustomUriPathSorter puts workflows with no path ahead of
    // those that have one.
    @Field
    private String customUriPath = null;
    
    // Stored by enum name, not ordinal, and defaults to NA.
    @Enumerated(EnumType.STRING)
    @XmlElement(name = "custom-http-method-type")
    private CustomHttpMethodType customHttpMethodType = CustomHttpMethodType.NA;

    public TabularWorkflow() {
    }

    // Only this constructor sets certification to NONE; the no-argument form, used by JPA and
    // JAXB, leaves it as it is.
    public TabularWorkflow(String name, String description) {
        this.name = name;
        this.description = description;
        this.setCertification(Certification.NONE);
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Set<FindChart> getFindCharts() {
        return findCharts;
    }

    public void setFindCharts(Set<FindChart> findCharts) {
        this.findCharts = findCharts;
    }

    public boolean isReadyForProduction() {
        return readyForProduction;
    }

    public void setReadyForProduction(boolean readyForProduction) {
        this.readyForProduction = readyForProduction;
    }

    public List<ReturnParameter> getReturnParameters() {
        return returnParameters;
    }

    public void setReturnParameters(List<ReturnParameter> returnParameters) {
        this.returnParameters = returnParameters;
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

    @Override
    public List<UserInputGroup> getUserInputGroups() {
        return userInputGroups;
    }

    public void setUserInputGroups(List<UserInputGroup> userInputGroups) {
        this.userInputGroups = userInputGroups;
    }

    public String getSchemeNames() {
        return schemeNames;
    }

    public void setSchemeNames(String schemeNames) {
        this.schemeNames = schemeNames;
    }

    public String getCustomUriPath() {
        return customUriPath;
    }

    public void setCustomUriPath(String customUriPath) {
        this.customUriPath = customUriPath;
    }

    public CustomHttpMethodType getCustomHttpMethodType() {
        return customHttpMethodType;
    }

    public void setCustomHttpMethodType(CustomHttpMethodType customHttpMethodType) {
        this.customHttpMethodType = customHttpMethodType;
    }

    // Always recalculate scheme names on insert or update.
    public void recalculateSchemaNamesFromCommandsAndChildWorkflows() {
        // The TreeSet removes duplicates and keeps names sorted, so scheme names "b", "a", "a"
        // produce the set a, b whatever order they are found in.
        Set<String> schemeNameSet = new TreeSet<String>();
        calculateSchemeNamesOfWorkflow(schemeNameSet, this);
        // An empty set stores "" rather than null, so a saved workflow that references no scheme
        // has an empty string here.
        this.schemeNames = schemeNameSet.isEmpty() ? "" : CollectionPrinter.STRING.toString(schemeNameSet);
    }
    
    @Override
    public void generateAndSetUuid() {
        // The workflow's own uuid is set first by BaseEntity; the loops below then give uuids only
        // to children that lack one, so existing uuids never change.
        super.generateAndSetUuid();
        for (WorkflowCommand workflowCommand : commands) {
            if (workflowCommand.getUuid() == null) {
                workflowCommand.setUuid(UUID.randomUUID().toString());
            }
        }
        for (UserInputGroup userInputGroup : userInputGroups) {
            for (UserInput userInput : userInputGroup.getUserInputs()) {
                if (userInput.getUuid() == null) {
                    userInput.setUuid(UUID.randomUUID().toString());
                }
                // Table inputs carry nested column inputs, which also need uuids. Only one level
                // of columns is visited.
                if (userInput.getType() == UserInputType.Type.TABLE) {
                    TableUserInputType tableUserInputType = (TableUserInputType) userInput.getUserInputType();
                    for (UserInput tableInput : tableUserInputType.getColumns()) {
                        if (tableInput.getUuid() == null) {
                            tableInput.setUuid(UUID.randomUUID().toString());
                        }
                    }
                }
            }
        }
    }
    
    @PrePersist
    @PreUpdate
    public void prePersistAndUpdate() {
        // Runs before both insert and update, so every saved workflow has uuids on its commands
        // and inputs and a schemeNames value matching its current content.
        generateAndSetUuid();
        recalculateSchemaNamesFromCommandsAndChildWorkflows();
    }

    private void calculateSchemeNamesOfWorkflow(Set<String> schemeNameSet, TabularWorkflow tabularWorkflow) {
        // Set when any command is SEARCH_OR_DEFINE. Those commands take their schemes from the
        // mapped objects in the rows, which are scanned only when this flag is set.
        boolean searchOrDefineStepPresent = false;
        for (WorkflowCommand workflowCommand : tabularWorkflow.getCommands()) {
            if (workflowCommand.getCommandDefinition().getType() == CommandType.CHILD_WORKFLOW_EXECUTION) {
                // Recurses into the child workflow and adds its schemes to the same set, so a
                // parent lists every scheme of its children. The child's stored schemeNames field
                // is not read.
                calculateSchemeNamesOfWorkflow(schemeNameSet, workflowCommand.getChildWorkflow());
            } else {
                if (workflowCommand.getCommandDefinition().getType() == CommandType.SEARCH_OR_DEFINE) {
                    searchOrDefineStepPresent = true;
                }
                // The command definition holds a comma-separated list. Each piece is added as it
                // stands, so "a,b" adds a and b.
                String commandSchemeNames = workflowCommand.getCommandDefinition().getSchemeNames();
                if (StringUtils.isNotEmpty(commandSchemeNames)) {
                    for (String schemeName: commandSchemeNames.split(",")) {
                        schemeNameSet.add(schemeName);
                    }
                }
            }
        }
        if(searchOrDefineStepPresent){
            calculateSearchOrDefineStepSchemes(schemeNameSet, tabularWorkflow);
        }
        // A row loop selects resources either through a finder or directly through a dictionary
        // entry. When both are set, the finder's scheme is used.
        for (Row row : tabularWorkflow.getRows()) {
            if (row.getRowLoopInfo() != null) {
                RowLoopInfo rowLoopInfo = row.getRowLoopInfo();
                if (rowLoopInfo.getResourceSelector() != null) {
                    ResourceSelector resourceSelector = rowLoopInfo.getResourceSelector();
                    if (resourceSelector.getFinder() != null) {
                        schemeNameSet.add(resourceSelector.getFinder().getDictionaryEntry().getScheme().getName());
                    } else if (resourceSelector.getDictionaryEntry() != null) {
                        schemeNameSet.add(resourceSelector.getDictionaryEntry().getScheme().getName());
                    }
                }
            }
        }
        // getAllUserInputs returns only top-level inputs, so dictionary-entry columns nested
        // inside table inputs are not scanned here.
        for (UserInput userInput : tabularWorkflow.getAllUserInputs()) {
            if (userInput.getType() == UserInputType.Type.DICTIONARY_ENTRY) {
                DictionaryEntryUserInputType dictionaryEntryUserInputType = (DictionaryEntryUserInputType) userInput.getUserInputType();
                schemeNameSet.add(dictionaryEntryUserInputType.getDictionaryEntry().getScheme().getName());
            }
        }
    }

    private void calculateSearchOrDefineStepSchemes(Set<String> schemeNameSet, TabularWorkflow tabularWorkflow) {
        for(Row row : tabularWorkflow.getRows()){
            for(CommandDetails commandDetails : row.getCommandDetailsList()){
                // Null entries in a row's command-details list are skipped, since rows can have
                // empty cells.
                if(commandDetails != null){
                    // Only cells whose command is SEARCH_OR_DEFINE add schemes. Each mapped object
                    // adds the scheme of its dictionary entry.
                    if(commandDetails.getWorkflowCommand().getCommandDefinition().getType() == CommandType.SEARCH_OR_DEFINE){
                        for(CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()){
                            schemeNameSet.add(commandMappedObject.getDictionaryEntry().getScheme().getName());
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) 
    {
        // Same instance is equal; a value that is not a TabularWorkflow, including null, is
        // unequal.
        if (this == o) return true;
        if (!(o instanceof TabularWorkflow)) return false;

        TabularWorkflow workflow = (TabularWorkflow) o;

        // The id and uuid are not compared, so two workflows with the same content loaded as
        // different rows count as equal.
        if (considerReservedElements != workflow.considerReservedElements) return false;
        if (deleted != workflow.deleted) return false;
        if (enableElementExistenceValidation != workflow.enableElementExistenceValidation) return false;
        if (readyForProduction != workflow.readyForProduction) return false;
        if (description != null ? !description.equals(workflow.description) : workflow.description != null) 
            return false;
        
        if (findCharts != null ? !findCharts.equals(workflow.findCharts) : workflow.findCharts != null) 
            return false;
        
        if (name != null ? !name.equals(workflow.name) : workflow.name != null) return false;
        if (schemeNames != null ? !schemeNames.equals(workflow.schemeNames) : workflow.schemeNames != null)
            return false;
        
        if (returnParameters != null ? !returnParameters.equals(workflow.returnParameters) : workflow.returnParameters != null)
            return false;
        
        if (rows != null ? !rows.equals(workflow.rows) : workflow.rows != null) 
            return false;
        
        if (userInputGroups != null ? !userInputGroups.equals(workflow.userInputGroups) : workflow.userInputGroups != null)
            return false;
        
        if (commands != null ? !commands.equals(workflow.commands) : workflow.commands != null) 
            return false;
        
        if (workflowConstants != null ? !workflowConstants.equals(workflow.workflowConstants) : workflow.workflowConstants != null)
            return false;
        
        if (customUriPath != null ? !customUriPath.equals(workflow.customUriPath) : workflow.customUriPath != null)
            return false;
        
        if (customHttpMethodType != null ? !customHttpMethodType.equals(workflow.customHttpMethodType) : workflow.customHttpMethodType != null)
            return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fifteen fields that equals compares, so equal workflows always produce
        // equal hash codes. Each step multiplies the running total by 31 before adding the next
        // field's hash, and a null field adds 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (schemeNames != null ? schemeNames.hashCode() : 0);
        result = 31 * result + (customUriPath != null ? customUriPath.hashCode() : 0);
        result = 31 * result + (customHttpMethodType != null ? customHttpMethodType.hashCode() : 0);
        result = 31 * result + (rows != null ? rows.hashCode() : 0);
        result = 31 * result + (findCharts != null ? findCharts.hashCode() : 0);
        result = 31 * result + (commands != null ? commands.hashCode() : 0);
        result = 31 * result + (readyForProduction ? 1 : 0);
        result = 31 * result + (returnParameters != null ? returnParameters.hashCode() : 0);
        result = 31 * result + (workflowConstants != null ? workflowConstants.hashCode() : 0);
        result = 31 * result + (userInputGroups != null ? userInputGroups.hashCode() : 0);
        result = 31 * result + (considerReservedElements ? 1 : 0);
        result = 31 * result + (enableElementExistenceValidation ? 1 : 0);
        // Folds the long into an int by XOR-ing its upper and lower 32 bits. For deleted =
        // 4294967297 (2^32 + 1) the two halves are 1 and 1, giving 0.
        result = 31 * result + (int) (deleted ^ (deleted >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Prints only id, name and readyForProduction, so no collection is touched.
        return "TabularWorkflow{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", readyForProduction=" + readyForProduction +
                '}';
    }

    public long getDeleted() {
        return deleted;
    }

    public void setDeleted(long deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        // Any positive value means deleted; 0 is live, matching the deleted = 0 filter in the
        // named queries.
        return deleted > 0;
    }

    public List<WorkflowCommand> getCommands() {
        return commands;
    }

    public void setCommands(List<WorkflowCommand> commands) {
        this.commands = commands;
    }

    public List<UserInput> getAllUserInputs() {
        // Builds a new list each call, group by group in group order, so adding to or removing
        // from the result does not change the groups.
        List<UserInput> userInputs = new ArrayList<UserInput>();
        for (UserInputGroup userInputGroup : userInputGroups) {
            userInputs.addAll(userInputGroup.getUserInputs());
        }
        return userInputs;
    }

    public String getMinSoftwareVersions() {
        return minSoftwareVersions;
    }

    public void setMinSoftwareVersions(String minSoftwareVersions) {
        this.minSoftwareVersions = minSoftwareVersions;
    }

    public String getWorkflowHelpDirName() {
        // Uses the uuid from BaseEntity; before a uuid is assigned, the concatenation gives the
        // literal "TabularWorkflow_null".
        return getWorkflowHelpDirName(getUuid());
    }

    public static String getWorkflowHelpDirName(String workflowUuid) {
        // For example, uuid "abc" gives "TabularWorkflow_abc".
        return WORKFLOW_HELP_DIR_PREFIX + workflowUuid;
    }


    public boolean hasHelpContent() {
        // A workflow without a uuid cannot have a help directory, so it reports none without
        // checking the disk.
        if (null == this.getUuid())
            return false;
        File helpDir = new File(ExecutionUtils.getWorkflowHelpDir(), this.getWorkflowHelpDirName());
        // The directory is looked up under ExecutionUtils.getWorkflowHelpDir(). File.exists is
        // true for any file-system entry with that name, not only a directory.
        return helpDir.exists();
    }
}
