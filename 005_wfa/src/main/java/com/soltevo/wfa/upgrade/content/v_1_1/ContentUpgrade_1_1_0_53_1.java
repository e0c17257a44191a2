/*
 * Deletes fixed parameters from the row commands of each relevant tabular workflow, matching on
 * each CommandDetails' command UUID. One command loses three parameters, a second loses two and a
 * third loses one. Rows are walked by index so the row number can go to logWorkflowChange together
 * with the workflow name and command alias. Null entries in a row's command list are skipped.
 */
package com.soltevo.wfa.upgrade.content.v_1_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.List;
import java.util.Set;

public class ContentUpgrade_1_1_0_53_1 extends AbstractContentUpgrade
{
    @Override
    public void upgrade(Set<BaseEntity> content)
    {
        for (TabularWorkflow workflow : getRelevantWorkFlows(content))
        {
            // The loop only edits parameters inside rows, so the row count read on each pass stays
            // the same throughout the walk.
            for (int rowNumber = 0; rowNumber < workflow.getRows().size(); rowNumber++)
            {
                // Each element of getRows() is cast to Row, so an element of any other type would
                // throw ClassCastException here.
                Row row = (Row) workflow.getRows().get(rowNumber);

                List<CommandDetails> commandDetailsList = row.getCommandDetailsList();

                for (CommandDetails commandDetails : commandDetailsList)
                {
                    if (commandDetails != null)
                    {
                        if ("e82d25db-9f49-4129-9a3f-2a595d3891d5".equals(commandDetails.getCommandUuid()))
                        {
                            // The three removals are independent; each one looks up its own UUID
                            // and passes the result to remove.
                            commandDetails.getOtherParameters().remove(commandDetails.getOtherParameterByUuid("7466094e-e678-4620-aa07-655703ecf64a"));
                            commandDetails.getOtherParameters().remove(commandDetails.getOtherParameterByUuid("f57fb1a4-12cf-4801-88cd-f9102e738066"));
                            commandDetails.getOtherParameters().remove(commandDetails.getOtherParameterByUuid("5de901db-cdf6-4ee8-9351-888b2ea91579"));

                            // The change is logged whenever the command UUID matches, whether or
                            // not any of the listed parameters was present.
                            logWorkflowChange(workflow.getName(), rowNumber, commandDetails.getWorkflowCommand().getCommandAlias());
                        }

                        // These are separate if statements, not else-if, but a command has only
                        // one UUID, so at most one block runs for each entry.
                        if ("a2bcf0c3-599f-425c-9b10-eb8fd6950db7".equals(commandDetails.getCommandUuid()))
                        {
                            commandDetails.getOtherParameters().remove(commandDetails.getOtherParameterByUuid("edf7205a-e176-438a-887d-e763d60bb7ae"));
                            commandDetails.getOtherParameters().remove(commandDetails.getOtherParameterByUuid("bbe78fd0-b451-4050-9fce-56495d18bfe6"));

                            logWorkflowChange(workflow.getName(), rowNumber, commandDetails.getWorkflowCommand().getCommandAlias());
                        }

                        if ("77724e87-6745-482b-96c9-8683e633bb8e".equals(commandDetails.getCommandUuid()))
                        {
                            commandDetails.getOtherParameters().remove(commandDetails.getOtherParameterByUuid("b2553fa2-55e4-4867-afac-563c95512974"));

                            logWorkflowChange(workflow.getName(), rowNumber, commandDetails.getWorkflowCommand().getCommandAlias());
                        }
                    }
                    else
                    {
                        // commandDetails == null
                        continue;
                    }
                }
            }
        }
    }
}
