/*
 * Walks every define object property value of each mapped object in each command of the relevant
 * workflows. For incremental naming values, it rewrites the policy's ifFound expression so that
 * "last_" followed by the mapped object's dictionary type becomes "last_" followed by that type in
 * lower case. For example, with type "Volume", "last_Volume" becomes "last_volume". Null command
 * details, mapped objects, define objects and expressions are skipped at each level.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingValue;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

public class ContentUpgrade_2_0_0_336_1 extends AbstractContentUpgrade {

	@Override
	public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {

		for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {

			for (Row row : workflow.getRows()) {

				for (CommandDetails commandDetails : row.getCommandDetailsList()) {

					if (commandDetails != null) {

						for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {

							if (commandMappedObject != null) {

								DefineObject defineObject = commandMappedObject.getDefineObject();
								if (defineObject != null) {

									for (DefineObjectPropertyValue defineObjectPropertyValue : defineObject
											.getDefineObjectPropertyValues()) {

										if (defineObjectPropertyValue instanceof IncrementalNamingValue) {

											IncrementalNamingValue incrementalNamingValue = (IncrementalNamingValue) defineObjectPropertyValue;

											String customExpression = incrementalNamingValue
													.getIncrementalNamingPolicy().getIfFound();
											if (customExpression != null) {
												// replaceAll reads its first argument as a regular
												// expression, so the type name is matched as a
												// pattern and every occurrence in the expression is
												// replaced.
												customExpression = customExpression.replaceAll(
														"last_" + commandMappedObject.getDictionaryEntry().getType(),
														"last_"
																+ commandMappedObject.getDictionaryEntry().getType()
																		.toLowerCase());
												incrementalNamingValue.getIncrementalNamingPolicy().setIfFound(
														customExpression);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

	}
}
