/*
 * Renames the mapped object "VSM" to "SnapMirror" inside commands whose UUID is one of three fixed
 * values. The rename is applied to every row of each tabular workflow returned by
 * getRelevantWorkFlows. Entities are edited in place and the mode argument is not read.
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

public class ContentUpgrade_2_1_0_56_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {

        Set<TabularWorkflow> workflows = getRelevantWorkFlows(content);

        for (TabularWorkflow workflow : workflows) {

            for (Row row : workflow.getRows()) {

                for (CommandDetails commandDetails : row.getCommandDetailsList()) {
                    // Only commands whose UUID exactly equals one of these three strings are
                    // touched, and equals is called on getCommandUuid(), so that value must be
                    // non-null.
                    if (commandDetails.getCommandUuid().equals("dd8d02c1-b8d7-44af-b5a6-de7b7fe96f03") ||
                            commandDetails.getCommandUuid().equals("1223614e-f75b-406b-a329-88fdbafae661") ||
                            commandDetails.getCommandUuid().equals("b20a9ba5-e1de-43d9-a5b7-819c4e83df06")) {
                        for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
                            if (commandMappedObject.getObjectName().equals("VSM")) {
                                commandMappedObject.setObjectName("SnapMirror");
                                // The break ends the scan at the first match, so if a command
                                // holds two objects named VSM, the second keeps its name.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
