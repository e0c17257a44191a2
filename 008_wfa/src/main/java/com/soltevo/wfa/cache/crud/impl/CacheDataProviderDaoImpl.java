/*
 * Stateless JPA DAO for cache data providers in the wfa-cache persistence unit, built on
 * BaseEntityDaoImpl. Lookups run named queries bound to a scheme, a provider type or a contained
 * cache query. save() prepares a provider before delegating to the base class: it reformats every
 * SQL cache query and persists a provider type that has not been saved yet. saveAs() deep-clones a
 * provider's type under a new product type, then either clones its cache queries or reuses its
 * script. It stores the result through save(), so the copy goes through the same preparation.
 */
package com.soltevo.wfa.cache.crud.impl;

import com.soltevo.wfa.cache.crud.CacheDataProviderDao;
import com.soltevo.wfa.cache.model.CacheDataProvider;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.ScriptCacheDataProvider;
import com.soltevo.wfa.cache.model.SqlCacheDataProvider;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.clone.CloneUtils;
import com.soltevo.wfa.common.clone.PropertyResolver;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.util.format.SqlFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class CacheDataProviderDaoImpl extends BaseEntityDaoImpl<CacheDataProvider> implements CacheDataProviderDao {
    /**
     * Property names that identify a provider apart from its id, handed to the base class through
     * getNaturalKeyExpressions.
     */
    private static final String NATURAL_KEYS[] = {CacheDataProvider.Fields.SCHEME, CacheDataProvider.Fields.DATA_PROVIDER_TYPE};
    @PersistenceContext(unitName="wfa-cache")
    private EntityManager entityManager;
    @Resource
    private SessionContext ctx;
    @EJB
    private DataProviderTypeDao dataProviderTypeDao;

    @Override
    public int save(CacheDataProvider cacheDataProvider) {
        if(cacheDataProvider instanceof SqlCacheDataProvider) {
            reformatCacheQuerySql((SqlCacheDataProvider)cacheDataProvider);
        }
        // A provider type with id 0 has not been persisted yet. The provider's mapping cascades
        // only MERGE to it, so it is saved explicitly before the provider.
        if (cacheDataProvider.getDataProviderType() != null && cacheDataProvider.getDataProviderType().getId() == 0) {
            dataProviderTypeDao.save(cacheDataProvider.getDataProviderType());
        }

        // Keep the Certification across the save and set it again on the persisted entity.
        Certification currentCertification = cacheDataProvider.getCertification();

        super.save(cacheDataProvider);

        // Sets the kept certification on the instance that getById returns for the new id, after
        // super.save has run.
        getById(cacheDataProvider.getId()).setCertification(currentCertification);

        return cacheDataProvider.getId();
    }

    public CacheDataProvider getCacheDataProviderBySchemeAndProvider(Scheme scheme, DataProviderType dataProviderType) {
        Query query = entityManager.createNamedQuery(CacheDataProvider.QUERY_CACHE_DATA_PROVIDER_BY_SCHEME_AND_PROVIDER);
        query.setParameter("scheme", scheme);
        query.setParameter("dataProviderType", dataProviderType);
        List<CacheDataProvider> results = query.getResultList();
        // Zero rows give null and one row gives that provider. Two or more rows, for example
        // duplicate rows for the same scheme and type, raise IllegalStateException naming both
        // keys.
        if (results.isEmpty()) {
            return null;
        } else if (results.size() == 1) {
            return results.get(0);
        } else {
            throw new IllegalStateException("Got wrong number of cache data providers for scheme '"
                    + scheme + "' and data provider type '" + dataProviderType + "'");
        }
    }

    @SuppressWarnings("unchecked")
    public List<CacheDataProvider> getCacheDataProvidersByProvider(DataProviderType dataProviderType) {
        Query query = entityManager.createNamedQuery(CacheDataProvider.QUERY_CACHE_DATA_PROVIDER_BY_PROVIDER_TYPE);
        query.setParameter("dataProviderType", dataProviderType);
        return (List)query.getResultList();
    }

    @SuppressWarnings("unchecked")
    public List<CacheDataProvider> getCacheDataProviderByScheme(Scheme scheme) {
        Query query = entityManager.createNamedQuery(CacheDataProvider.QUERY_CACHE_DATA_PROVIDER_BY_SCHEME);
        query.setParameter("scheme", scheme);
        return (List)query.getResultList();
    }

    /**
     * Collects one scheme per provider of the given type, in query order; duplicates are not
     * removed.
     */
    public List<Scheme> getSchemesOfDataProviderType(DataProviderType dataProviderType) {
        List<Scheme> schemes = new ArrayList<Scheme>();
        List<CacheDataProvider> cacheDataProviders = this.getCacheDataProvidersByProvider(dataProviderType);

        for (CacheDataProvider cacheDataProvider : cacheDataProviders) {
            schemes.add(cacheDataProvider.getScheme());
        }

        return schemes;
    }

    /**
     * Finds the SQL provider that owns the query and drops the query from that provider's list.
     * With the list mapped as cascade ALL plus DELETE_ORPHAN, the removed query is deleted when
     * the persistence context flushes. List.remove drops only the first element equal to the
     * argument.
     */
    public void removeQuery(CacheQuery cacheQuery) {
        SqlCacheDataProvider sqlCacheDataProvider = getCacheDataProviderByCacheQuery(cacheQuery);
        sqlCacheDataProvider.getCacheQueries().remove(cacheQuery);
    }

    @SuppressWarnings("unchecked")
    private SqlCacheDataProvider getCacheDataProviderByCacheQuery(final CacheQuery cacheQuery) {
        final Query query = this.entityManager.createNamedQuery("QUERY_GET_CONTAINING_CACHE_DATA_PROVIDER");
        query.setParameter("cacheQuery", cacheQuery);
        final List<SqlCacheDataProvider> resultList = query.getResultList();
        // An empty result and several results both fail, so a query not owned by exactly one SQL
        // provider raises WfaException.
        if (resultList.size() != 1) {
            throw new WfaException("Could not get containing CachingDataProvider for CacheQuery with id: '"
                    + cacheQuery.getId() + "'");
        }
        return resultList.get(0);
    }

    protected String[] getNaturalKeyExpressions() {
        return NATURAL_KEYS;
    }

    @Override
    public int saveAs(CacheDataProvider sourceCacheDataProvider, String newProductType) {
        // The new provider type is saved first so that the cloned provider refers to a stored
        // type; the clone step has reset its id and uuid.
        DataProviderType clonedDataProviderType = cloneDataProviderType(sourceCacheDataProvider.getDataProviderType(), newProductType);
        dataProviderTypeDao.save(clonedDataProviderType);

        CacheDataProvider clonedCacheDataProvider;
        // For SQL providers each cache query is cloned into a new list in the original order,
        // while the scheme is shared rather than cloned.
        if (sourceCacheDataProvider instanceof SqlCacheDataProvider) {
            SqlCacheDataProvider sourceSqlCacheDataProvider = (SqlCacheDataProvider) sourceCacheDataProvider;

            List<CacheQuery> clonedCacheQueries = new ArrayList<CacheQuery>();
            for (CacheQuery sourceCacheQuery : sourceSqlCacheDataProvider.getCacheQueries()) {
                clonedCacheQueries.add(cloneCacheQuery(sourceCacheQuery));
            }

            clonedCacheDataProvider = new SqlCacheDataProvider(sourceCacheDataProvider.getScheme(), clonedCacheQueries,
                    clonedDataProviderType);
        } else {
            // Every provider that is not SQL-based is taken to be a script provider, and its
            // script is reused as is.
            clonedCacheDataProvider = new ScriptCacheDataProvider(sourceCacheDataProvider.getScheme(), clonedDataProviderType,
                    ((ScriptCacheDataProvider) sourceCacheDataProvider).getScript());
        }

        // Going through save() also reformats the cloned queries' SQL and returns the new id.
        return save(clonedCacheDataProvider);
    }

    /**
     * Deep-clones a provider type without sharing any object reference with the source, then sets
     * the new product type.
     */
    private DataProviderType cloneDataProviderType(DataProviderType sourceDataProviderType, final String newProductType) {
        DataProviderType clonedProviderType = CloneUtils.deepClone(sourceDataProviderType, new PropertyResolver() {
            @Override
            public boolean shouldCopyObjectReference(Object sourceObject, Stack<String> path) {
                return false;
            }

            @Override
            public Object getImmutableValue(Object sourceObject, Stack<String> path) {
                // Any property reached under the name id becomes 0 and any named uuid becomes
                // null, so the clone is stored as a new row with a fresh identity. All other
                // immutable values are copied.
                if ("id".equals(path.peek())) {
                    return 0;
                } else if ("uuid".equals(path.peek())) {
                    return null;
                }

                return sourceObject;
            }
        });

        clonedProviderType.setProductType(newProductType);

        return clonedProviderType;
    }

    /**
     * Deep-clones a cache query, resetting id and uuid as for provider types; CacheTable objects
     * are the only ones shared by reference with the source.
     */
    private CacheQuery cloneCacheQuery(CacheQuery sourceCacheQuery) {
        return CloneUtils.deepClone(sourceCacheQuery, new PropertyResolver() {
            @Override
            public boolean shouldCopyObjectReference(Object sourceObject, Stack<String> path) {
                // Compares exact classes, so a subclass of CacheTable would be cloned rather than
                // shared.
                return CacheTable.class.equals(sourceObject.getClass());
            }

            @Override
            public Object getImmutableValue(Object sourceObject, Stack<String> path) {
                if ("id".equals(path.peek())) {
                    return 0;
                } else if ("uuid".equals(path.peek())) {
                    return null;
                }

                return sourceObject;
            }
        });
    }

    /**
     * Replaces each cache query's SQL text in place with the output of SqlFormat.reformatSqlQuery.
     */
    private void reformatCacheQuerySql(SqlCacheDataProvider sqlCacheDataProvider) {
        for (CacheQuery cacheQuery : sqlCacheDataProvider.getCacheQueries()) {
            cacheQuery.setQuery(SqlFormat.reformatSqlQuery(cacheQuery.getQuery()));
        }
    }

    //========================================================================
    // Getters Methods
    //========================================================================

    public EntityManager getEntityManager() {
        return this.entityManager;
    }

    public SessionContext getSessionContext() {
        return this.ctx;
    }

}
