/*
 * Declares an EJB local contract for working with a single ResourceSelector against a
 * PlanningContext. Its operations evaluate the selector for a row, execute it with an assigned
 * value, check it for a CommandMappedObject, and create or update the Finder it relies on.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.finders.model.finder.Finder;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Evaluating logic for single Resource Selector
 */
@Local
public interface ResourceSelectorEvaluator {

    public List<Map<String, String>> evaluateResourceSelector(PlanningContext planningContext, ResourceSelector resourceSelector, int rowNumber);

    public Map<String, String> executeResourceSelector(ResourceSelector resourceSelector, PlanningContext planningContext, String resourceAssignedValue);

    /**
     * Takes the existence-validation flag explicitly, alongside an array name and a back value,
     * rather than reading the flag from the planning context.
     */
    public boolean evaluateResourceSelector(PlanningContext planningContext, CommandMappedObject commandMappedObject, ResourceSelector currentResourceSelector, String arrayName,
                                            String back, boolean enableElementExistenceValidation);

    public Finder createOrUpdateFinderForResourceSelector(PlanningContext planningContext, ResourceSelector resourceSelector);


}
