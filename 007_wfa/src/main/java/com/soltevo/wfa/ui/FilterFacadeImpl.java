/*
 * Manages filters for the UI as a stateless bean on top of the generic base entity facade, which
 * it supplies with the filter DAO and an XML printer. Removal checks each filter for finders and
 * tabular workflows that use it before deleting it, and a pack deletion skips the base pre-check.
 * Listing methods return a dictionary entry's filters as XML, or as a collection with a key-lookup
 * filter appended, while attribute and skeleton-query requests go straight to DAOs.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.validation.ReferencesValidator;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.crud.RestrictedFilterDao;
import com.soltevo.wfa.finders.crud.impl.FilterQueryCalculatorImpl;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Stateless
public class FilterFacadeImpl extends BaseEntityFacadeImpl<Filter> implements ServerFilterFacade {

	@EJB
	private FilterDao filterDao;
	
	@EJB
	private RestrictedFilterDao restrictedFilterDao;
	
	@EJB
	private FinderDao finderDao;
	
	@EJB
	private TabularWorkflowDao workflowDao;
	
	@EJB
	private DictionaryDao dictionaryDao;

	@Override
	public void removeEntities(int[] entityIds, boolean fromPackDeletion) {
		// The base pre-check runs only for direct deletions; pack deletion skips it.
		if(!fromPackDeletion){
			super.removeEntitiesPreCheck(entityIds);
		}
		// Filters are loaded, checked and removed one at a time, so earlier ids in the array have
		// already been passed to removeById when a later one is checked.
		for(int id : entityIds){
			Filter filter = filterDao.getById(id);
			ReferencesValidator.validateReferences(filter, getReferencingEntitiesByClass(filter));
			filterDao.removeById(id);
		}
	}
	
	@Override
	public void removeEntities(int[] entityIds){
	    removeEntities(entityIds,false);
	}
	
	@Override
	public HashMap<String , List<BaseEntity>> getReferencingEntitiesByClass(Filter filter) {
		HashMap<String , List<BaseEntity>> referencingEntitiesMap = new HashMap<String, List<BaseEntity>>();
		//find all finders that use the filter
		
		Set<String> finderNames = finderDao.getFinderNamesByFilterId(filter.getId());
		if(!finderNames.isEmpty()){
			// Finders are matched by name within the filter's own scheme, since names alone come
			// back from the id lookup.
			List<BaseEntity> finders = new ArrayList<BaseEntity>(finderDao.getFindersByNamesAndScheme(finderNames,filter.getDictionaryEntry().getScheme().getId()));
			referencingEntitiesMap.put(Finder.class.getSimpleName(), finders);
		}
		
		//find all workflows that use the filter in a private finder
		Set<String> workflowNames = workflowDao.getWorkflowNamesUsingFilterInPrivateFinder(filter.getId());
		if(!workflowNames.isEmpty()){
			List<BaseEntity> tabularWorkflows = new ArrayList<BaseEntity>(workflowDao.getWorkflowsByNames(workflowNames));
			referencingEntitiesMap.put(TabularWorkflow.class.getSimpleName(), tabularWorkflows);
		}
		
		return referencingEntitiesMap;
	}
	
	@Override
	public Document getFiltersDocByDictionaryEntryId(int dictionaryEntryId) {
		return new FilterXmlPrinter().toXml(filterDao.getFiltersByDictionaryEntryId(dictionaryEntryId));
	}
	
	@Override
	public Collection<Filter> getFiltersListByDictionaryEntryId(int dictionaryEntryId){
		// The key-lookup filter is computed from the dictionary entry and appended to the list the
		// DAO returned, so the result holds one more filter than is stored.
		List<Filter> filters = filterDao.getFiltersByDictionaryEntryId(dictionaryEntryId);
		DictionaryEntry entry = dictionaryDao.getById(dictionaryEntryId); 
		Filter byKeyFilter = new FilterQueryCalculatorImpl().getFilterQueries(entry).getFilterByKey(true);
		filters.add(byKeyFilter);
		return filters;
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public List<String> getReturnedAttributes(Filter filter) {
		return restrictedFilterDao.getReturnedAttributes(filter);
	}
	
	@Override
	public String getSkeletonFilterQueryForDictionaryEntry(int dictionaryEntryId){
		return filterDao.getSkeletonFilterQueryForDictionaryEntry(dictionaryEntryId);
	}

	@Override
	protected BaseEntityDao<Filter> getDao() {
		return (BaseEntityDao) filterDao;
	}
	

	@Override
	protected XmlPrinter<Filter> getXmlPrinter() {
		return new FilterXmlPrinter();
	}
	
	/**
	 * Adds description, scheme name and dictionary entry type to the attributes written by the
	 * base printer.
	 */
	private static class FilterXmlPrinter extends BaseEntityXmlPrinter<Filter> {
		
		@Override
		protected void addAttributes(Element row, Filter filter) {
			super.addAttributes(row, filter);
			row.setAttribute("desc", filter.getDescription());
			row.setAttribute("scheme", filter.getDictionaryEntry().getScheme().getName());
			row.setAttribute("type", filter.getDictionaryEntry().getType());
		}
    }
}
