/*
 * Local EJB contract for finding cache data providers by scheme, by provider type or by both,
 * listing the schemes per provider type, and detaching a cache query from its provider.
 */
package com.soltevo.wfa.cache.crud;

import com.soltevo.wfa.cache.model.CacheDataProvider;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.List;

import javax.ejb.Local;

@Local
public interface CacheDataProviderDao extends BaseEntityDao<CacheDataProvider> {
    List<CacheDataProvider> getCacheDataProviderByScheme(Scheme scheme);

    List<CacheDataProvider> getCacheDataProvidersByProvider(DataProviderType dataProviderType);

    List<Scheme> getSchemesOfDataProviderType(DataProviderType dataProviderType);

    /**
     * Yields null when nothing matches; the stateless implementation throws when more than one
     * provider matches.
     */
    CacheDataProvider getCacheDataProviderBySchemeAndProvider(Scheme scheme, DataProviderType dataProviderType);

    void removeQuery(CacheQuery query);
}
