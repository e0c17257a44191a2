/*
 * Persistent, XML-bound and search-indexed definition of a command: its name, scheme names,
 * scripts per language, parameter definitions and parameter-to-dictionary mappings. The three
 * child sets are owned through cascading, eagerly fetched one-to-many links keyed by
 * command_definition_id. They are kept sorted by their comparators, so comparator order decides
 * which entry a lookup meets first. Before each insert or update, prePersistAndUpdate assigns
 * missing parameter UUIDs and rebuilds schemeNames from the mappings. Equality and hashing rest on
 * name plus schemeNames, the same pair the table keeps unique.
 */
package com.soltevo.wfa.command.model;

import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.DisplayName;
import com.soltevo.wfa.common.entity.RootSearchField;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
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
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;

@Entity
@Table(
        catalog = "wfa",
        uniqueConstraints = {
    @UniqueConstraint(columnNames = {"name", "schemeNames"})
}
)
@NamedQueries({
    // Finds every command holding a mapping whose dictionary entry id equals :dictionaryEntryId.
    // The next query matches the whole schemeNames string, not one scheme within it. The last
    // lists all commands except the two built-in ones identified by
    // CHILD_WORKFLOW_EXECUTION_COMMAND_UUID and SEARCH_OR_DEFINE_COMMAND_UUID, whose values are
    // spliced into the query text.
    @NamedQuery(name = CommandDefinition.QUERY_GET_COMMAND_BY_DE_IN_MAPPING, query = " SELECT cd FROM CommandDefinition AS cd, CommandParameterMapping  cmdMap WHERE  cmdMap.type.id = :dictionaryEntryId AND cmdMap MEMBER OF cd.commandParameterMappings"),
    @NamedQuery(name = CommandDefinition.QUERY_GET_COMMAND_BY_SCHEME_AND_NAME, query = " SELECT cd FROM CommandDefinition AS cd WHERE cd.schemeNames = :schemeName AND cd.name = :commandName"),
    @NamedQuery(name = CommandDefinition.QUERY_GET_ALL_COMMANDS_NON_HIDDEN, query = " SELECT cd FROM CommandDefinition AS cd WHERE cd.uuid <> '" + CommandDefinition.CHILD_WORKFLOW_EXECUTION_COMMAND_UUID + "' AND cd.uuid <> '" + CommandDefinition.SEARCH_OR_DEFINE_COMMAND_UUID + "'"),
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@DisplayName("Command")
@Indexed
public class CommandDefinition extends BaseEntity {

    /**
     * Default timeout for commands
     */
    public static final int DEFAULT_TIMEOUT_IN_SECONDS = 10 * 60;
    // Keys of the named queries declared on this class; each must match a name attribute exactly.
    public static final String QUERY_GET_COMMAND_BY_DE_IN_MAPPING = "QUERY_GET_COMMAND_BY_DE_IN_MAPPING";
    public static final String QUERY_GET_COMMAND_BY_SCHEME_AND_NAME = "QUERY_GET_COMMAND_BY_SCHEME_AND_NAME";
    public static final String QUERY_GET_ALL_COMMANDS_NON_HIDDEN = "QUERY_GET_ALL_COMMANDS_NON_HIDDEN";
    /**
     * The unique identifier of a command associated with the Child workflow
     * execution in WFA backend.
     */
    @SuppressWarnings("nls")
    public static final String CHILD_WORKFLOW_EXECUTION_COMMAND_UUID = "228d8023-547e-4089-bb7b-1f865cc4b8f4";
    /**
     * The internal name of the command associated with the Child workflow
     * execution in WFA backend.
     */
    public static final String CHILD_WORKFLOW_EXECUTION_COMMAND_NAME = "Child workflow execution";
    // Parameter names the child workflow execution command uses for the target workflow's UUID,
    // its name and its user inputs.
    public static final String CHILD_WORKFLOW_EXECUTION_COMMAND_UUID_PARAMETER_NAME = "WorkflowUuid";
    public static final String CHILD_WORKFLOW_EXECUTION_COMMAND_NAME_PARAMETER_NAME = "WorkflowName";
    public static final String CHILD_WORKFLOW_EXECUTION_COMMAND_USER_INPUTS_PARAMETER_NAME = "WorkflowUserInputs";
    // Value getCommandLanguages returns for any command with exactly two implementations.
    public static final String PERL_POWER_SHELL_STRING = "Perl,PowerShell";
    /**
     * The unique identifier of a command associated with the Search or define
     * selection in WFA backend.
     */
    public static final String SEARCH_OR_DEFINE_COMMAND_UUID = "4e657680-686e-4fd1-a979-cb5742fcfffd";
    /**
     * The internal name of the command associated with the Search or define
     * selection in WFA backend.
     */
    public static final String SEARCH_OR_DEFINE_COMMAND_NAME = "Search or define";
    /**
     * The name of the input parameter of the Search or define command
     * where the object names are passed.
     */
    public static final String SEARCH_OR_DEFINE_OBJECT_NAMES_PARAMETER_NAME = "ObjectNames";
    // Database key, left out of XML so that a serialized command is identified by its name and
    // scheme names.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    @Column(nullable = false)
    @XmlAttribute
    @Field(store = Store.YES)
    private String name;
    // Starts as an empty string to satisfy the not-null column. prePersistAndUpdate overwrites it
    // from the mappings on every insert and update, so a value set through setSchemeNames does not
    // survive a save.
    @Column(nullable = false)
    @XmlElement
    @Field(store = Store.YES)
    private String schemeNames = "";
    @Column
    @XmlElement
    @Field
    @RootSearchField
    private String description;
    @Lob
    @XmlElement
    private String reservationScript;
    @Lob
    @XmlElement
    private String congruenceTest;
    @XmlAttribute
    @Column(length = 1024)
    private String stringRepresentation;
    @XmlAttribute
    @Column(length = 1024)
    private String reservationRepresentation;
    // The initial TreeSet uses the same comparator as @Sort, so a new definition iterates in the
    // same order as one loaded by Hibernate. orphanRemoval deletes parameter rows dropped from the
    // set.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "command_definition_id")
    @Sort(type = SortType.COMPARATOR, comparator = ParameterDefinition.ParameterDefinitionComparator.class)
    @XmlElement(name = "parameter-definition")
    @XmlElementWrapper(name = "parameter-definitions")
    private Set<ParameterDefinition> parameters = new TreeSet<>(new ParameterDefinition.ParameterDefinitionComparator());
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "command_definition_id")
    @Sort(type = SortType.COMPARATOR, comparator = CommandParameterMapping.CommandParameterMappingComparator.class)
    @XmlElement(name = "parameter-mapping")
    @XmlElementWrapper(name = "parameter-mappings")
    @IndexedEmbedded
    private Set<CommandParameterMapping> commandParameterMappings = new TreeSet<>(new CommandParameterMapping.CommandParameterMappingComparator());
    // getCommand, getCommandLanguage and getCommandImplementationByScriptLanguage all take the
    // first match in this comparator order.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Sort(type = SortType.COMPARATOR, comparator = CommandImplementation.CommandImplementationComparator.class)
    @JoinColumn(name = "command_definition_id")
    @XmlElement(name = "command-implementation")
    @XmlElementWrapper(name = "command-implementations")
    @IndexedEmbedded
    private Set<CommandImplementation> commandImplementations = new TreeSet<>(new CommandImplementation.CommandImplementationComparator());
    // Defaults to 600 seconds (10 * 60).
    @XmlAttribute
    private int timeoutInSeconds = DEFAULT_TIMEOUT_IN_SECONDS;
    // Built from the current parameters on the first getParameter call and reset by setParameters.
    // Parameters added to the set afterwards are not seen by getParameter on the same instance.
    private transient Map<String, ParameterDefinition> nameToParameter;
    // Stored as the enum constant name; new definitions start as STANDARD.
    @XmlAttribute
    @Enumerated(EnumType.STRING)
    private CommandType type = CommandType.STANDARD;
    @XmlAttribute
    private int samplingIntervalInSeconds = 60;
    // Indexed for search and kept in the column min_software_versions.
    @Field
    @RootSearchField
    @Column(name = "min_software_versions")
    private String minSoftwareVersions;

    // Stores the given sets themselves in place of the default TreeSets, so iteration order then
    // follows the caller's set type. schemeNames stays empty until the first save recalculates it.
    public CommandDefinition(String name, String description, Set<ParameterDefinition> parameters, Set<CommandParameterMapping> commandParameterMappings, Set<CommandImplementation> commandScripts) {
        this.name = name;
        this.description = description;
        this.parameters = parameters;
        this.commandParameterMappings = commandParameterMappings;
        this.commandImplementations = commandScripts;
    }

    // Chains to the five-argument constructor and adds only the string representation.
    public CommandDefinition(String name, String description, Set<ParameterDefinition> parameters, Set<CommandParameterMapping> commandParameterMappings, String stringRepresentation, Set<CommandImplementation> commandScripts) {
        this(name, description, parameters, commandParameterMappings, commandScripts);
        this.stringRepresentation = stringRepresentation;
    }

    // Chains to the constructor above and adds the reservation script and congruence test.
    public CommandDefinition(String name, String description, Set<ParameterDefinition> parameters, Set<CommandParameterMapping> commandParameterMappings, String stringRepresentation, String reservationScript, String congruenceTest, Set<CommandImplementation> commandScripts) {
        this(name, description, parameters, commandParameterMappings, stringRepresentation, commandScripts);
        this.reservationScript = reservationScript;
        this.congruenceTest = congruenceTest;
    }

    public CommandDefinition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Scans implementations in comparator order and returns the script of the first one whose
    // language is the same enum constant. It throws CommandExecutionException when none matches.
    // That exception is unchecked, since the method declares no throws clause.
    public String getCommand(ScriptLanguage language) {

        for (CommandImplementation commandDefinitionItem : commandImplementations) {
            if (commandDefinitionItem.getCommandLanguage() == language) {
                return commandDefinitionItem.getCommand();
            }
        }
        throw new CommandExecutionException("Command '" + this.getName() + "'for the specified language '" + language + "' was not found"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The language of the first implementation in comparator order, null without any. Callers
     * written for a single script per command use it with getCommand(). Neither is a bean property
     * (no setter), so GraniteDS' AMF leaves both out of a command it sends or receives.
     */
    public ScriptLanguage getCommandLanguage() {
        return commandImplementations.isEmpty() ? null : commandImplementations.iterator().next().getCommandLanguage();
    }

    public String getCommand() {
        // With no implementations, getCommandLanguage yields null, the loop finds nothing and this
        // throws CommandExecutionException.
        return getCommand(getCommandLanguage());
    }

    // Same test as getCommand(language) without the exception, so callers can check for a language
    // before fetching its script.
    public boolean hasImplementation(ScriptLanguage language) {
        for (CommandImplementation commandImplementationItem : commandImplementations) {
            if (commandImplementationItem.getCommandLanguage() == language) {
                return true;
            }
        }
        return false;
    }

    // Clears the cached name map so the next getParameter call rebuilds it from the new set.
    public void setParameters(Set<ParameterDefinition> parameters) {
        this.parameters = parameters;
        this.nameToParameter = null;
    }

    public String getStringRepresentation() {
        return stringRepresentation;
    }

    public void setStringRepresentation(String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }

    public Set<ParameterDefinition> getParameters() {
        return parameters;
    }

    public Set<CommandParameterMapping> getCommandParameterMappings() {
        return commandParameterMappings;
    }

    public void setCommandParameterMappings(Set<CommandParameterMapping> commandParameterMappings) {
        this.commandParameterMappings = commandParameterMappings;
    }

    /**
     * Get the list of command languages supported by the command.
     *
     * In case the command has only one implementation the name of its
     * language will be returned.
     *
     * In case the command has two implementations it will return both
     * (Perl,PowerShell)
     *
     * @return The names of the supported languages
     */
    public String getCommandLanguages() {

        // Only the count is checked, not the languages. Two implementations give the fixed
        // PERL_POWER_SHELL_STRING. One gives the readable name of its language. Zero, or more than
        // two, give an empty string.
        if (commandImplementations.size() == 2) {
            return CommandDefinition.PERL_POWER_SHELL_STRING;
        } else if (commandImplementations.size() == 1) {
            return ScriptLanguage.getReadableStringFromScriptLanguage(commandImplementations.iterator().next().getCommandLanguage());
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    // Returns null for an unknown UUID.
    public ParameterDefinition getParameterByUuid(String uuid) {
        // uuid must not be null, since equals is called on it. A parameter with no UUID yet,
        // before its first save, never matches.
        for (ParameterDefinition parameterDefinition : parameters) {
            if (uuid.equals(parameterDefinition.getUuid())) {
                return parameterDefinition;
            }
        }
        return null;
    }

    public Set<String> getParameterNames() {
        // Collected in a HashSet, so parameters sharing a name count once and the order is
        // unspecified.
        Set<String> parameterNames = new HashSet<>();
        for (ParameterDefinition parameterDefinition : parameters) {
            parameterNames.add(parameterDefinition.getName());
        }
        return parameterNames;
    }

    public ParameterDefinition getParameter(String name) {
        // Built lazily on the first call. If two parameters share a name, the one later in
        // comparator order overwrites the earlier. An unknown name returns null.
        if (nameToParameter == null) {
            nameToParameter = new HashMap<>(parameters.size());
            for (ParameterDefinition parameterDefinition : parameters) {
                nameToParameter.put(parameterDefinition.getName(), parameterDefinition);
            }
        }

        return nameToParameter.get(name);
    }

    public String getSchemeNames() {
        return schemeNames;
    }

    public void setSchemeNames(String schemeNames) {
        this.schemeNames = schemeNames;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    public void setTimeoutInSeconds(int timeoutInSeconds) {
        this.timeoutInSeconds = timeoutInSeconds;
    }

    public String getReservationScript() {
        return reservationScript;
    }

    public void setReservationScript(String reservationScript) {
        this.reservationScript = reservationScript;
    }

    public String getCongruenceTest() {
        return congruenceTest;
    }

    public void setCongruenceTest(String congruenceTest) {
        this.congruenceTest = congruenceTest;
    }

    public CommandType getType() {
        return type;
    }

    public void setType(CommandType type) {
        this.type = type;
    }

    public int getSamplingIntervalInSeconds() {
        return samplingIntervalInSeconds;
    }

    public void setSamplingIntervalInSeconds(int samplingIntervalInSeconds) {
        this.samplingIntervalInSeconds = samplingIntervalInSeconds;
    }

    /**
     * Recalculates the scheme names from the schemes of the dictionary
     * entries used in the parameter mappings.
     */
    public void recalculateSchemaNamesFromMapping() {
        // A set, so scheme names repeated across mappings are kept once. For example, three
        // mappings whose entries belong to schemes A, A and B yield the two names A and B, which
        // CollectionPrinter then joins into schemeNames.
        Set<String> schemeNameSet = new HashSet<>();
        for (CommandParameterMapping commandParameterMapping : commandParameterMappings) {
            // Mappings without a dictionary entry are skipped
            DictionaryEntry dictionary = commandParameterMapping.getType();
            if (dictionary != null) {
                schemeNameSet.add(dictionary.getScheme().getName());
            }
        }
        schemeNames = CollectionPrinter.STRING.toString(schemeNameSet);
    }

    /**
     * Get the set of obligatory parameters for the command
     *
     * @return The set of names of the obligatory parameters. Note that if there
     * are no obligatory parameters we will return an empty set.
     */
    public Set<String> getMandatoryParameters() {
        // Walks every parameter and keeps the names flagged mandatory. Duplicate names collapse
        // into one entry.
        Set<String> mandatoryParameters = new HashSet<>();
        for (ParameterDefinition parameterDefinition : getParameters()) {
            if (parameterDefinition.isMandatory()) {
                mandatoryParameters.add(parameterDefinition.getName());
            }
        }
        return mandatoryParameters;
    }

    /**
     * Get the CommandParameterMapping defined in the command for the given
     * parameter name.
     *
     * @param parameterName the name of the command parameter
     * @return the matching mapping, or null if there is none
     */
    public CommandParameterMapping getCommandParameterMappingByParameterName(String parameterName) {
        // parameterName must not be null, since equals is called on it. The first mapping in
        // comparator order with that parameter name wins.
        for (CommandParameterMapping commandParameterMapping : getCommandParameterMappings()) {
            if (parameterName.equals(commandParameterMapping.getParameterName())) {
                return commandParameterMapping;
            }
        }
        return null;
    }

    // Unlike getCommand(language), a missing language returns null here instead of throwing.
    public CommandImplementation getCommandImplementationByScriptLanguage(ScriptLanguage scriptLanguage) {
        for (CommandImplementation commandImplementation : commandImplementations) {
            if (commandImplementation.getCommandLanguage() == scriptLanguage) {
                return commandImplementation;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CommandDefinition that = (CommandDefinition) o;

        // Only name and schemeNames take part, mirroring the unique constraint; id, scripts,
        // parameters and mappings are ignored.
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (schemeNames != null ? !schemeNames.equals(that.schemeNames) : that.schemeNames != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. Because each save rewrites schemeNames, the hash of an instance
        // held in a hash-based collection can change when it is persisted.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (schemeNames != null ? schemeNames.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only id, name and scheme names, leaving out scripts and child sets.
        return "CommandDefinition{"
                + "id=" + id
                + ", name='" + name + '\''
                + ", schemeNames='" + schemeNames + '\''
                + '}';
    }

    public String getReservationRepresentation() {
        return reservationRepresentation;
    }

    public void setReservationRepresentation(String reservationRepresentation) {
        this.reservationRepresentation = reservationRepresentation;
    }

    /**
     * Prepares the properties that need to be set before the object is saved
     * into the database: generates a UUID for the entity and for any parameter
     * that has none, and recalculates the scheme names.
     */
    @PrePersist
    @PreUpdate
    public void prePersistAndUpdate() {
        // Runs before both insert and update, so UUIDs and scheme names are current in every
        // stored row, including after mappings change.
        generateAndSetUuid();
        recalculateSchemaNamesFromMapping();
    }

    @Override
    public void generateAndSetUuid() {
        // After the base class call, each parameter that still lacks a UUID gets a random one.
        // Existing UUIDs are kept, so a parameter's UUID stays stable across saves.
        super.generateAndSetUuid();

        for (ParameterDefinition parameterDefinition : parameters) {
            if (parameterDefinition.getUuid() == null) {
                parameterDefinition.setUuid(UUID.randomUUID().toString());
            }
        }
    }

    public String getMinSoftwareVersions() {
        return minSoftwareVersions;
    }

    public void setMinSoftwareVersions(String minSoftwareVersions) {
        this.minSoftwareVersions = minSoftwareVersions;
    }

    public Set<CommandImplementation> getCommandImplementations() {
        return commandImplementations;
    }

    public void setCommandImplementations(Set<CommandImplementation> commandImplementations) {
        this.commandImplementations = commandImplementations;
    }
}
