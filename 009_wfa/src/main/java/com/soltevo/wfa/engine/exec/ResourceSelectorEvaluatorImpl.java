/*
 * Evaluates workflow resource selectors by resolving their parameter and natural-key values
 * against the planning context, building or extending a finder with key and criteria filters,
 * running it through the finders executor, and turning the rows it returns into results, context
 * variables or planner errors. Each public entry resolves parameters first, then calls a
 * getFinderResults overload, which calls createOrUpdateFinderForResourceSelector and then
 * createOrUpdateFinder. The entity manager's Hibernate session is used only to evict an existing
 * finder before filters and attributes are added to it. Empty results are handled by the
 * selector's type: CONTINUE skips and ABORT raises an error.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.engine.context.ContextException;
import com.soltevo.wfa.engine.context.ContextUtils;
import com.soltevo.wfa.engine.context.ValueNotSetException;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.FilterParameterValue;
import com.soltevo.wfa.engine.workflow.simple.NaturalKeyValue;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelectorType;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.FilterQueryBuilderResults;
import com.soltevo.wfa.finders.crud.impl.FilterQueryCalculatorImpl;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.execution.impl.EmptyFinderResultException;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.finders.model.finder.SortingOrderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;

/**
 * Responsible to evaluate resource selectors by executing finders and returning the result set.
 *
 */
@Stateless
public class ResourceSelectorEvaluatorImpl implements ResourceSelectorEvaluator {

    /**
     * Runs the assembled finder with the resolved parameter map, returning either a row list
     * capped by a maximum or a single row map.
     */
    @EJB private FindersExecutor findersExecutor; 

    /**
     * Consulted only by the boolean evaluateResourceSelector, and only when its caller asks for
     * the execution condition to be checked.
     */
    @EJB private ExecutionConditionEvaluator executionConditionEvaluator;
    @EJB private TabularWorkflowDao workflowDao;

    /**
     * Used only to reach the Hibernate session so that a finder can be evicted before it is
     * changed.
     */
    @PersistenceContext(unitName = "wfa-workflow")
    private EntityManager entityManager;

    /**
     * Returns at most maxFinderResults rows. Validation failures raised inside the finder call
     * arrive wrapped in a transaction rollback and become a PlannerException with the rollback's
     * message. Other rollbacks propagate unchanged. An empty result of any selector type ends as
     * an empty list.
     */
    @Override
    public List<Map<String, String>> evaluateResourceSelector(PlanningContext planningContext, ResourceSelector resourceSelector, int maxFinderResults) {
        Map<String, String> resolvedParameters = resolveResourceSelectorParameters(resourceSelector, planningContext);
        List<Map<String, String>> finderResults;
        try {

            finderResults = getFinderResults(planningContext, resourceSelector, resolvedParameters, maxFinderResults);

        } catch (EJBTransactionRolledbackException ejbException) {

            // Only the cause is checked, so a ValidationException wrapped more deeply is rethrown
            // as the original rollback.
            if (ejbException.getCause() instanceof ValidationException) {
                throw new PlannerException(ejbException.getMessage());
            } else {
                throw ejbException;
            }
        } catch (EmptyFinderResultException e) {
            finderResults = new ArrayList<Map<String, String>>();

        } 
        return finderResults;
    }

    /**
     * Single-row variant. Passing propertyName means a parameter that fails to resolve is reported
     * with that property as the failed argument.
     */
    @Override
    public Map<String, String> executeResourceSelector(ResourceSelector resourceSelector, PlanningContext planningContext, String propertyName) {
        Map<String, String> resolvedParameters = resolveResourceSelectorParameters(resourceSelector, planningContext, propertyName);
        Map<String, String> finderResults;
        try {

            finderResults = getFinderResults(planningContext, resourceSelector, resolvedParameters);

        } catch (EJBTransactionRolledbackException ejbException) {

            if (ejbException.getCause() instanceof ValidationException) {
                throw new PlannerException(ejbException.getMessage());
            } else {
                throw ejbException;
            }
        } catch (EmptyFinderResultException e) {
            finderResults = new HashMap<String, String>();
        }

        return finderResults;
    }

