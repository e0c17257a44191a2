/*
 * Renames mapped objects in commands whose UUID matches one of two fixed values. This runs across
 * every row of each tabular workflow from getRelevantWorkFlows: "Volume" becomes "Volume_to_Move"
 * and "Aggregate" becomes "Destination_Aggregate". Entities are changed in place and the mode
 * argument is unused.
 */
package com.soltevo.wfa.upgrade.content.v_2_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

/**
 * Change workflow columns names
 */

public class ContentUpgrade_2_1_0_66_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {

        Set<TabularWorkflow> workflows = getRelevantWorkFlows(content);

        for (TabularWorkflow workflow : workflows) {

            for (Row row : workflow.getRows()) {

                for (CommandDetails commandDetails : row.getCommandDetailsList()) {

                    if (commandDetails.getCommandUuid().equals("4b9825c0-887c-44b8-94b4-65f038a01c86") ||
                            commandDetails.getCommandUuid().equals("f50e3471-f97a-4aeb-9f05-87091500651e")) {

                        for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
                            // There is no break, so every object in the command is checked and
                            // both renames can happen in one pass. Matching uses exact,
                            // case-sensitive equals, so "volume" is left unchanged and already
                            // renamed objects are not touched again.
                            if (commandMappedObject.getObjectName().equals("Volume")) {
                                commandMappedObject.setObjectName("Volume_to_Move");
                            } else if (commandMappedObject.getObjectName().equals("Aggregate")) {
                                commandMappedObject.setObjectName("Destination_Aggregate");
                            }
                        }
                    }
                }
            }
        }
    }
}
