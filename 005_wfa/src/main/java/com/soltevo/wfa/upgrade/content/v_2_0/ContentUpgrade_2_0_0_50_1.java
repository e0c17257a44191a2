/*
 * Removes or rewrites filters during a content upgrade, sparing any filter that a user created
 * finder still uses. upgrade indexes every filter by UUID and loads the user created finders once,
 * then passes both to two passes. The first pass walks a fixed UUID list and either removes each
 * unused filter by id or clears the certification of a used one. The second pass walks the keys of
 * FilterConsts.FILTER_BY_KEY_DICTIONARY_ENTRY_UUID_MAP and either removes each unused filter or
 * rebuilds it from its mapped cacheable dictionary entry and saves it. Both passes skip UUIDs that
 * have no matching filter.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FilterQueryBuilderResults;
import com.soltevo.wfa.finders.crud.impl.FilterConsts;
import com.soltevo.wfa.finders.crud.impl.FilterQueryCalculatorImpl;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;

/**
 * ContentUpgrade_2_0_0_50_1. Filters listed for deletion are removed by id when no user created
 * finder uses them; otherwise they are kept and lose their certification. By key filters are
 * removed when no user created finder uses them; otherwise their parameters, query and returned
 * attributes are regenerated from their cacheable dictionary entry and the filter is saved.
 */

public class ContentUpgrade_2_0_0_50_1 extends AbstractContentUpgrade {
    @EJB
    private FilterDao filterDao;
    @EJB
    private DictionaryDao dictionaryDao;

    /**
     * UUIDs of the filters handled by the first pass; each is looked up in the UUID index built in
     * upgrade, so entries that are absent from the database are ignored.
     */
    private static final Set<String> UUID_OF_FILTERS_TO_BE_DELETED = SetUtils.asSet( // NOPMD
            "70b00a61-212d-46d0-b133-6eff603555b4", "e77dd34c-3145-46b5-af5a-884021e993bf",
            "d66fa2bb-a464-492d-a181-63b2f37a3013", "9bf87d14-b036-4dba-801e-4125f634612c",
            "1a3ed685-69fb-493e-a9f4-9dd677e46d9e",
            "cabbde1f-3185-4f50-b04a-d685fdbca142", "20125a82-bb6e-4b3c-ae74-ed681bb54f15",
            "3e2879bf-7a0e-49a5-a083-f00b61e53e28",
            "2d543667-2799-4c1c-b1b0-acadeaa5655c", "b6e7584a-ae44-4500-9267-cffa9c59b04e",
            "48cc8608-d4f2-4660-86f4-30a60d5e7582", "b32745a3-f13b-4168-9887-e04dcd6d5774",
            "0c52177e-08da-4799-b57e-f255132a18ca", "289af070-6430-439f-9dc9-06a00a3a2b9e",
            "01003d3c-6c49-421b-aa06-c81584e8a4f5", "30745ce4-ceb1-460c-9d99-43f304d71e46",
            "e082b03c-2d35-4fea-b18e-3e9a0a1f1b6a", "74d63cc0-ac41-4fd5-9575-a87255c07fc5",
            "ebb8ef5d-cd33-472c-b63f-cef031b3a23d", "8ca24a76-6308-4a3e-ba0d-e3cf609bd233",
            "2adc071e-6fa4-446b-859d-c57528fa17f1", "aa2fb9aa-2ec7-4cdc-bba2-c6cf49cd9641",
            "fe43ecc0-174c-416b-8903-c248256516e8", "a9449280-fd4b-4499-a8c7-9e565ec9dfb2",
            "0d88b03d-a5a0-42ad-9c72-4c9004c33d8b", "a9dcec1e-27ea-4dc9-ae86-80601efdae7e",
            "9ad3a094-0b08-4cbc-aab0-d198dbf7e882", "aaaca3d9-7c2c-4a03-8297-c5f55f828ff8",
            "001c7615-f6d5-4d4c-a5b5-ab68bdb3f800", "ca935530-5604-424c-a4ee-a85e75dc29c1",
            "3894b73d-8c7f-4de2-9cae-6d27023a141f", "0652feb4-6e6d-40ba-8d33-417f6681dc1d",
            "c3df53a7-49e4-48ff-ae10-e78243ba863d", "d96ad6d4-d8a3-4a29-9530-0cff749cea73",
            "e7952024-7f80-4a68-89dd-be7c3a2943c9", "d639d780-1d01-43ff-9f58-fc5b84cf1232",
            "0b0b241b-69e7-45e6-a57a-26060fe77a99", "adbf4365-283f-4de1-8b37-a184c79f9b97",
            "c6d7a153-1798-4931-95d5-b2fbda0ebff4");

