/*
 * Checks that a command definition is complete and consistent before it is used, and throws
 * CommandExecutionException on the first rule it breaks. The public validate runs private
 * overloads in a fixed order: each parameter definition, then each parameter mapping, then the
 * string representation, then definitions against mappings, and last the timeout limits. The
 * mapping step shares one map from object name to dictionary type across all mappings of one
 * definition. The later steps rely on the earlier ones having passed: the
 * definitions-against-mappings step assumes that parameter types are non-null and that typed
 * mappings resolve to an attribute.
 */
package com.soltevo.wfa.command.execution.impl;

import com.soltevo.wfa.command.MvelExpressionEvaluator;
import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.entity.BaseEntityValidator;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.mvel2.CompileException;

/**
 * Validates that a provided command definition is valid and may be used in execution.
 */
public class CommandDefinitionValidator implements BaseEntityValidator<CommandDefinition>  {

    /**
     * Lower bound in seconds that applies to both the wait interval and the command timeout.
     */
    private static final int MIN_TIMEOUT = 10;
    private static Logger logger = Logger.getLogger(CommandDefinitionValidator.class);
    /**
     * Optional source of the upper timeout limit. The no-argument constructor leaves it null, and
     * the fixed default limit then applies.
     */
    GlobalConfigDao globalConfigDao;

    public CommandDefinitionValidator() {
        super();
    }

    public CommandDefinitionValidator(GlobalConfigDao gcDao) {
        this.globalConfigDao = gcDao;
    }

    /**
     * The order of the steps below matters. Parameter types are checked before the switch on type
     * in the cross-check, and typed mappings are resolved before the cross-check reads their
     * attribute types.
     */
    @Override
    public void validate(CommandDefinition commandDefinition) {

        if (logger.isDebugEnabled()) {
            logger.debug("Validating command definition '" + commandDefinition + "'");
        }

        Set<ParameterDefinition> parameterDefinitions = commandDefinition.getParameters();

        if (parameterDefinitions != null) {
            for (ParameterDefinition parameterDefinition : parameterDefinitions) {
                validate(commandDefinition.getName(), parameterDefinition);
            }
        }

        // When there are no mappings, the object-name and attribute checks are skipped entirely.
        Set<CommandParameterMapping> commandParameterMappings = commandDefinition.getCommandParameterMappings();

        if (commandParameterMappings != null) {
            // This map is created once per definition, so an object name must keep the same
            // dictionary type across all of the definition's mappings.
            Map<String, String> objectNamesToTypes = new HashMap<String, String>();

            for (CommandParameterMapping commandParameterMapping : commandParameterMappings) {
                validate(commandDefinition.getName(), commandParameterMapping, objectNamesToTypes);
            }
        }

        // This step runs even when there are no parameters; in that case it only checks that a
        // string representation is present.
        validate(commandDefinition.getName(), commandDefinition.getStringRepresentation(),
                commandDefinition.getParameters());

        // The cross-check runs only when both sets are present, so a definition with parameters
        // but no mapping set is not compared here.
        if (parameterDefinitions != null && commandParameterMappings != null) {
            validate(commandDefinition.getName(), parameterDefinitions, commandParameterMappings);
        }
        validate(commandDefinition.getName(), (commandDefinition.getType() == CommandType.WAIT),
                commandDefinition.getSamplingIntervalInSeconds(), commandDefinition.getTimeoutInSeconds());
    }

