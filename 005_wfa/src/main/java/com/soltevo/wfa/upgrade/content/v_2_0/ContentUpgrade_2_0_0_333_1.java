/*
 * Copies a command's protocol parameter into a property of the define object mapped as "Portset".
 * Only commands with a fixed UUID in the rows of the workflows from getRelevantWorkFlows are
 * touched.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.simple.DefineObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

public class ContentUpgrade_2_0_0_333_1 extends AbstractContentUpgrade {

	@Override
	public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {

		for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {

			for (int i = 0; i < workflow.getRows().size(); i++) {

				for (CommandDetails commandDetails : workflow.getRows().get(i).getCommandDetailsList()) {

					if ((commandDetails != null)
							&& (commandDetails.getCommandUuid().equals("109eb48a-d52d-4e66-904e-ad2f02a75c49"))) {

						CommandParameterValue protocol = commandDetails
								.getOtherParameterByUuid("daf41c39-d2f4-4d18-8f22-6f297f0f6929");

						// An empty protocol value leaves the port set property unchanged, so only
						// non-empty values overwrite it.
						if (!protocol.getValue().isEmpty()) {

							CommandMappedObject portSet = commandDetails.getCommandMappedObjectByObjectName("Portset");

							DefineObject defineObject = portSet.getDefineObject();
							// A port set mapped without a define object has no property to update
							// and is skipped.
							if (defineObject != null) {
								DefineObjectPropertyValue defineObjectPropertyValueByUuid = defineObject
										.getDefineObjectPropertyValueByUuid("07535481-0635-4542-b528-4c28970e5f62");
								defineObjectPropertyValueByUuid.setValue(protocol.getValue());
							}
						}
					}
				}
			}
		}

	}

}
