/*
 * Local EJB data-access contract for Filter entities, adding lookups by dictionary entry id and a
 * skeleton query string for an entry.
 */
package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.finders.model.filter.Filter;

import java.util.List;

import javax.ejb.Local;

@Local
public interface FilterDao extends BaseEntityDao<Filter> {
	 List<Filter> getFiltersByDictionaryEntryId(int dictionaryEntryId);
	 int unsafeSave(Filter filter);
	 String getSkeletonFilterQueryForDictionaryEntry(int dictionaryEntryId);
}
