/*
 * Stateless EJB DAO for CacheQuery entities in the "wfa-cache" persistence unit, supplying the
 * hooks BaseEntityDaoImpl calls: entity manager, session context, natural keys, naming, cloning
 * and returned attributes. Both lookups run named queries through the injected entity manager and
 * cast results via HibernateUtils. Traversal first lets the base class visit the cache query, then
 * reloads it and hands its dictionary entry, if any, to DictionaryDao.
 */
package com.soltevo.wfa.cache.crud.impl;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class CacheQueryDaoImpl extends BaseEntityDaoImpl<CacheQuery> implements CacheQueryDao {

    @PersistenceContext(unitName = "wfa-cache")
    private EntityManager entityManager;
    @Resource
    private SessionContext ctx;
    @EJB
    private DictionaryDao dictionaryDao;

    public SessionContext getSessionContext() {
        return ctx;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Cache queries are matched by their "uuid" attribute alone.
     */
    private final static String[] NATURAL_KEYS = { "uuid" };

    protected String[] getNaturalKeyExpressions() {
        return NATURAL_KEYS;
    }

    @Override
    protected CacheQuery deepClone(CacheQuery sourceObject) {
        CacheQuery cacheQuery = super.deepClone(sourceObject);
        // After the base copy, the clone's setters receive the source's own dictionary entry and
        // data provider types.
        cacheQuery.setDictionaryEntry(sourceObject.getDictionaryEntry());
        cacheQuery.setDataProviderTypes(sourceObject.getDataProviderTypes());
        return cacheQuery;
    }

    protected String getNextAvailableName(String baseName) {
        // The base name is ignored; every call returns a fresh random UUID string.
        return UUID.randomUUID().toString();
    }

    @Override
    public List<CacheQuery> getDictionaryEntryCacheQueries(DictionaryEntry dictionaryEntry) {
        Query query = entityManager.createNamedQuery("CACHE_QUERY_BY_DICTIONARY_ENTRY");
        query.setParameter("dictionaryEntry", dictionaryEntry);
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public List<CacheQuery> getCacheQueriesByDictionaryId(DictionaryEntry dictionaryEntry) {
        Query query = entityManager.createNamedQuery("CACHE_QUERY_BY_DICTIONARY_ENTRY_ID");
        // Only the id is bound, so any instance carrying that id matches; a null entry throws
        // NullPointerException here.
        query.setParameter("dictionaryEntryId", dictionaryEntry.getId());
        return HibernateUtils.getResultListAndCast(query);
    }

    protected String[] getReturnedAttributes() {
        return new String[] { "id", "dictionaryEntry.type", CacheQuery.class.getSimpleName(),
                "dictionaryEntry.scheme.name", "version" };
    }

    @Override
    public void traverseAndVisit(int entityId, BaseEntityVisitor visitor)
    {
        super.traverseAndVisit(entityId, visitor);
        CacheQuery cacheQuery = getById(entityId);

        // Cache queries without a dictionary entry end traversal after the base visit.
        if (cacheQuery.getDictionaryEntry() != null) {
            dictionaryDao.traverseAndVisit(cacheQuery.getDictionaryEntry().getId(), visitor);
        }
    }
}
