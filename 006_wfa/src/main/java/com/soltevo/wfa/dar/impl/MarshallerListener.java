package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObject;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.packs.EntityInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

/** 
 * Marshaller listener for performing a recursive analysis of a BaseEntity which is about to be marshalled. 
 */
public class MarshallerListener extends Marshaller.Listener {

	/**
	 * Being a set, an equal entity reached along several paths is kept once.
	 */
	private Set<BaseEntity> results = new HashSet<BaseEntity>();

	@EJB
	private DictionaryDao dictionaryDao;

	@EJB
	private CacheQueryDao cacheQueryDao;

	/**
	 * When false, command, cache query, function and category sources are ignored and find charts
	 * are not walked.
	 */
	private boolean forDependencyCalculation = false;
	private TabularWorkflowDao tabularWorkflowDao;
	private static final Logger logger = Logger.getLogger(MarshallerListener.class);
	/**
	 * Keyed by id plus simple class name, so entities of different types sharing an id are tracked
	 * apart. As a TreeSet with no comparator, EntityInfo must be Comparable or add fails.
	 */
	private Set<EntityInfo> completedEntities;
	
	/**
	 * Constructs a new MarshallerListener
	 * @param forDependencyCalculation - flag saying that dependencies are being calculated. 
	 * When true, command, cache query, function and category references are added to the results.
	 */
	public MarshallerListener(TabularWorkflowDao tabularWorkflowDao, boolean forDependencyCalculation) {
		// inject the DAOs
		SessionUtil.injectDependencies(this);
		// The @EJB fields are filled only by the injection call above; the workflow DAO must come
		// from the caller.
		this.tabularWorkflowDao = tabularWorkflowDao;
		this.forDependencyCalculation = forDependencyCalculation;
		// Entities already visited, used to avoid processing an entity twice.
		this.completedEntities = new TreeSet<EntityInfo>();
	}
	
	public MarshallerListener(TabularWorkflowDao tabularWorkflowDao) {
		this(tabularWorkflowDao, false);
	} 

	/**
	 * Only the first matching branch runs, so a subtype must be tested before its supertype. A
	 * gated type with the flag off is still claimed by its branch and does nothing.
	 */
	@Override
	public void beforeMarshal(Object source) {
		if (source instanceof Filter) {
			addFilterReferences((Filter) source);
		} else if (source instanceof Policy) {
			addPolicyReferences((Policy) source);
		} else if (source instanceof Finder) {
			addFinderReferences((Finder) source);
		} else if (source instanceof SqlDataProviderType || source instanceof ScriptDataProviderType) {
			addDataProvderTypeReferences((DataProviderType) source);
		} else if (source instanceof FinderNode) {
			addFinderNodeReferences((FinderNode) source);
		} else if (source instanceof DefineNode) {
			addDefineNodeReferences((DefineNode) source);
		} else if (source instanceof CommandParameterMapping) {
			addCommandParameterMappingReferences((CommandParameterMapping) source);
		} else if (source instanceof DictionaryEntry) {
			addDictionaryEntryReferences((DictionaryEntry) source);
		} else if (source instanceof WorkflowCommand) {
			addWorkflowCommandReferences((WorkflowCommand) source);
		} else if (source instanceof TabularWorkflow) {
			addWorkflowReferences((TabularWorkflow) source);
		} else if (source instanceof Scheme) {
			addSchemeReferences((Scheme) source);
		} else if (source instanceof CommandDefinition) {
			if (forDependencyCalculation) {
				addCommandReferences((CommandDefinition) source);
			}
		} else if (source instanceof CacheQuery) {
			if (forDependencyCalculation) {
				addCacheQueryReferences((CacheQuery) source);
			}
		} else if (source instanceof FunctionDefinition) {
			if (forDependencyCalculation) {
				addFunctionReferences((FunctionDefinition) source);
			}
		} else if (source instanceof Category) {
			if (forDependencyCalculation) {
				addCategoryReferences((Category) source);
			}
		}
	}

