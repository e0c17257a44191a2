/*
 * Persists and looks up finders through the generic entity DAO, using named queries plus one
 * native SQL query against the wfa tables. Lookups by dictionary entry, id or name pass their
 * finders through removeAttributesRemovedFromFilters, which prunes in place any attribute whose
 * column its filter no longer returns. getAll, getPrivateFinders and getFindersByNamesAndScheme
 * return rows unpruned. Searches drop results whose names appear in the private-finder name list,
 * and traversal walks from a finder into each of its filters via FilterDao.
 */
package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;

import java.util.ArrayList;
import java.util.Arrays;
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

@Stateless
@SuppressWarnings("unchecked")
public class FinderDaoImpl extends BaseEntityDaoImpl<Finder> implements FinderDao {

    /**
     * Native SQL: the distinct names of finders linked to the given filter through the
     * finder_filter join table whose private_finder flag is 0.
     */
    private static final String PUBLIC_FINDER_NAMES_BY_FILTER_ID = "SELECT DISTINCT finder.name FROM wfa.finder AS finder, wfa.finder_filter AS ff "
            + "WHERE finder.id = ff.finder_id AND ff.filter_id = :filterId AND finder.private_finder = 0";

    @PersistenceContext(unitName = "wfa-finders")
    private EntityManager entityManager;
    @Resource
    private SessionContext ctx;
    @EJB
    private FilterDao filterDao;

    /**
     * Classes returned by getCopyByRefClasses: DictionaryEntry and Filter.
     */
    private static final Set<Class> CLONE_FINDER_COPY_REFERENCE_CLASSES = new HashSet<Class>(
	    Arrays.asList(DictionaryEntry.class, Filter.class));

    private static final String[] NATURAL_KEYS = { "name","dictionaryEntry.type", "dictionaryEntry.scheme.name" };

    public EntityManager getEntityManager() {
	return entityManager;
    }

    @Override
    public List<Finder> getFindersByDictionaryEntryId(int dictionaryEntryId) {
	Query query = entityManager.createNamedQuery("FINDER_BY_DICTIONARY_ENTRY_ID");
	query.setParameter("dictionaryEntryId", dictionaryEntryId);
	List<Finder> finders = HibernateUtils.getResultListAndCast(query);
	removeAttributesRemovedFromFilters(finders);
	return finders;
    }

    @Override
    public Set<String> getFinderNamesByFilterId(int filterId) {
	Query query = entityManager.createNativeQuery(PUBLIC_FINDER_NAMES_BY_FILTER_ID);
	query.setParameter("filterId", filterId);
	// The DISTINCT in the SQL already removes duplicate names. Wrapping the rows in a HashSet
	// gives the caller set semantics but keeps no ordering.
	return new HashSet<>(HibernateUtils.getResultListAndCast(query));
    }

    @Override
    public Finder getById(int id) {
	Finder finder = super.getById(id);
	if (finder != null) {
	    // Wraps the single finder in a list so the shared pruning routine can be reused. A null
	    // result skips pruning and is returned as is.
	    removeAttributesRemovedFromFilters(Arrays.asList(finder));
	}
	return finder;
    }

    @Override
    public void traverseAndVisit(int id, BaseEntityVisitor visitor) {
	super.traverseAndVisit(id, visitor);
	Finder finder = getById(id);
	// Each filter is handed to FilterDao, which visits the filter and then its dictionary entry.
	// The visitor therefore reaches the finder, then each filter followed by that filter's entry.
	if (finder.getFilters() != null) {
	    for (Filter filter : finder.getFilters()) {
		filterDao.traverseAndVisit(filter.getId(), visitor);
	    }
	}
    }

    public Set<Class> getCopyByRefClasses() {
	return CLONE_FINDER_COPY_REFERENCE_CLASSES;
    }

    public SessionContext getSessionContext() {
	return ctx;
    }

    protected String[] getNaturalKeyExpressions() {
	return NATURAL_KEYS;
    }
    
    @Override
    public Finder getByName(String name){
	Query query = entityManager.createNamedQuery("FINDER_BY_NAME");
	query.setParameter("name", name);
	// An empty result returns null instead of throwing. Otherwise the query is run again through
	// HibernateUtils for a typed list, pruned, and the first finder is returned.
	List resultList = query.getResultList();
	if (resultList.isEmpty()) {
	    return null;
	}
	List<Finder> finders = HibernateUtils.getResultListAndCast(query);
	removeAttributesRemovedFromFilters(finders);
	return finders.get(0);	
    }

    /**
     * Retrieves all finders
     * 
     */
    public List<Finder> getAll() {
	Query query = entityManager.createNamedQuery("QUERY_ALL_FINDERS");
	return HibernateUtils.getResultListAndCast(query);
    }

    public List<String> getAllNames() {
	Query query = entityManager.createNamedQuery("QUERY_ALL_FINDER_NAMES");
	return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public List<Finder> getPrivateFinders() {
	Query query = entityManager.createNamedQuery("QUERY_ALL_PRIVATE_FINDERS");
	return HibernateUtils.getResultListAndCast(query);
    }

    /*
     * Drops from each finder the attributes whose column is no longer
     * among the returned attributes of the attribute's filter, so removed
     * attributes are not shown after getting the finder object.
     */
    @Override
    public void removeAttributesRemovedFromFilters(List<Finder> finders) {
	// Attributes to drop are collected during the inner loop and removed from the finder's own
	// attribute collection only afterwards, so the collection is not changed while it is being
	// iterated. Example: an attribute with column "status" whose filter returns only "id" and
	// "name" is removed.
	List<FinderAttribute> attributeTobeRemoved = new ArrayList<FinderAttribute>();
	for (Finder finder : finders) {
	    for (FinderAttribute finderAttribute : finder.getAttributes()) {
		if (!finderAttribute.getFilter().getReturnedAttributes().contains(finderAttribute.getColumnName())) {
		    attributeTobeRemoved.add(finderAttribute);
		}
	    }
	    finder.getAttributes().removeAll(attributeTobeRemoved);
	}
    }

    /**
     * Only Public Finder will be retrieved for the provided criteria
     */
    @Override
    public List<SearchResult> searchEntities(String criteria){
	// A null base result becomes an empty list. Otherwise each result is kept only if its name is
	// absent from the private finder names. indexOf makes this a linear scan per result: results
	// A, B and C with private names [B] yield A and C.
	List<SearchResult> searchResults = super.searchEntities(criteria);
	List<SearchResult> returnValue = new ArrayList<SearchResult>();
	if(searchResults == null){
	    return returnValue;
	}
	Query query = entityManager.createNamedQuery("QUERY_ALL_PRIVATE_FINDERS_NAMES");
	List<String> resultList = HibernateUtils.getResultListAndCast(query);
	for(SearchResult result:searchResults){
	    if(resultList.indexOf(result.getName()) < 0){
		returnValue.add(result);
	    }
	}
	return returnValue;
    }

    /**
     * Retrieve a list of finders by name within the given scheme
     * 
     * Parameters: Set<String> finderNames - names to be retrieved, int schemeId - scheme id to filter by
     * 
     */
    @Override
    public List<Finder> getFindersByNamesAndScheme(Set<String> finderNames, int schemeId) {
	// An empty name set returns a new empty list without running the query.
	if (finderNames.isEmpty()) {
	    return new ArrayList<>();
	}
	Query query = entityManager.createNamedQuery("QUERY_ALL_FINDERS_BY_NAMES").setParameter("finderNames",
		finderNames).setParameter("schemeId", schemeId);
	return HibernateUtils.getResultListAndCast(query);
    }
}
