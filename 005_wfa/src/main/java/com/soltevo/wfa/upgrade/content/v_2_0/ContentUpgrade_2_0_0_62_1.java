/*
 * For each relevant tabular workflow, walks every row's command details and picks out those whose
 * command UUID equals one fixed value. In each such command, the first mapped object named
 * "NewVolume" is turned into four plain command parameters, and the mapped object is then removed.
 * Each parameter takes one attribute value of that object. The value comes from the object's
 * define object when it has one, and otherwise from the define node in the workflow whose variable
 * name matches. All values are read before the object is removed, so the removal must stay last.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Map;
import java.util.Set;

/**
 * Rename newVolume mapping to other parameter in command.
 */
public class ContentUpgrade_2_0_0_62_1 extends AbstractContentUpgrade {
    
    @Override
    public void upgrade(Set<BaseEntity> content) {
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            for (Row row : workflow.getRows()) {
                for (CommandDetails commandDetails : row.getCommandDetailsList()) {
                    // Null entries in the details list are skipped, and any command with a
                    // different UUID is left untouched.
                    if (commandDetails == null || !"a358e364-67cc-40c4-b574-7e3f238cac58"
                                                         .equals(commandDetails.getCommandUuid())) {
                        continue;
                    }
                    // Kept outside the inner loop so that the removal happens only after the loop
                    // over the mapped objects has ended.
                    CommandMappedObject newVolumeObject = null;
                    for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
                        if (!"NewVolume".equals(commandMappedObject.getObjectName())) {
                            continue;
                        }
                        newVolumeObject = commandMappedObject;
                        // Each call pairs a parameter definition, looked up by UUID on the
                        // command's definition, with the UUID of the attribute whose value fills
                        // it.
                        addOtherParameter(commandDetails, newVolumeObject, workflow, commandDetails.getWorkflowCommand()
                                                                                                   .getCommandDefinition()
                                                                                                   .getParameterByUuid("44994677-637f-4ca7-843b-eca1d834b33e"), 
                                                                                                   "ebf0f93c-cd85-48d6-bfd9-6bc36557662a");
                        addOtherParameter(commandDetails, newVolumeObject, workflow, commandDetails.getWorkflowCommand()
                                                                                                   .getCommandDefinition()
                                                                                                   .getParameterByUuid("600a1d14-dd3a-4fc2-bfda-b5ff11d6acd2"), 
                                                                                                   "66375bba-8234-4a1a-9224-34dea8f1bd24");
                        addOtherParameter(commandDetails, newVolumeObject, workflow, commandDetails.getWorkflowCommand()
                                                                                                   .getCommandDefinition()
                                                                                                   .getParameterByUuid("78cdd99e-56ec-4c3b-9047-9dce7cc490ef"), 
                                                                                                   "7ffba6c0-1be2-4b70-9d55-c7ea1188951a");
                        addOtherParameter(commandDetails, newVolumeObject, workflow, commandDetails.getWorkflowCommand()
                                                                                                   .getCommandDefinition()
                                                                                                   .getParameterByUuid("aa852a2a-3ef1-40eb-b6af-0c8f74161cff"), 
                                                                                                   "08ae1a3e-f012-413d-8202-e8d09e852294");
                        // Only the first object named "NewVolume" is converted and removed; any
                        // later object with the same name stays in the list.
                        break;
                    }
                    // If no "NewVolume" object was found, the command keeps its mapped objects
                    // unchanged.
                    if (newVolumeObject != null) {
                        commandDetails.getCommandMappedObjects().remove(newVolumeObject);                    
                    }
                }
            }
        }
    }

    /**
     * Resolves one attribute value of the mapped object and hands it on as a new command
     * parameter, using an empty string when no value is found.
     */
    private void addOtherParameter(CommandDetails commandDetails, CommandMappedObject newVolumeObject, 
                                   TabularWorkflow workflow, ParameterDefinition parameterDefinition, String attributeUuid) {
        String value = "";
        // When a define object is attached, its property value for the attribute UUID is used, and
        // a null value becomes "".
        if (newVolumeObject.getDefineObject() != null) {
            value = newVolumeObject.getDefineObject()
                    .getDefineObjectPropertyValueByUuid(attributeUuid).getValue() != null ?
                    newVolumeObject.getDefineObject()
                                   .getDefineObjectPropertyValueByUuid(attributeUuid).getValue() :
                    "";
        } else {
            // Without a define object, the value is looked up on the workflow's define node that
            // shares the mapped object's variable name.
            DefineNode defineNode = getDefineNodeByVariableName(workflow, newVolumeObject.getVariableName());          
            Map<String, DefineNodeProperty> defineNodePropertiesAsMap = getDefineNodePropertiesByUuidAsMap(defineNode);
            // A missing property or a null value leaves the empty-string default in place.
            if (defineNodePropertiesAsMap.get(attributeUuid) != null
                    && defineNodePropertiesAsMap.get(attributeUuid).getValue() != null) {
                value = defineNodePropertiesAsMap.get(attributeUuid).getValue();
            }           
        }
        // Calls the inherited three-argument overload, which does the actual parameter addition.
        addOtherParameter(commandDetails, parameterDefinition, value);
    }
}