    /**
     * A wait command checks only its sampling interval, against the timeout, then the maximum,
     * then the minimum. Any other command checks only its timeout. For example, a wait command
     * with interval 5 and timeout 60 passes the first two checks and fails the 10-second minimum.
     */
    private void validate(String name, boolean waitCommand, int samplingIntervalInSeconds, int timeoutInSeconds) {
        // The configured value is multiplied by 60, which treats it as minutes. For example, a
        // configured 180 gives 10800 seconds, the same as the default used without a DAO.
        int maxTimeOut = (globalConfigDao == null) ? 10800 : (globalConfigDao.getExecutionMaxSessionTimeOut() * 60);
        if (waitCommand) {
            if (samplingIntervalInSeconds > timeoutInSeconds) {
                throw new CommandExecutionException("Illegal Wait Command '" + name +
                        "'. Wait Interval cannot exceed Command Timeout.");
            }
            if (samplingIntervalInSeconds > maxTimeOut) {
                throw new CommandExecutionException("Illegal Wait Command '" + name +
                        "'. Wait Interval cannot exceed '" + maxTimeOut + "' seconds.");
            }
            if (samplingIntervalInSeconds < MIN_TIMEOUT) {
                throw new CommandExecutionException("Illegal Wait Command '" + name +
                        "'. Wait Interval cannot be less than '" + MIN_TIMEOUT + "' seconds.");
            }
        } else {
            // The sampling interval is not checked at all for commands that are not of type WAIT.
            if (timeoutInSeconds > maxTimeOut) {
                throw new CommandExecutionException("Illegal Command '" + name +
                        "'.  Command Timeout cannot exceed '" + maxTimeOut + "' seconds.");
            }
            if (timeoutInSeconds < MIN_TIMEOUT) {
                throw new CommandExecutionException("Illegal Command '" + name +
                        "'.  Command Timeout cannot be less than '" + MIN_TIMEOUT + "' seconds.");
            }
        }
    }

    /**
     * Every parameter must have a type. Enum parameters must also list values, and those values
     * must not repeat.
     */
    private void validate(String commandName, ParameterDefinition parameterDefinition) {
        CommandParameterType type = parameterDefinition.getType();

        if (type == null) {
            throw new CommandExecutionException("Command '" + commandName
                    + "' has no type in parameter definition '" + parameterDefinition.getName() + "'");
        }
        if (type == CommandParameterType.Enum) {
            if (parameterDefinition.getEnumValues() == null || parameterDefinition.getEnumValues().isEmpty()) {
                throw new CommandExecutionException("Command '" + commandName
                        + "' - enum values must be specified for parameter definition '"
                        + parameterDefinition.getName() + "'.");
            }
            // The comma-split count is compared with the size of the value set. For example,
            // "a,b,a" splits into 3 entries; if the set holds only a and b, the 3-versus-2
            // mismatch is reported as duplicates.
            if (parameterDefinition.getEnumValues().split(",").length != parameterDefinition.getEnumValuesSet().size()) {
                throw new CommandExecutionException("Command '" + commandName
                        + "' - duplicates are found in enum values specified for parameter definition '"
                        + parameterDefinition.getName() + "'.");
            }
        }
    }

    /**
     * Every mapping needs an object name, and an attribute is allowed only together with a type. A
     * typed mapping must name an attribute that resolves to an ObjectAttribute, and its object
     * name must not already be bound to a different dictionary type.
     */
    private void validate(String commandName, CommandParameterMapping commandParameterMapping,
                          Map<String, String> objectNamesToTypes) {

        DictionaryEntry type = commandParameterMapping.getType();

        if (commandParameterMapping.getObjectName() == null
                || commandParameterMapping.getObjectName().isEmpty()) {
            throw new CommandExecutionException("Command '" + commandName + "' has an invalid Parameter Mapping for '"
                    + commandParameterMapping.getParameterName() + "', no Object Name is defined.");
        }
        // An empty attribute string counts as no attribute here, so a mapping with no type and an
        // empty attribute passes.
        if (type == null && (commandParameterMapping.getAttribute() != null
                && !commandParameterMapping.getAttribute().isEmpty())) {
            throw new CommandExecutionException("Command '" + commandName + "' has an invalid Parameter Mapping for '"
                    + commandParameterMapping.getParameterName() + "', it is illegal to define an attribute without a type.");
        }
        // Mappings without a type are not recorded in the map, so they can never conflict with a
        // typed mapping of the same object name.
        if (type != null) {
            // The first typed mapping binds its object name to the type's scheme-dot-type name.
            // For example, if "vol" is first bound to one type, a later mapping of "vol" to a
            // different type fails.
            if (objectNamesToTypes.get(commandParameterMapping.getObjectName()) == null) {
                objectNamesToTypes.put(commandParameterMapping.getObjectName(), type.getSchemeDotTypeName());
            } else if (!objectNamesToTypes.get(commandParameterMapping.getObjectName())
                    .equals(type.getSchemeDotTypeName())) {
                throw new CommandExecutionException("Command '" + commandName
                        + "' has invalid Parameter Mappings, the same Object Name '"
                        + commandParameterMapping.getObjectName() + "', is defined for both '"
                        + type.getSchemeDotTypeName() + "' and '"
                        + objectNamesToTypes.get(commandParameterMapping.getObjectName()) + "'.");
            }

            String attribute = commandParameterMapping.getAttribute();

            if (logger.isDebugEnabled()) {
                logger.debug("Type '" + type.getSchemeDotTypeName() + "' , attribute '" + attribute + "'");
            }

            // Unlike the check above, this one trims the attribute, so an attribute of only spaces
            // is rejected when a type is set.
            if (attribute == null || attribute.trim().isEmpty()) {
                throw new CommandExecutionException("Command '" + commandName
                        + "' has not defined attribute of type '"
                        + type.getSchemeDotTypeName() + "' for parameter '"
                        + commandParameterMapping.getParameterName() + "'.");
            }

            // A null result covers a missing path and also a property that is not an
            // ObjectAttribute, which the message calls a reference.
            ObjectAttribute objectAttribute = getObjectAttributeOfParameterMapping(type, attribute);
            if (objectAttribute == null) {
                throw new CommandExecutionException("Command '" + commandName + "' - '"
                        + commandParameterMapping.getParameterName()
                        + "' parameter is mapped to either a reference or an invalid attribute '" + attribute
                        + "' of type '" + type.getSchemeDotTypeName() + "'.");
            }
        }
    }

