/*
 * Acts on every row command in the relevant workflows whose UUID matches one fixed command. It
 * removes the parameter named LifRoutingGroup and makes sure a gateway parameter exists, adding it
 * with an empty value if it is missing. Each step that changes something logs through
 * logWorkflowChange, so one command can be logged twice.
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

public class ContentUpgrade_1_1_1_22_1 extends AbstractContentUpgrade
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
                        if ("f44c0e41-45d6-4e70-87e3-c93102b97c8c".equals(commandDetails.getCommandUuid()))
                        {
                            // The routing group parameter is found by name, not by UUID. It is
                            // removed and logged only when it is present.
                            CommandParameterValue lifRoutingGroup = commandDetails.getOtherParameterByName("LifRoutingGroup");

                            if (lifRoutingGroup != null)
                            {
                                commandDetails.getOtherParameters().remove(lifRoutingGroup);

                                logWorkflowChange(workflow.getName(), rowNumber, commandDetails.getWorkflowCommand().getCommandAlias());
                            }

                            // This literal equals
                            // ParameterNamesUuid.CREATE_AND_CONFIGURE_CM_VSERVER_LIF_ROUTE_GATEWAY.
                            CommandParameterValue gatewayIpParameterValue = commandDetails.getOtherParameterByUuid("d6090bee-9f79-41ff-9009-06445cf0de05");

                            if (gatewayIpParameterValue == null)
                            {
                                // The added value is an empty string. Its parameter definition is
                                // looked up by the same UUID on the command's own definition.
                                CommandParameterValue commandParameterValue = new CommandParameterValue();
                                commandParameterValue.setValue("");
                                commandParameterValue.setParameterDefinition(commandDetails.getWorkflowCommand().getCommandDefinition().
                                        getParameterByUuid("d6090bee-9f79-41ff-9009-06445cf0de05"));

                                commandDetails.getOtherParameters().add(commandParameterValue);

                                logWorkflowChange(workflow.getName(), rowNumber, commandDetails.getWorkflowCommand().getCommandAlias());
                            }
                        }
                    }
                }
            }
        }
    }
}
