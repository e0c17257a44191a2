package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;

import java.util.List;

import javax.ejb.Local;

/**
 * Updates workflow data structures after changes to their building blocks,
 * command details, parent workflows, resource selectors and policies.
 */
@Local
public interface TabularWorkflowUpdateUtils {
    /**
     * Each update returns a workflow, so callers should keep the returned instance rather than
     * relying on the argument being changed in place.
     */
    public TabularWorkflow updateWorkflowBasedOnBuildingBlockChanges(TabularWorkflow workflow, List<ResourceSelector> resourceSelectors);
    public TabularWorkflow updateCommandDetails(TabularWorkflow workflow);
    public TabularWorkflow updateParentWorkflows(TabularWorkflow workflow);
    public TabularWorkflow updateResourceSelectors(TabularWorkflow workflow, List<ResourceSelector> resourceSelectors);
    public TabularWorkflow applyPoliciesToWorkflow(TabularWorkflow workflow);
}
