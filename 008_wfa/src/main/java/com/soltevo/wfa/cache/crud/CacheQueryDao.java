/*
 * Local EJB contract for CacheQuery persistence, extending the base entity DAO with two lookups by
 * dictionary entry: one matching the entity, the other only its id.
 */
package com.soltevo.wfa.cache.crud;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.util.List;

import javax.ejb.Local;

@Local
public interface CacheQueryDao extends BaseEntityDao<CacheQuery> {
    public List<CacheQuery> getDictionaryEntryCacheQueries(DictionaryEntry dictionaryEntry);

    public List<CacheQuery> getCacheQueriesByDictionaryId(DictionaryEntry dictionaryEntry);
}