    /**
     * Compiles the representation as an MVEL expression, with every parameter name bound to an
     * empty string, so that unknown syntax surfaces now rather than at execution time.
     */
    private void validate(String commandName, String commandStringRepresentation,
                          Set<ParameterDefinition> parameterDefinitions) {

        if (commandStringRepresentation == null) {
            throw new CommandExecutionException("Command '" + commandName + "' has no string representation");
        }
        // Without a parameter set, only the null check above applies and the expression is not
        // evaluated.
        if (parameterDefinitions == null) {
            return;
        }
        Map<String, Object> variables = new HashMap<String, Object>();

        for (ParameterDefinition parameterDefinition : parameterDefinitions) {
            variables.put(parameterDefinition.getName(), "");
        }
        // Only CompileException is turned into CommandExecutionException, after being logged; any
        // other exception from evaluation propagates unchanged.
        try {
            MvelExpressionEvaluator.evaluate(commandStringRepresentation, variables);
        } catch (CompileException e) {
            String message = "Command '" + commandName + "' has invalid string representation '"
                    + commandStringRepresentation + "'";
            logger.error(message, e);
            throw new CommandExecutionException(message);
        }
    }

    /**
     * Requires a one-to-one pairing by name between definitions and mappings, then checks that
     * each typed mapping's attribute type can hold the parameter's type.
     */
    @SuppressWarnings("Duplicates")
    private void validate(String commandName, Set<ParameterDefinition> parameterDefinitions,
                          Set<CommandParameterMapping> commandParameterMappings) {
        if (parameterDefinitions.size() != commandParameterMappings.size()) {
            throw new CommandExecutionException("Command '" + commandName
                    + "' has mismatch in number of parameter definitions '"
                    + parameterDefinitions.size() + "' and mappings '"
                    + commandParameterMappings.size() + "'. The number must be equal.");
        }
        // Together with the size check above, this requires every definition name to find a
        // mapping; the lookup returns the first mapping with that parameter name.
        for (ParameterDefinition parameterDefinition : parameterDefinitions) {
            if (getCommandParameterMappingByName(parameterDefinition.getName(), commandParameterMappings) == null) {
                throw new CommandExecutionException("Command '" + commandName
                        + "' has no mapping for parameter definition '"
                        + parameterDefinition.getName() + "'");
            }
        }
        for (ParameterDefinition parameterDefinition : parameterDefinitions) {
            CommandParameterType type = parameterDefinition.getType();
            CommandParameterMapping commandParameterMapping =
                    getCommandParameterMappingByName(parameterDefinition.getName(), commandParameterMappings);
            DictionaryEntry dictionaryEntry = commandParameterMapping.getType();
            // Untyped mappings have no attribute to compare against, so they are skipped.
            if (dictionaryEntry == null) {
                continue;
            }
            // Not null here, because every typed mapping already passed the per-mapping check that
            // this lookup succeeds.
            ObjectAttribute objectAttribute = getObjectAttributeOfParameterMapping(dictionaryEntry,
                    commandParameterMapping.getAttribute());
            // The type is not null, because each definition passed the per-definition type check
            // first.
            switch (type) {
                // Capacity and Long both accept an Integer or a Long attribute.
                case Capacity:
                case Long:
                    if (objectAttribute.getAttributeType() != AttributeType.Integer
                            && objectAttribute.getAttributeType() != AttributeType.Long) {
                        throw new CommandExecutionException(getIncompatibleMappingErrorMessage(commandName,
                                parameterDefinition, objectAttribute,
                                AttributeType.Integer.name() + ", " + AttributeType.Long.name()));
                    }
                    break;
                // These three parameter types are carried in String attributes.
                case Hashtable:
                case XmlDocument:
                case Password:
                    if (AttributeType.String != objectAttribute.getAttributeType()) {
                        throw new CommandExecutionException(getIncompatibleMappingErrorMessage(commandName,
                                parameterDefinition, objectAttribute, AttributeType.String.name()));
                    }
                    break;
                case Enum:
                    if (objectAttribute.getAttributeType() != AttributeType.Enum) {
                        throw new CommandExecutionException(getIncompatibleMappingErrorMessage(commandName,
                                parameterDefinition, objectAttribute, AttributeType.Enum.name()));
                    }
                    // The two value sets must be equal regardless of order; a subset or a superset
                    // fails.
                    Set<String> parameterDefinitionValues = parameterDefinition.getEnumValuesSet();
                    Set<String> objectAttributeValues = objectAttribute.getEnumValuesSet();
                    if (!SetUtils.isEqualSet(parameterDefinitionValues, objectAttributeValues)) {
                        throw new CommandExecutionException("Command '" + commandName
                                + "' - parameter definition '" + parameterDefinition.getName()
                                + "' has incompatible enumeration '" + parameterDefinitionValues
                                + "' - mapped dictionary entry attribute '" + objectAttribute.getName() + "' enumeration '"
                                + objectAttributeValues + "'");
                    }
                    break;
                case Array:
                    // Array parameters are not checked against the attribute type.
                    break;
                // All other parameter types must match the attribute type by their text; for
                // example, a parameter type and an attribute type that print the same name pass.
                default:
                    if (objectAttribute.getAttributeType().toString().equals(type.toString())) {
                        break;
                    } else {
                        throw new CommandExecutionException(getIncompatibleMappingErrorMessage(commandName,
                                parameterDefinition, objectAttribute, type.name()));
                    }
            }

        }
    }

