package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.dar.DAR;
import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.dar.ModularWorkflowImportChecker;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class ModularWorkflowImportCheckerImpl implements ModularWorkflowImportChecker {
    @EJB
    private DAR dar;

    @EJB
    private TabularWorkflowDao tabularWorkflowDao;

    @Override
    public void checkModularWorkflowIncompatibilities(Set<BaseEntity> entitiesImported) {
        // A later workflow with the same uuid replaces an earlier one.
        Map<String, TabularWorkflow> workflowsImportedByUuid = new HashMap<>();

        // group the workflows being imported by their uuids
        for (BaseEntity entityImported : entitiesImported) {
            if (entityImported instanceof TabularWorkflow) {
                workflowsImportedByUuid.put(entityImported.getUuid(), (TabularWorkflow) entityImported);
            }
        }

        // we don't need to perform any check if none of the imported entities are workflows.
        if (workflowsImportedByUuid.isEmpty()) {
            return;
        }

        for (TabularWorkflow workflowImported : workflowsImportedByUuid.values()) {

            // Workflows that do not yet exist in the database need no check.
            BaseEntity entityImportedInDb = dar.getEntityInfoFromDb(workflowImported);
            if (entityImportedInDb == null) {
                continue;
            }

            // Assumes the stored entity found for a workflow is itself a TabularWorkflow.
            TabularWorkflow workflowImportedInDb = (TabularWorkflow) entityImportedInDb;

            // Children come from the imported definition, not from the stored one.
            Map<String, TabularWorkflow> childWorkflowsByUuid = getAllChildWorkflowsDefined(workflowImported);

            // If the workflow being imported has any children workflows defined and is also
            // a child in the DB, importing it would create more than one level of workflows.
            List<TabularWorkflow> parentsOfWorkflowInDb = tabularWorkflowDao
                    .getParentsOfChildWorkflow(workflowImportedInDb.getId());

            // Only workflows that both define children and already have parents in the database
            // can create a third level.
            if (!childWorkflowsByUuid.isEmpty() && !parentsOfWorkflowInDb.isEmpty()) {
                for (TabularWorkflow parentWorkflowInDb : parentsOfWorkflowInDb) {
                    // Is the imported workflow's parent in the database not being imported?
                    if (!workflowsImportedByUuid.containsKey(parentWorkflowInDb.getUuid())) {
                        throw new DarException("Failed to import DAR: Importing '" + workflowImported.getName()
                                + "' creates multiple levels of workflows, which is not supported.");
                    }

                    Map<String, TabularWorkflow> childrenDefinedInDarForParent = getAllChildWorkflowsDefined(
                            workflowsImportedByUuid.get(parentWorkflowInDb.getUuid()));
                    if (childrenDefinedInDarForParent.containsKey(workflowImported.getUuid())) {
                        throw new DarException("Failed to import DAR: Importing '" + workflowImported.getName()
                                + "' creates multiple levels of workflows, which is not supported.");
                    }
                }
            }

            // A workflow that is not ready for production must not have a parent in the DB
            // that is ready for production, unless that parent is also being imported.
            if (!workflowImported.isReadyForProduction()) {
                // This check runs whether or not the imported workflow defines children.
                for (TabularWorkflow parentWorkflowInDb : parentsOfWorkflowInDb) {
                    // Parents that are also being imported are skipped.
                    if (workflowsImportedByUuid.containsKey(parentWorkflowInDb.getUuid())) {
                        continue;
                    }

                    // The parent is not being imported; its production status must not be ready.
                    if (parentWorkflowInDb.isReadyForProduction()) {
                        throw new DarException("Failed to import DAR: The production status of '"
                                + workflowImported.getName() + "' does not match the production status of the parent workflow.");
                    }
                }
            }
        }
    }

    private Map<String, TabularWorkflow> getAllChildWorkflowsDefined(TabularWorkflow parentWorkflow) {
        Map<String, TabularWorkflow> childWorkflowsByUuid = new HashMap<>();
        for (WorkflowCommand workflowCommand : parentWorkflow.getCommands()) {
            if (workflowCommand.getCommandDefinition().getType() == CommandType.CHILD_WORKFLOW_EXECUTION) {
                // A child-execution command must have a child workflow, or this throws. Children
                // sharing a uuid collapse to one entry.
                childWorkflowsByUuid.put(workflowCommand.getChildWorkflow().getUuid(), workflowCommand.getChildWorkflow());
            }
        }
        return childWorkflowsByUuid;
    }
}
