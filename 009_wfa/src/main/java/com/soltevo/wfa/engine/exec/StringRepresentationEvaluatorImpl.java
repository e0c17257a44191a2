package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.engine.context.commands.CommandParametersContext;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;

import javax.ejb.Stateless;

import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;

/**
 * Responsible for evaluating command string representation and search and define step string representation.
 *
 */
@Stateless
public class StringRepresentationEvaluatorImpl implements StringRepresentationEvaluator {
	
	private static final Logger logger = Logger.getLogger(StringRepresentationEvaluatorImpl.class);
	private static final String NAME_ATTRIBUTE = "name";
	private static final String CMO_STRING_REP_SEPARATOR = " & ";
	private static final String PASSWORD_LITERAL_TEXT = "******";
	
	/**
	 * The arguments are deep-copied through serialization before masking, so the caller's real
	 * values used for execution stay untouched.
	 */
	@Override
	public String getCommandStepStringRepresentation(PlanningContext planningContext, CommandDefinition commandDefinition, 
			CommandDetails commandDetails, CommandExecutionArguments commandExecutionArguments) {
		
        // clone the original command execution arguments map.
        CommandExecutionArguments maskedExecutionArguments = (CommandExecutionArguments)SerializationUtils.clone(commandExecutionArguments);
		
        // masks the password arguments of the command.
		for (ParameterDefinition parameterDefinition : commandDefinition.getParameters()) {
	   		// Masking goes by the declared parameter type and name. A password parameter gets the
	   		// mask even when it has no argument value.
	   		if (parameterDefinition.getType() == CommandParameterType.Password) {
	   			maskedExecutionArguments.getArguments().put(parameterDefinition.getName(), PASSWORD_LITERAL_TEXT);
	   		}
	   	}

		// The context is built from the masked copy, so the string representation can never show a
		// password.
		CommandParametersContext commandParameterContext = new CommandParametersContext(planningContext.context.getVariableResolverFactory(),
				maskedExecutionArguments.getArguments(), commandDefinition.getParameterNames());
		
		String commandStringRepresentation = commandDefinition.getStringRepresentation();
		// Use the command alias as the default spelling instead of null,
		// in cases the string representation does not exists, or an exception is thrown.
		String evaluatedCommandStringRepresentation = commandDetails.getWorkflowCommand().getCommandAlias();
		
		// Only RuntimeException is caught. In that case the alias assigned above is returned.
		try {
			if (commandDefinition.getStringRepresentation() != null) {
				//evaluate the command string representation in the support of a command parameter context.
				evaluatedCommandStringRepresentation = commandParameterContext.resolve(commandStringRepresentation);
			}
		} catch (RuntimeException e) {
			// Exception as we log the exception and proceed
			logger.warn("Failed evaluating command " + commandDefinition.getName() + " toString representation", e);
		}
		
		return evaluatedCommandStringRepresentation;
    }
	
    @Override
    public String getSearchOrDefineStepStringRepresentation(PlanningContext planningContext, CommandDetails commandDetails, CommandDefinition commandDefinition) {
        StringBuilder stringRepBuilder = new StringBuilder();
        for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {

            // The separator goes only between objects, giving for example "a:: x & b:: y".
            if (!stringRepBuilder.toString().isEmpty()) {
            	stringRepBuilder.append(CMO_STRING_REP_SEPARATOR);
            }
            stringRepBuilder.append(commandMappedObject.getObjectName()).append(":: ").append(
            		getStringRepresentationForDictionaryEntry(planningContext, commandDefinition, commandMappedObject.getDictionaryEntry(), commandMappedObject.getVariableName(), ""));
        }

        return stringRepBuilder.toString();
    }

    /** 
     * 
     * @param dictionaryEntry the CI definition
     * @param pathToProperty relative path to the CI object in the context
     * @return the resolved string representation of the property, in case it was constructed
     */
    private String getStringRepresentationForDictionaryEntry(PlanningContext planningContext, CommandDefinition commandDefinition,
    		DictionaryEntry dictionaryEntry, String pathToProperty, String stringRepValue) {

    	// In case 'name' attribute exists, use its value instead of all natural keys.
		if (dictionaryEntry.getObjectAttributeByName(NAME_ATTRIBUTE) != null) {
			try {
				// On failure the value passed in is returned, which is empty at the top level.
				stringRepValue = planningContext.context.resolve(pathToProperty + "." + NAME_ATTRIBUTE);
			} catch (RuntimeException e) {
			   	// Exception as we log the exception and proceed
				logger.warn("Failed evaluating command " + commandDefinition.getName() + " toString representation.", e);
			 }
		} else  { // uses natural key values
			 // A key whose value fails to resolve is logged and left out, and the remaining keys
			 // are still listed.
			 for (String naturalKeyName : dictionaryEntry.getNaturalKeys()) {
		            DictionaryEntryProperty dictionaryEntryProperty = dictionaryEntry.getDictionaryEntryProperty(naturalKeyName);
		            boolean isPrimitive = dictionaryEntryProperty instanceof ObjectAttribute;
		            	
		            if (isPrimitive) {
		            	try {
		            		// name: value
		            		String value = planningContext.context.resolve(pathToProperty+ "." + dictionaryEntryProperty.getName());
		            		// A comma separates entries after the first one, e.g. "name: fs1,
		            		// [volume: name: vol1]".
		            		if (!stringRepValue.isEmpty()) {
		            			stringRepValue += ", ";
		            		}
		                    stringRepValue += dictionaryEntryProperty.getName() + ": " + value;
		            	} catch (RuntimeException e) {
		            		// Exception as we log the exception and proceed
		            		logger.warn("Failed evaluating command " + commandDefinition.getName() + " toString representation.", e);
		            	}
		            } else {
		            	if (!stringRepValue.isEmpty()) {
		            		stringRepValue += ", ";
		            	}
		            	stringRepValue += "[" + dictionaryEntryProperty.getName() + ": ";
		            	// Any non-attribute key is cast to ObjectReference outside the try, so
		            	// another type would throw. The recursion extends the path, e.g. "fs"
		            	// becomes "fs.volume".
		            	ObjectReference reference = (ObjectReference) dictionaryEntryProperty;
		            	DictionaryEntry referencedDictionary = reference.getReferenceType();
		            	stringRepValue += getStringRepresentationForDictionaryEntry(planningContext, commandDefinition, referencedDictionary, pathToProperty+ "." + reference.getName(), "");
		            	stringRepValue += "]";
		            }
		        }
		 }
    	
    	return stringRepValue;
    }
}
