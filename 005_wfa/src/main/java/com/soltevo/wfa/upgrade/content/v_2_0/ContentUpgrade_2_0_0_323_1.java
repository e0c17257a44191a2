package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

/**
 * For workflows using the clone create command: the define node of the
 * mapped "Lun" object gets a property with the value of the "Lun to delete"
 * parameter, and the "Lun to delete" parameter is removed from the command.
 */
public class ContentUpgrade_2_0_0_323_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {

        // Fetched once outside the loops; it supplies the property added to each Lun define node.
        DictionaryEntry lunDictionaryEntry = getDictionaryEntryByUuid("e818e9c2-3fc4-4b33-8a6c-a303e95809b1");

        /** i. For all workflows with command clone create */
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            for (int i = 0; i < workflow.getRows().size(); i++) {
                for (CommandDetails commandDetails : workflow.getRows().get(i).getCommandDetailsList()) {
                    // Only commands with this UUID are changed; null entries in the row are
                    // skipped.
                    if (commandDetails == null || !commandDetails.getCommandUuid().equals("d9ca8431-7283-4cbf-ad25-07b2f040c936")) {
                        continue;
                    }

                    /** ii. Add the "Lun to delete" value to the mapped Lun define node */
                    CommandMappedObject lunObject = commandDetails.getCommandMappedObjectByObjectName("Lun");
                    // The parameter is removed after this block in every case, whether or not its
                    // value was copied to a define node.
                    if (lunObject != null) {
                        String lunVariableName = lunObject.getVariableName();
                        if (lunVariableName != null && !lunVariableName.equals("")) {
                            // Get the define node of the lun
                            DefineNode lunDefineNode = getDefineNodeByVariableName(workflow, lunVariableName);

                            if (lunDefineNode != null) {
                                CommandParameterValue parameterValue = commandDetails.getOtherParameterByUuid(
                                        "705ee116-006f-4c36-bed0-41c79f00c78b");
                                // An empty value is not copied to the Lun define node.
                                if (parameterValue != null && parameterValue.getValue() != null && !parameterValue.getValue().equals("")) {
                                    lunDefineNode.addProperty(new DefineNodeProperty(lunDictionaryEntry
                                            .getDictionaryEntryPropertyByUuid("28f73d0e-4451-40d6-a2a1-b6ae9b44ea40"), parameterValue.getValue()));
                                }
                            }
                        }
                    }

                    /** iii. Remove Other Parameter - "Lun to delete" parameter */
                    removeOtherParameters(commandDetails, "705ee116-006f-4c36-bed0-41c79f00c78b");
                }
            }
        }
    }

}
