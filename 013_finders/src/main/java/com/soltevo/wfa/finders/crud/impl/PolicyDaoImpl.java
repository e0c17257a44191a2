/*
 * Persists and looks up policies through the generic entity DAO, supplying the entity manager,
 * session context, copy-by-reference classes and natural keys it asks for. Policies are listed per
 * dictionary entry with a named query. Traversal continues from a policy into its dictionary entry
 * through DictionaryDao.
 */
package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.policies.Policy;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class PolicyDaoImpl extends BaseEntityDaoImpl<Policy> implements PolicyDao{

	@PersistenceContext(unitName = "wfa-finders")
	private EntityManager entityManager;
	@Resource
	private SessionContext ctx;
	@EJB
	private DictionaryDao dictionaryDao;
	/**
	 * Returned by getCopyByRefClasses: DictionaryEntry, Timestamp, DictionaryEntryProperty and
	 * ObjectAttribute. The set is built once and shared by every instance.
	 */
	private static final Set<Class> CLONE_POLICY_COPY_REFERENCE_CLASSES = 
		new HashSet<Class>(SetUtils.asSet(new Class[] {DictionaryEntry.class, Timestamp.class, DictionaryEntryProperty.class, ObjectAttribute.class}));
	/**
	 * Same three property paths as the filter and finder DAOs: name, the dictionary entry's type
	 * and that entry's scheme name.
	 */
	private static final String [] NATURAL_KEYS = new String [] {"name", "dictionaryEntry.type", "dictionaryEntry.scheme.name"};

	@Override
	@SuppressWarnings("unchecked")
	public Collection<Policy> getPoliciesByDictionaryEntryId(
			int dictionaryEntryId) {
		Query query = entityManager.createNamedQuery("GET_POLICY_BY_DICTIONARY_ENTRY_ID");
		query.setParameter("dictionaryEntryId", dictionaryEntryId);
		
		// HibernateUtils casts the named query's rows to the policy collection.
		return HibernateUtils.getResultListAndCast(query);
	}
	
	@Override
	public void traverseAndVisit(int id, BaseEntityVisitor visitor) {
		// Visits the policy through the base class, then reloads it. If it has a dictionary entry,
		// DictionaryDao traverses from there with the same visitor.
		super.traverseAndVisit(id, visitor);
		Policy policy = getById(id);
		if (policy.getDictionaryEntry() != null) {
			dictionaryDao.traverseAndVisit(policy.getDictionaryEntry().getId(), visitor);
		}
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}
	
	public Set<Class> getCopyByRefClasses() {
		return CLONE_POLICY_COPY_REFERENCE_CLASSES;
	}	


	protected String[] getNaturalKeyExpressions() {
		return NATURAL_KEYS;
	}

	public SessionContext getSessionContext() {
		return ctx;
	}
}
