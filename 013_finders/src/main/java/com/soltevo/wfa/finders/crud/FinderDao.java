/*
 * Local EJB data-access contract for Finder entities: lookups by dictionary entry, filter id,
 * privacy and name-plus-scheme, plus a bulk update over a list of finders.
 */
package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.finders.model.finder.Finder;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface FinderDao extends BaseEntityDao<Finder> {
    List<Finder> getFindersByDictionaryEntryId(int dictionaryEntryId);
    Set<String> getFinderNamesByFilterId (int filterId);
    List<Finder> getPrivateFinders();
    List<Finder> getFindersByNamesAndScheme(Set<String> finderNames, int schemeId);
    void removeAttributesRemovedFromFilters(List<Finder> fEntities);
}