	/** 
	 * Returns all entities referenced by the original BaseEntity which was submitted.
	 * 
	 * @return A Set of entities. 
	 */
	public Set<BaseEntity> getResults() {
		return results;
	}

	/**
	 * Adds all entities referenced by the provided filter.
	 *  
	 * @param filter - A filter entity.
	 */
	private void addFilterReferences(Filter filter) {
		if (filter == null) {
			return;
		}
		
		EntityInfo entityInfo = new EntityInfo(filter.getId(), filter.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		// The filter itself is not added to the results here; only its dictionary entry is
		// collected.
		addDictionaryEntryReferences(filter.getDictionaryEntry());
	}

	/**
	 * Adds all entities referenced by the provided policy.
	 *  
	 * @param policy - A policy entity.
	 */
	private void addPolicyReferences(Policy policy) {
		if (policy == null) {
			return;
		}
		
		EntityInfo entityInfo = new EntityInfo(policy.getId(), policy.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		// The policy itself is not added here; define nodes and workflow rows add policies
		// directly.
		addDictionaryEntryReferences(policy.getDictionaryEntry());
	}

	/**
	 * Adds the data provider type, its scheme and all dictionary entries of that scheme.
	 * 
	 * @param dataProviderType - A data provider type entity.
	 */
	private void addDataProvderTypeReferences(DataProviderType dataProviderType) {
		if (dataProviderType == null) {
			return;
		}
		EntityInfo entityInfo = new EntityInfo(dataProviderType.getId(), dataProviderType.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		Scheme scheme = dataProviderType.getScheme();
		addIfNotNull(scheme);
		// Pulls in every dictionary entry of the scheme through one DAO lookup, each checked
		// against the visited set.
		addDictionaryEntriesInScheme(scheme);
		addIfNotNull(dataProviderType);
	}

	/**
	 * Adds all dictionary entries under the provided scheme.
	 * 
	 * @param scheme
	 */
	private void addSchemeReferences(Scheme scheme) {
		if (scheme == null) {
			return;
		}
		
		EntityInfo entityInfo = new EntityInfo(scheme.getId(), scheme.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		addDictionaryEntriesInScheme(scheme);
	}

	/**
	 * Adds all entities referenced by the provided dictionary entry.
	 *  
	 * @param dictionaryEntry - A dictionary entry entity.
	 */
	private void addDictionaryEntryReferences(DictionaryEntry dictionaryEntry) {
		if (dictionaryEntry == null) {
			return;
		}
		EntityInfo entityInfo = new EntityInfo(dictionaryEntry.getId(), dictionaryEntry.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		// Marked before recursing so cycles among object references end instead of looping.
		completedEntities.add(entityInfo);
		
		addIfNotNull(dictionaryEntry);
		addIfNotNull(dictionaryEntry.getScheme());
		addCacheQueriesForDictionaryEntry(dictionaryEntry);
		// The object reference collection must not be null, or iteration throws.
		for (ObjectReference reference : dictionaryEntry.getObjectReferences()) {
			// Skip references without a reference type.
			if (reference.getReferenceType() != null && !results.contains(reference.getReferenceType())) {
				addDictionaryEntryReferences(reference.getReferenceType());
			}
		}
	}
	
	private void addFunctionReferences(FunctionDefinition function) {
		if (function == null) {
			return;
		}
		
		EntityInfo entityInfo = new EntityInfo(function.getId(), function.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		addIfNotNull(function);
	}
	
	private void addCategoryReferences(Category category) {
		if (category == null) { return; }
		
		EntityInfo entityInfo = new EntityInfo(category.getId(), category.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		addIfNotNull(category);
	}
	
	/**
	 * The mapping itself must not be null; only its type is null-checked.
	 */
	private void addCommandParameterMappingReferences(CommandParameterMapping commandParameterMapping) {
		// The type may be null; addDictionaryEntryReferences ignores null.
		addDictionaryEntryReferences(commandParameterMapping.getType());
	}


	private void addCommandReferences(CommandDefinition command) {
		if (command == null) {
			return;
		}
		
		EntityInfo entityInfo = new EntityInfo(command.getId(), command.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		addIfNotNull(command);

		// The mapping collection must not be null.
		for (CommandParameterMapping commandParameterMapping : command.getCommandParameterMappings()) {
			addCommandParameterMappingReferences(commandParameterMapping);
		}
	}

	private void addCacheQueryReferences(CacheQuery cacheQuery){
		if (cacheQuery == null) {
			return;
		}
		EntityInfo entityInfo = new EntityInfo(cacheQuery.getId(), cacheQuery.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		addReferencedCacheQuery(cacheQuery);
	}

	/**
	 * Adds a cache query and its data provider types. Reached either from a dictionary entry
	 * or from {@link #addCacheQueryReferences(CacheQuery)}.
	 * @param cacheQuery
	 */
	private void addReferencedCacheQuery(CacheQuery cacheQuery) {
		// No visited check: a cache query reached from several dictionary entries is processed
		// again, and the result set absorbs the duplicate.
		if (cacheQuery == null) {
			return;
		}
		addIfNotNull(cacheQuery);
		addAllIfNotNull(cacheQuery.getDataProviderTypes());
	}

	/**
	 * Extracts all {@link Finder} references from the provided {@link FinderNode} 
	 * finder node.
	 * 
	 * @param finderNode - A FinderNode entity.
	 */
	private void addFinderNodeReferences(FinderNode finderNode) {
		// The node must not be null; a null finder is ignored downstream.
		Finder finder = finderNode.getFinder();
		addFinderReferences(finder);
	}

	/**
	 * Extracts all {@link DictionaryEntry} and {@link Policy} entity references
	 * referenced by the provided {@link DefineNode} define node.
	 *  
	 * @param defineNode - A DefineNode entity.
	 */
	private void addDefineNodeReferences(DefineNode defineNode) {
		addDictionaryEntryReferences(defineNode.getDictionaryEntry());
		Policy policy = defineNode.getPolicy();
		// The policy is added as is; its own dictionary entry is not followed from here.
		addIfNotNull(policy);
	}

	 /**
	 * Adds all the dictionary entries under a given scheme
	 * @param scheme - the scheme identifying the dict entries.
	 */
	private void addDictionaryEntriesInScheme(Scheme scheme){
		if (scheme == null) {
			return;
		}
		for (DictionaryEntry dictionaryEntry : dictionaryDao.getByScheme(scheme)) {
			addDictionaryEntryReferences(dictionaryEntry);
		}
	}
	 
	/**
	 * Adds all {@link CacheQuery} entries under a given DictionaryEntry
	 * @param dictionaryEntry
	 */
	private void addCacheQueriesForDictionaryEntry(DictionaryEntry dictionaryEntry){
		if (dictionaryEntry == null) {
			return;
		}
		for (CacheQuery cacheQuery : cacheQueryDao.getDictionaryEntryCacheQueries(dictionaryEntry)) {
			addReferencedCacheQuery(cacheQuery);
		}
	} 
	
	/**
	 * Extracts all {@link DictionaryEntry} and {@link Filter} entity references
	 * referenced by the provided {@link Finder} finder.
	 *  
	 * @param finder - A finder entity.
	 */
	private void addFinderReferences(Finder finder) {
		if (finder == null) {
			return;
		}
		
		EntityInfo entityInfo = new EntityInfo(finder.getId(), finder.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		addIfNotNull(finder);
		addDictionaryEntryReferences(finder.getDictionaryEntry());
		// Filters are added but not traversed here, so their dictionary entries come only from the
		// filter branch.
		addAllIfNotNull(finder.getFilters());
	}

	/**
	 * Extracts all {@link WorkflowCommand} entity references referenced by the provided 
	 * TabularWorkflow.
	 *  
	 * @param workflow A tabular workflow entity.
	 */
	private void addWorkflowReferences(TabularWorkflow workflow) {
		if (workflow == null) {
			return;
		}
		
		EntityInfo entityInfo = new EntityInfo(workflow.getId(), workflow.getClass().getSimpleName());
		if (completedEntities.contains(entityInfo)) {
			return;
		}
		completedEntities.add(entityInfo);
		
		for (WorkflowCommand command : workflow.getCommands()) {
			addWorkflowCommandReferences(command);
		}

		for (Row row : workflow.getRows()) {
			for (CommandDetails commandDetails: row.getCommandDetailsList()){
				// Null slots in the details list are skipped.
				if (commandDetails == null) {
					continue;
				}

				for (CommandMappedObject mappedObject : commandDetails.getCommandMappedObjects()) {
					if (mappedObject.getDefineObject() != null) {
						DefineObject defineObject = mappedObject.getDefineObject();
						if (defineObject.getPolicy() != null) {
							// Added straight to the results; the policy's references are not
							// followed.
							results.add(defineObject.getPolicy());
						}
					}
					// A mapped object's dictionary entry is followed only for SEARCH_OR_DEFINE
					// commands. A non-null workflow command must have a command definition.
					if (commandDetails.getWorkflowCommand() != null && commandDetails.getWorkflowCommand().getCommandDefinition().getType() == CommandType.SEARCH_OR_DEFINE ) {
						addDictionaryEntryReferences(mappedObject.getDictionaryEntry());
					}
				}
			}
		}
		
		for (UserInput userInput : workflow.getAllUserInputs()) {
			if (userInput.getType() == UserInputType.Type.DICTIONARY_ENTRY) {
				// Relies on a DICTIONARY_ENTRY input always carrying a
				// DictionaryEntryUserInputType; any other type throws ClassCastException.
				DictionaryEntryUserInputType userInputType = (DictionaryEntryUserInputType) userInput.getUserInputType();
				addDictionaryEntryReferences(userInputType.getDictionaryEntry());
			}
		}
		// One DAO lookup per workflow; both the finder and the dictionary entry may be null.
		for (ResourceSelector resourceSelector : tabularWorkflowDao.getAllWorkflowResourceSelectors(workflow)) {
			Finder finder = resourceSelector.getFinder();
			addFinderReferences(finder);
			addDictionaryEntryReferences(resourceSelector.getDictionaryEntry());
		}
		
		if (forDependencyCalculation) {
			// go through the find charts of the workflow and try to extract the other dependences from the find charts
			for (FindChart findChart : workflow.getFindCharts()) {
				for (FindChartNode findChartNode : findChart.getNodes()) {		
					if (findChartNode instanceof DefineNode) { 
						addDefineNodeReferences((DefineNode)findChartNode);
					} else if (findChartNode instanceof FinderNode) {
						addFinderNodeReferences((FinderNode)findChartNode);
					}  
				}
			}
		}
	}

	/**
	 * No visited check: a definition shared by several workflow commands is walked each time. The
	 * command and its definition must not be null.
	 */
	private void addWorkflowCommandReferences(WorkflowCommand workflowCommand) {
		addIfNotNull(workflowCommand.getCommandDefinition());
		
		for (CommandParameterMapping commandParameterMapping : workflowCommand.getCommandDefinition().getCommandParameterMappings()) {
			addCommandParameterMappingReferences(commandParameterMapping);
		}
		// A child workflow command also pulls in the child workflow and its references.
		if (workflowCommand.getCommandDefinition().getType() == CommandType.CHILD_WORKFLOW_EXECUTION){
			// addWorkflowReferences never adds the workflow itself to the results, so the child is
			// added here. Its visited check stops recursion through cyclic child references.
			addIfNotNull(workflowCommand.getChildWorkflow());
			addWorkflowReferences(workflowCommand.getChildWorkflow());
		}
	}
	
	/**
	 * Null values are ignored, which lets callers pass optional references straight through.
	 */
	private void addIfNotNull(BaseEntity value) {
		if (value != null) {
			logger.debug(" Marshaller added entity "+value.getId()+" "+value.getName()+" "+value.getClass().getName());
			results.add(value);
		}
	}
	
	private void addAllIfNotNull(Collection<? extends BaseEntity> values) {
		if (values != null) {
			for (BaseEntity value : values) {
				addIfNotNull(value);
			}
		}
	}
	

}
