/*
 * Persists and looks up saved filters on top of the generic entity DAO. Before storage, filters
 * that are not criteria filters are prepared: their returned attributes are recalculated through
 * RestrictedFilterDao and their query text is reformatted by SqlFormat, then the base save runs.
 * Lookups use named queries on the wfa-finders persistence unit, with HibernateUtils casting the
 * results. Traversal chains from a filter to its dictionary entry through DictionaryDao. Skeleton
 * queries are built from a dictionary entry with FilterQueryCalculatorImpl.
 */
package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FilterQueryBuilderResults;
import com.soltevo.wfa.finders.crud.RestrictedFilterDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.filter.FilterValidator;
import com.soltevo.wfa.util.format.SqlFormat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * DAO and service for operations for saved filters
 */
@Stateless
public class FilterDaoImpl extends BaseEntityDaoImpl<Filter> implements FilterDao{

    @PersistenceContext(unitName = "wfa-finders")
	private EntityManager entityManager;
	@Resource
	private SessionContext ctx;
	@EJB
	private DictionaryDao dictionaryDao;
	@EJB
	private RestrictedFilterDao restrictedFilterDao;
	/**
	 * Static set returned by getCopyByRefClasses. It is filled once, in the static block below,
	 * with DictionaryEntry only, and every bean instance shares it.
	 */
	private static final Set<Class> CLONE_FILTER_COPY_REFERENCE_CLASSES = new HashSet<Class>();

	static {
		CLONE_FILTER_COPY_REFERENCE_CLASSES.add(DictionaryEntry.class);
	}

	/**
	 * Property paths returned by getNaturalKeyExpressions: the filter name, its dictionary entry's
	 * type and that entry's scheme name.
	 */
	private static final String[] NATURAL_KEYS = { "name","dictionaryEntry.type", "dictionaryEntry.scheme.name" };

	public EntityManager getEntityManager() {
		return entityManager;
	}

	/**
	 * Save the filter
	 */
	@Override
	public int save(Filter filter){
	    return save(filter, true);
	}

	/**
	 * Save the filter unsafe since the returned attributes are not recalculated
	 */
	@Override
	public int unsafeSave(Filter filter){
	    return save(filter, false);
	}

	/**
	 * Shared body of save and unsafeSave. Criteria filters skip both steps and go straight to the
	 * base save. Every other filter type has its query reformatted, and its returned attributes
	 * are recalculated first only when refreshReturnedAttributes is true, so unsafeSave stores
	 * whatever attributes the filter already carries.
	 */
	private int save(Filter filter, boolean refreshReturnedAttributes){
	    // Don't recalculate the computed columns for criteria filters
        if (filter.getFilterType() != FilterType.CRITERIA) {
            if (refreshReturnedAttributes) {
                this.restrictedFilterDao.recalculateFilterReturnedAttributes(filter);
            }

            // Using query reformatting for SQL filters
            filter.setQuery(SqlFormat.reformatSqlQuery(filter.getQuery()));
        }
        return super.save(filter);
    }

	@Override
	@SuppressWarnings("unchecked")
	public List<Filter> getFiltersByDictionaryEntryId(int dictionaryEntryId) {
		Query query = entityManager
				.createNamedQuery("QUERY_FILTERS_BY_DICTIONARY_ENTRY_ID");
		query.setParameter("dictionaryEntryId", dictionaryEntryId);

		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	public int saveAs(Filter sourceObject, String newName) {

		// Unlike save, this runs the recalculation and the reformatting for every filter type,
		// criteria filters included, before the base saveAs applies the new name.
		this.restrictedFilterDao.recalculateFilterReturnedAttributes(sourceObject);
		// Using query reformatting for SQL filters
		sourceObject.setQuery(SqlFormat.reformatSqlQuery(sourceObject.getQuery()));
		
		return super.saveAs(sourceObject, newName);
	}

	/**
	 * Validate the filter via FilterValidator
	 */
	@Override
	public void validate(Filter filter) {
		FilterValidator filterValidator = new FilterValidator();
		filterValidator.validate(filter);
	}

	public Set<Class> getCopyByRefClasses() {
		return CLONE_FILTER_COPY_REFERENCE_CLASSES;
	}

	/**
	 * Numbered copy name: for name "orders" and i 2 this yields "orders_copy_2", while the
	 * unnumbered variant below yields "orders_copy".
	 */
	protected String getNextNamePattern(String name, int i) {
		return name + "_copy_" + i;
	}

	protected String getNextNamePattern(String name) {
		return name + "_copy";
	}

	protected String[] getNaturalKeyExpressions() {
		return NATURAL_KEYS;
	}

	public SessionContext getSessionContext() {
		return ctx;
	}

	@Override
	public void traverseAndVisit(int id, BaseEntityVisitor visitor) {
		// Visits the filter itself through the base class first. It then reloads the filter by id
		// and, when the filter has a dictionary entry, lets DictionaryDao continue the traversal
		// from that entry with the same visitor.
		super.traverseAndVisit(id, visitor);
		Filter filter = getById(id);
		if (filter.getDictionaryEntry() != null) {
			dictionaryDao.traverseAndVisit(filter.getDictionaryEntry().getId(), visitor);
		}
	}

	@Override
	public String getSkeletonFilterQueryForDictionaryEntry(int dictionaryEntryId) {
		DictionaryEntry dictionaryEntry = this.dictionaryDao.getById(dictionaryEntryId);
		// Builds the full set of filter queries for the entry but returns only the base query. A
		// fresh calculator is created on every call.
		FilterQueryBuilderResults filterQueryBuilderResults = new FilterQueryCalculatorImpl().getFilterQueries(dictionaryEntry);
		return filterQueryBuilderResults.getFilterBaseQuery();
	}
	
	@SuppressWarnings("unchecked")
	public List<Filter> getAll(){
	    // Runs a named query typed to Filter rather than a plain listing of every filter row.
	    Query query = entityManager.createNamedQuery(
		    "QUERY_GET_ALL_PUBLIC_FILTERS", Filter.class);
	    return HibernateUtils.getResultListAndCast(query);
	}
}