    /**
     * Returns true only when a row was found and it is not a lone "_found" = "false" marker. In
     * every non-throwing case it registers the row, or a not-found marker, under varName in the
     * planning context.
     */
    @Override
    public boolean evaluateResourceSelector(PlanningContext planningContext, CommandMappedObject commandMappedObject,
            ResourceSelector resourceSelector, String propertyName, String varName, boolean checkIfShouldExecute) {

        //decides whether the resource selector should be executed
        
        if (checkIfShouldExecute) {
	        // A false condition skips the finder entirely and registers nothing.
	        if (!executionConditionEvaluator.shouldExecuteResourceSelector(resourceSelector, planningContext)) {
	            return false;
	        }
        }
        
        Map<String, String> resolvedParameters = resolveResourceSelectorParameters(resourceSelector, planningContext);

        //create a finder with the filters, using the filter parameter values from parameters
        Map<String, String> finderResult;
        try {

            // Only the first row is used, so the finder is limited to one result.
            List<Map<String, String>> finderResults = getFinderResults(planningContext, resourceSelector, resolvedParameters, 1);
            finderResult = finderResults.isEmpty() ? new LinkedHashMap<String, String>() : finderResults.iterator().next();

        } catch (EJBTransactionRolledbackException ejbException) {

            // throwResourceSelectorErrorMessage always throws, so the rethrow below is reached
            // only for causes that are not validation errors.
            if (ejbException.getCause() instanceof ValidationException) {
                throwResourceSelectorErrorMessage(planningContext, commandMappedObject, resourceSelector,
                        propertyName, (WfaException) ejbException.getCause(), false);
            }
            throw ejbException;
        } catch (EmptyFinderResultException e) {	
			// Only ABORT selectors get here with an empty result, because the list overload
			// already turns a CONTINUE empty result into an empty list. Other types fall through
			// to an empty row.
			if (resourceSelector.getType() == ResourceSelectorType.ABORT) {
                // empty query result results in aborting the workflow 
                throwResourceSelectorErrorMessage(planningContext, commandMappedObject, resourceSelector,
                        propertyName, e, true);
            }
			finderResult = new LinkedHashMap<String, String>();

        }

        // Example: a CONTINUE selector with no rows registers {_found=false} unwrapped, passes
        // true as the last argument, and returns false, so the caller skips this object.
        if (finderResult.isEmpty() && resourceSelector.getType() != ResourceSelectorType.ABORT) {
            //no data found, with CONTINUE- skip this object
            finderResult.put("_found", "false");
            planningContext.context.register(varName, finderResult, resourceSelector.getDictionaryEntry(), true);
            return false;
        } else if(finderResult.size() == 1 && "false".equals(finderResult.get("_found"))) {
            //data found, but specifically is defined to be not found - register as not found, and avoid overriding filter attributes
            planningContext.context.register(varName, ContextUtils.wrapAttributeValues(finderResult), resourceSelector.getDictionaryEntry(), true);
            return false;
        } else {
            //data found, so continue
            finderResult.put("_found", "true");
            // Unlike the not-found branches, this one passes false as register's last argument.
            planningContext.context.register(varName, ContextUtils.wrapAttributeValues(finderResult), resourceSelector.getDictionaryEntry(), false);
            
            return true;
        }
    }