    /**
     * Builds the message for a type mismatch and lists the accepted attribute types that the
     * caller passes in.
     */
    private String getIncompatibleMappingErrorMessage(String commandName, ParameterDefinition parameterDefinition,
                                                      ObjectAttribute objectAttribute, String compatibleTypesString) {
        return "Command '" + commandName + "' - parameter '" + parameterDefinition.getName()
                + "' of type '" + parameterDefinition.getType() + "' is mapped to incompatible dictionary entry"
                + " attribute '" + objectAttribute.getName() + "' of type '"
                + objectAttribute.getAttributeType().name() + "'. Compatible types: "
                + compatibleTypesString + ".";
    }

    /**
     * Linear search that returns the first mapping whose parameter name equals the given name, or
     * null when none matches.
     */
    private CommandParameterMapping getCommandParameterMappingByName(String name,
                                                                    Set<CommandParameterMapping> commandParameterMappings) {
        for (CommandParameterMapping commandParameterMapping : commandParameterMappings) {
            if (name.equals(commandParameterMapping.getParameterName())) {
                return commandParameterMapping;
            }
        }
        return null;
    }

    /**
     * Resolves an attribute path on a dictionary entry and keeps the result only when it is an
     * ObjectAttribute. It is public and static, so it can be used without a validator instance.
     */
    public static ObjectAttribute getObjectAttributeOfParameterMapping(
            DictionaryEntry dictionaryEntry, String attribute) {

        // Null and empty paths both give null, without querying the dictionary entry.
        if (StringUtils.isEmpty(attribute)) {
            return null;
        }

        DictionaryEntryProperty dictionaryEntryProperty = dictionaryEntry.getDictionaryEntryPropertyByPath(attribute);
        if (dictionaryEntryProperty instanceof ObjectAttribute) {
            return (ObjectAttribute) dictionaryEntryProperty;
        } else {
            return null;
        }
    }
}