    @Override
    public void upgrade(Set<BaseEntity> content) { // NOPMD
        // Built once and shared by both passes; if two filters had the same UUID, the one returned
        // later by getAll would replace the earlier one.
        final Map<String, Filter> filterByUuid = new HashMap<>();
        for (Filter filter : filterDao.getAll()) {
            filterByUuid.put(filter.getUuid(), filter);
        }
        // Loaded once and passed to both passes, so every usage check below tests against the same
        // set of finders.
        final Set<Finder> customFinders = getUserCreatedFinders();
        deleteByIdAndByKeyFilters(filterByUuid, customFinders);
        deleteOrUpdateByKeyFilters(filterByUuid, customFinders);
    }

    private void deleteByIdAndByKeyFilters(Map<String, Filter> filterByUuid,
            Set<Finder> customFinders) {
        for (String uuidOfFilterToBeDeleted : UUID_OF_FILTERS_TO_BE_DELETED) {
            Filter filterToDelete = filterByUuid.get(uuidOfFilterToBeDeleted);

            if (filterToDelete == null) {
                continue;
            }

            // A filter is kept if at least one user created finder lists it among its filters;
            // only in that case is its certification set to NONE instead of the filter being
            // removed.
            if (getCustomFindersUsingFilter(customFinders, filterToDelete).isEmpty()) {
                filterDao.removeById(filterToDelete.getId());
            } else {
                filterToDelete.setCertification(Certification.NONE);
            }
        }
    }

    private void deleteOrUpdateByKeyFilters(Map<String, Filter> filterByUuid,
            Set<Finder> customFinders) {

        // Only cacheable dictionary entries are indexed, so the lookup below can only find
        // cacheable entries.
        Map<String, DictionaryEntry> dictionaryEntryByUuid = new HashMap<>();
        for (DictionaryEntry dictionaryEntry : dictionaryDao.getAll()) {
            if (dictionaryEntry.isCacheable()) {
                dictionaryEntryByUuid.put(dictionaryEntry.getUuid(), dictionaryEntry);
            }
        }

        for (String filterUuid : FilterConsts.FILTER_BY_KEY_DICTIONARY_ENTRY_UUID_MAP.keySet()) {
            Filter filterToDeleteOrUpdate = filterByUuid.get(filterUuid);
            if (filterToDeleteOrUpdate == null) {
                continue;
            }

            // The map links each by key filter UUID to a dictionary entry UUID, which is then
            // resolved through the cacheable index built above.
            DictionaryEntry dictionaryEntry = dictionaryEntryByUuid.get(FilterConsts.FILTER_BY_KEY_DICTIONARY_ENTRY_UUID_MAP
                    .get(filterUuid));

            // Removal comes before query generation, so unused filters are dropped without
            // consulting their dictionary entry.
            if (getCustomFindersUsingFilter(customFinders, filterToDeleteOrUpdate).isEmpty()) {
                filterDao.removeById(filterToDeleteOrUpdate.getId());
                continue;
            }

            // A new calculator generates the queries for the dictionary entry; only its by key
            // filter is used, as the template whose parameters, query and returned attributes
            // replace those of the existing filter.
            FilterQueryBuilderResults filterQueryBuilderResults = new FilterQueryCalculatorImpl().getFilterQueries(dictionaryEntry);
            Filter autoGeneratedByKeyFilter = filterQueryBuilderResults.getFilterByKey();

            filterToDeleteOrUpdate.setCertification(Certification.NONE);
            // Parameters and returned attributes are cleared and refilled in place, so the
            // existing filter's collections end up holding exactly the generated entries.
            filterToDeleteOrUpdate.getParameters().clear();
            filterToDeleteOrUpdate.getParameters().addAll(autoGeneratedByKeyFilter.getParameters());
            filterToDeleteOrUpdate.setQuery(autoGeneratedByKeyFilter.getQuery());
            filterToDeleteOrUpdate.getReturnedAttributes().clear();
            filterToDeleteOrUpdate.getReturnedAttributes().addAll(autoGeneratedByKeyFilter.getReturnedAttributes());

            // The rebuilt filter is saved explicitly through unsafeSave once all its fields are
            // set.
            filterDao.unsafeSave(filterToDeleteOrUpdate);
        }
    }

    /**
     * Returns the user created finders whose filter collection contains the given filter, relying
     * on the filter's equals; callers only test the result for emptiness.
     */
    private Set<Finder> getCustomFindersUsingFilter(Set<Finder> customFinders, Filter filter) {
        Set<Finder> findersUsingFilter = new HashSet<>();
        for (Finder customFinder : customFinders) {
            if (customFinder.getFilters().contains(filter)) {
                findersUsingFilter.add(customFinder);
            }
        }
        return findersUsingFilter;
    }

}
