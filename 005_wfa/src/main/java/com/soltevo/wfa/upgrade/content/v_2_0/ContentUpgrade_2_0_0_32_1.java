/*
 * For each workflow from getRelevantWorkFlows, walks every row's command details and, for commands
 * whose UUID equals a fixed value, appends a new parameter value with an empty string bound to a
 * fixed parameter definition from that command's definition. Each change is logged with the
 * workflow name, the zero-based row index and the command alias.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.List;
import java.util.Set;

public class ContentUpgrade_2_0_0_32_1 extends AbstractContentUpgrade {

	@Override
	public void upgrade(Set<BaseEntity> content) {

		for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
			// An index loop is used rather than for-each because rowNumber is passed to
			// logWorkflowChange.
			for (int rowNumber = 0; rowNumber < workflow.getRows().size(); rowNumber++) {
				Row row = workflow.getRows().get(rowNumber);
				List<CommandDetails> commandDetailsList = row.getCommandDetailsList();

				for (CommandDetails commandDetails : commandDetailsList) {
					// Null entries in the command list are skipped, and the constant is on the
					// left of equals so a null command UUID does not throw.
					if ((commandDetails != null)
							&& ("36f9cf67-9cda-4777-b687-dd8bb0ee00ff".equals(commandDetails.getCommandUuid()))) {
						CommandParameterValue commandParameterValue = new CommandParameterValue();

						commandParameterValue.setValue("");
						commandParameterValue.setParameterDefinition(commandDetails.getWorkflowCommand()
								.getCommandDefinition().getParameterByUuid("ad52a235-d6b0-4e99-8918-769b888cce6e"));
						commandDetails.getOtherParameters().add(commandParameterValue);

						logWorkflowChange(workflow.getName(), rowNumber, commandDetails.getWorkflowCommand()
								.getCommandAlias());
					}
				}
			}
		}

	}

}