    /**
     * Always throws. The selector's own error message, resolved through the context, takes
     * precedence over the exception's message when it is non-empty. Explicit aborts are prefixed
     * with "Workflow aborted." on its own line, and a null propertyName is reported as "".
     */
    private void throwResourceSelectorErrorMessage(PlanningContext planningContext, CommandMappedObject commandMappedObject, ResourceSelector resourceSelector, String propertyName, WfaException e, boolean isExplicitlyAborted) {
        String errorMsg;
        if (resourceSelector.getErrorMessage() != null && !resourceSelector.getErrorMessage().isEmpty()) {
            errorMsg = planningContext.context.resolve(resourceSelector.getErrorMessage());
        } else {
            errorMsg = e.getMessage();
        }
        if (isExplicitlyAborted) {
        	errorMsg = "Workflow aborted.\n" + errorMsg;
        }
        throw new PlannerException(errorMsg, null, commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), propertyName == null ? "" : propertyName);
    }

    /**
     * Only CONTINUE selectors absorb an empty result here. Other types rethrow it, so callers can
     * raise an abort error or fall back to their own empty value.
     */
    private  List<Map<String, String>> getFinderResults(PlanningContext planningContext, ResourceSelector resourceSelector, Map<String, String> resolvedParameters, int maxFinderResults) {
        List<Map<String, String>> finderResults;
        try {
            Finder finder = createOrUpdateFinderForResourceSelector(planningContext, resourceSelector);
            finderResults = findersExecutor.executeFinder(finder, resolvedParameters, maxFinderResults);
        } catch (EmptyFinderResultException e) {
            if (resourceSelector.getType() == ResourceSelectorType.CONTINUE) {
                //no data found, with CONTINUE- skip this object
                finderResults = new ArrayList<Map<String, String>>();
            } else {
                throw e;
            }
        }
        return finderResults;
    }

    /**
     * Unlike the list overload, an empty result becomes an empty map for every selector type.
     */
    private  Map<String, String> getFinderResults(PlanningContext planningContext, ResourceSelector resourceSelector, Map<String, String> resolvedParameters) {
        Map<String, String> finderResults;
        try {
            Finder finder = createOrUpdateFinderForResourceSelector(planningContext, resourceSelector);
            finderResults = findersExecutor.executeFinder(finder, resolvedParameters);
        } catch (EmptyFinderResultException e) {
            finderResults = new HashMap<String, String>();
        }
        return finderResults;
    }

    /**
     * Returns the selector's stored finder extended in place, or a new finder when none is stored
     * and natural keys are present. Without a planning context, the filter queries are calculated
     * directly from the dictionary entry instead of through the context.
     */
    @Override
    public Finder createOrUpdateFinderForResourceSelector(PlanningContext planningContext, ResourceSelector resourceSelector) {
    	Finder finder = resourceSelector.getFinder();

    	if (resourceSelector.getNaturalKeyValues() != null && !resourceSelector.getNaturalKeyValues().isEmpty()) {
    		// build a filter for the natural keys values specified at the CI level
    		FilterQueryBuilderResults filterQueryBuilderResults;
    		if (planningContext != null) {
    			filterQueryBuilderResults = planningContext.context.getFilterBuilderResults(resourceSelector.getDictionaryEntry());
    		} else {
    			filterQueryBuilderResults = (new FilterQueryCalculatorImpl()).getFilterQueries(resourceSelector.getDictionaryEntry());
    		}
    		// This single by-key filter is appended alongside the finder's existing filters.
    		Filter byKeyFilter = filterQueryBuilderResults.getFilterByKey(true);
    		finder = createOrUpdateFinder(finder, byKeyFilter);
    	}

    	if (resourceSelector.getCriteria() != null && !resourceSelector.getCriteria().getCriterionGroupList().isEmpty()) {
    		// build the filter query for all the criteria
    		Filter criteriaFilter;
    		if (planningContext != null) {
    			criteriaFilter = planningContext.context.getCriteriaFilter(resourceSelector.getCriteria(), resourceSelector.getDictionaryEntry());
    		} else {
    			criteriaFilter = (new FilterQueryCalculatorImpl()).getCriteriaFilter(resourceSelector.getCriteria(), resourceSelector.getDictionaryEntry());
    		}

    		// set the same filter query in all the criteria filters
    		for (Filter filter : resourceSelector.getFinder().getFilters()) {
    			// Every CRITERIA filter receives the same query, built from all criterion groups
    			// together.
    			if (filter.getFilterType() == FilterType.CRITERIA) {
    				filter.setQuery(criteriaFilter.getQuery());
    				// make sure that all the returned attributes are part of the finder
        			for (String returnAttribute : filter.getReturnedAttributes()) {
        				if (finder.getAttributeByName(returnAttribute) == null) {
        					// Missing returned attributes are added with the filter as owner, the
        					// attribute name as both names, and ascending order.
        					FinderAttribute attribute = new FinderAttribute(filter, returnAttribute, returnAttribute, SortingOrderType.ASCENDING);
        					finder.getAttributes().add(attribute);
        				}
        			}
    			}
    		}
    	}

    	return finder;
    }

    /**
     * For an existing finder, only attributes not already present are added. Example: a filter
     * returning [name, id] on a finder that already has name adds only id. For a null finder, a
     * new finder is built on the filter's dictionary entry with an attribute for each returned
     * attribute.
     */
    private Finder createOrUpdateFinder(Finder finder, Filter filter) {
    	if (finder != null) {
    		// detach the finder we think exists to avoid update
    		Session session = (Session)entityManager.getDelegate();
    		// Eviction must happen before the filter and attributes are added below, otherwise the
    		// added filter and attributes stay attached to the managed finder.
    		session.evict(finder); // changes aren't saved!

    		// add our temporary filter to all the other filters
    		finder.getFilters().add(filter);
    		// make sure that all the filter attributes are part of the finder
			for (String returnAttribute : filter.getReturnedAttributes()) {
				if (finder.getAttributeByName(returnAttribute) == null) {
					FinderAttribute attribute = new FinderAttribute(filter, returnAttribute, returnAttribute, SortingOrderType.ASCENDING);
					finder.getAttributes().add(attribute);
				}
			}
    	} else {
    		finder = new Finder();
    		finder.setDictionaryEntry(filter.getDictionaryEntry());
    		finder.getFilters().add(filter);
			for (String returnAttribute : filter.getReturnedAttributes()) {
				FinderAttribute attribute = new FinderAttribute(filter, returnAttribute, returnAttribute, SortingOrderType.ASCENDING);
				finder.getAttributes().add(attribute);
			}
    	}

    	return finder;
    }
    
    private Map<String, String> resolveResourceSelectorParameters(ResourceSelector resourceSelector, PlanningContext planningContext) {
    	// A null propertyName makes resolution failures use the generic "Failed to evaluate
    	// resource selector." message.
    	return resolveResourceSelectorParameters(resourceSelector, planningContext, null);
    }
    
    /**
     * Filter parameters are keyed by parameter name and natural keys by attribute name. Natural
     * keys are inserted second, so a natural key whose attribute matches a parameter name
     * overwrites that parameter's value. The handler always throws, so the map is returned only if
     * every value resolved.
     */
    private Map<String, String> resolveResourceSelectorParameters(ResourceSelector resourceSelector, PlanningContext planningContext, String propertyName) {
        Map<String, String> resolvedParameters = new HashMap<String, String>();
    	String value;
    	
        for (FilterParameterValue filterParameterValue : resourceSelector.getFilterParamValues()) {
            //resolve each parameter value
            try {
                value = planningContext.context.resolve(filterParameterValue.getValue());
                resolvedParameters.put(filterParameterValue.getParameter().getName(), value);
            } catch (ContextException e) {
                handleParameterResolvingFailure(e, propertyName);
            }
        }
        
        for (NaturalKeyValue naturalKeyValue : resourceSelector.getNaturalKeyValues()) {
            //resolve each parameter value
            try {
                value = planningContext.context.resolve(naturalKeyValue.getValue());
                resolvedParameters.put(naturalKeyValue.getAttribute(), value);
            } catch (ContextException e) {
                handleParameterResolvingFailure(e, propertyName);
            }
        }
        
        return resolvedParameters;
    }

	/**
	 * A ValueNotSetException anywhere in the cause chain is rethrown as-is rather than wrapped.
	 * Otherwise a named property yields a PlannerException that keeps the cause and the failed
	 * argument name, and no property yields a generic message without the cause.
	 */
	private void handleParameterResolvingFailure(ContextException e, String propertyName) {
		
		// Take ValueNotSetException out of hierarchy (possibly wrapped by internal exceptions)
		ValueNotSetException valueNotSetException = (ValueNotSetException) 
				ExceptionUtils.getEncapsulatedException(e, ValueNotSetException.class);
		
        if (valueNotSetException != null) {
            throw valueNotSetException;
        }

        if (propertyName != null) {
	        PlannerException plannerException = new PlannerException(e.getMessage(), e);
	        plannerException.setFailedArgumentName(propertyName);
	        throw plannerException;
        }

        throw new PlannerException("Failed to evaluate resource selector. " + e.getMessage());
	}
}
