/*
 * Removes one parameter, found by a fixed UUID, from every row command in the relevant workflows
 * whose UUID matches a single command. Each match is logged with the workflow name, row index and
 * command alias. Null entries in a row's command list are skipped.
 */
package com.soltevo.wfa.upgrade.content.v_1_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.List;
import java.util.Set;

public class ContentUpgrade_1_1_1_2_1 extends AbstractContentUpgrade
{
    @Override
    public void upgrade(Set<BaseEntity> content)
    {
        for (TabularWorkflow workflow : getRelevantWorkFlows(content))
        {
            for (int rowNumber = 0; rowNumber < workflow.getRows().size(); rowNumber++)
            {
                Row row = (Row) workflow.getRows().get(rowNumber);

                List<CommandDetails> commandDetailsList = row.getCommandDetailsList();

                for (CommandDetails commandDetails : commandDetailsList)
                {
                    if (commandDetails != null)
                    {
                        if ("a5b70726-fb8b-4043-bbe9-67e93c3fa3dd".equals(commandDetails.getCommandUuid()))
                        {
                            CommandParameterValue existingTargetParameterValue = null;

                            // The lookup result is passed straight to remove.
                            commandDetails.getOtherParameters().remove(commandDetails.getOtherParameterByUuid("b0a2cb28-0ba7-449c-a053-e7c98946cede"));

                            // The change is logged for each matching command, whether or not the
                            // parameter was there.
                            logWorkflowChange(workflow.getName(), rowNumber, commandDetails.getWorkflowCommand().getCommandAlias());
                        }
                    }
                }
            }
        }
    }
}
