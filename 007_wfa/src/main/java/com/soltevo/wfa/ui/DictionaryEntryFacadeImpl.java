/*
 * Stateless facade for dictionary entries, built on the shared entity facade. Removal runs an
 * optional pre-check, then loads the entries and puts them in deletion order, stripping
 * non-natural-key references among them when there are two or more. For each entry it checks for
 * referrers, flags a cacheable entry's scheme for reset, and refuses to go on while a cache
 * acquisition is running for a scheme that would lose its last entry; only then does it delete.
 * getReferencingEntitiesByClass collects referrers of seven kinds, which removal and callers both
 * use. Acquisition state is switched through the DAO, and the row printer reads it from a set of
 * disabled UUIDs.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.validation.ReferencesValidator;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.crud.impl.DictionaryEntryTopologicalSorter;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.w3c.dom.Element;

/**
 * Class providing facade methods for Dictionary entries
 */
@Stateless
public class DictionaryEntryFacadeImpl extends BaseEntityFacadeImpl<DictionaryEntry> implements ServerDictionaryEntryFacade {

    /**
     * dictionaryDao is this facade's own entity DAO. The other injected DAOs are only queried for
     * referrers and parents, except schemeDao, which saves the scheme reset flag.
     */
    @EJB
    private DictionaryDao dictionaryDao;
    @EJB
    private SchemeDao schemeDao;
    @EJB
    private FilterDao filterDao;
    @EJB
    private FinderDao finderDao;
    @EJB
    private CommandDao commandDao;
    @EJB
    private PolicyDao policyDao;
    @EJB
    private TabularWorkflowDao tabularWorkflowDao;
    @EJB
    private CacheQueryDao cacheQueryDao;
    @EJB
    private DataProviderTypeDao dataProviderTypeDao;

    @Override
    protected BaseEntityDao<DictionaryEntry> getDao() {
        return dictionaryDao;
    }

    @Override
    protected XmlPrinter<DictionaryEntry> getXmlPrinter() {
        // The disabled UUIDs are read once, when the printer is built, so every row printed by
        // that printer uses the same snapshot.
        return new DictionaryEntryXmlPrinter(dictionaryDao.getDisabledDictionaryEntries());
    }

    @Override
    public void removeEntities(int[] entityIds, boolean fromPackDeletion) {

        if (!fromPackDeletion) {
            // Deletion that comes from removing a pack skips this inherited pre-check, but the
            // per-entry reference validation below still runs.
            super.removeEntitiesPreCheck(entityIds);
        }

        // resolve dependencies (sorts dictionary entries in deletion order)
        for (DictionaryEntry dictionaryEntry : sortDictionaryEntriesInDeletionOrder(entityIds)) {

            // Check Dictionary Entry for references
            ReferencesValidator.validateReferences(
                    dictionaryEntry,
                    getReferencingEntitiesByClass(dictionaryEntry)
            );

            // resetting scheme
            if (dictionaryEntry.isCacheable() && !dictionaryEntry.getScheme().isToBeReset()) {
                // The flag check skips a second save when the scheme is already flagged, for
                // example when two cacheable entries of the same scheme are deleted in one call.
                dictionaryEntry.getScheme().setToBeReset(true);
                schemeDao.save(dictionaryEntry.getScheme());
            }

            // Check Cache acquisition for Data Source
            List<DataProviderType> dataProviderTypes = new ArrayList<>();
            Collection<DictionaryEntry> dictionaryEntries = dictionaryDao.getByScheme(dictionaryEntry.getScheme());
            // The data source check applies only when this entry is the last one left in its
            // scheme. If the scheme holds entries A and B, deleting A alone checks no data
            // provider types.
            if (dictionaryEntries.size() == 1 && dictionaryEntries.contains(dictionaryEntry)) {
                dataProviderTypes = dataProviderTypeDao.
                        getDataProviderTypesByScheme(dictionaryEntry.getScheme());
            }
            for (DataProviderType dataProviderType : dataProviderTypes) {
                // A single running acquisition on any of the scheme's types ends the method with a
                // WfaException, before this entry is removed.
                if (dataProviderTypeDao.isCacheAcquisitionRunning(dataProviderType)) {
                    throw new WfaException("Cache acquisition job is in progress. Cannot delete the datasource(s) now.");
                }
            }

            // delete
            dictionaryDao.removeById(dictionaryEntry.getId());
        }
    }

    @Override
    public HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(
            DictionaryEntry dictionaryEntry) {

        // Keys are simple class names, and a key is added only when its list is non-empty, so an
        // empty map means nothing refers to the entry.
        HashMap<String, List<BaseEntity>> referencingEntitiesMap = new HashMap<>();

        List<BaseEntity> filters = new ArrayList<BaseEntity>(filterDao
                .getFiltersByDictionaryEntryId(dictionaryEntry.getId()));
        if (!filters.isEmpty()) {
            referencingEntitiesMap.put(Filter.class.getSimpleName(), filters);
        }

        List<BaseEntity> finders = new ArrayList<BaseEntity>(finderDao
                .getFindersByDictionaryEntryId(dictionaryEntry.getId()));
        if (!finders.isEmpty()) {
            referencingEntitiesMap.put(Finder.class.getSimpleName(), finders);
        }

        List<BaseEntity> commandDefinitions = new ArrayList<BaseEntity>(commandDao
                .getCommandDefinitionsByDictionaryEntryInMapping(dictionaryEntry));
        if (!commandDefinitions.isEmpty()) {
            referencingEntitiesMap.put(CommandDefinition.class.getSimpleName(), commandDefinitions);
        }

        List<BaseEntity> policies = new ArrayList<BaseEntity>(policyDao
                .getPoliciesByDictionaryEntryId(dictionaryEntry.getId()));
        if (!policies.isEmpty()) {
            referencingEntitiesMap.put(Policy.class.getSimpleName(), policies);
        }

        // Workflows are first found by name and then loaded by those names, so the second query
        // runs only when at least one name came back.
        Set<String> workflowNames = tabularWorkflowDao
                .getWorkflowNamesUsingDictionaryEntry(dictionaryEntry.getId());
        if (!workflowNames.isEmpty()) {
            List<BaseEntity> tabularWorkflows = new ArrayList<>(tabularWorkflowDao
                    .getWorkflowsByNames(workflowNames));
            referencingEntitiesMap.put(TabularWorkflow.class.getSimpleName(), tabularWorkflows);
        }

        // These are other dictionary entries that refer to this one. removeEntities validates
        // against them as well.
        List<BaseEntity> dictionaryEntries = new ArrayList<>(
                dictionaryDao.getReferencingDictionaryEntries(dictionaryEntry)
        );
        if (!dictionaryEntries.isEmpty()) {
            referencingEntitiesMap.put(
                    DictionaryEntry.class.getSimpleName(),
                    dictionaryEntries
            );
        }

        List<BaseEntity> cacheQueries = new ArrayList<>(
                cacheQueryDao.getCacheQueriesByDictionaryId(dictionaryEntry));
        if (!cacheQueries.isEmpty()) {
            // generateName is called on each cache query in place, so the entities in the map
            // carry their generated names.
            for (BaseEntity cacheQuery : cacheQueries) {
                ((CacheQuery) cacheQuery).generateName();
            }

            referencingEntitiesMap.put(
                    CacheQuery.class.getSimpleName(),
                    cacheQueries
            );
        }

        return referencingEntitiesMap;
    }

    @Override
    public void removeEntities(int[] entityIds) {
        // Passing false means the inherited pre-check runs for ordinary removals.
        removeEntities(entityIds, false);
    }

    @Override
    public Collection<DictionaryEntry> getDictionaryEntryWithFilter() {
        return dictionaryDao.getDictionaryEntryWithFilter();
    }

    @Override
    public Set<String> getAcquisitionEnabledReferencingDictionaryEntryTypes(int dictionaryEntryId) {
        DictionaryEntry dictionaryEntry = dictionaryDao.getById(dictionaryEntryId);
        // This is the set of cacheable entry types in this entry's scheme, used to filter the
        // referrers found below.
        Set<String> cacheableDictionaryEntriesInScheme = dictionaryDao.getCacheableEntryTypesByScheme(dictionaryEntry.getScheme());

        List<String> enabledReferencingDictionaryEntriesFromDb = dictionaryDao
                .getAcquisitionEnabledReferencingDictionaryEntry(dictionaryEntryId);

        Set<String> enabledAndCacheableReferencingDictionaryEntries = new HashSet<>();
        for (String referencingDictionaryEntry : enabledReferencingDictionaryEntriesFromDb) {
            // A referrer is kept only if it is cacheable in the same scheme and is not the entry's
            // own type. For entry type X, with referrers [X, Y, Z] from the database and cacheable
            // types {X, Y}, the result is {Y}. Because the result is a set, any duplicates in the
            // list merge.
            if (cacheableDictionaryEntriesInScheme.contains(referencingDictionaryEntry) &&
                    !dictionaryEntry.getType().equals(referencingDictionaryEntry)) {
                enabledAndCacheableReferencingDictionaryEntries.add(referencingDictionaryEntry);
            }
        }

        return enabledAndCacheableReferencingDictionaryEntries;
    }

    @Override
    public Set<String> getAcquisitionDisabledReferencesOfDictionaryEntry(int dictionaryEntryId) {
        DictionaryEntry dictionaryEntry = dictionaryDao.getById(dictionaryEntryId);
        // The disabled set is matched by UUID, while the result reports type names.
        Set<String> disabledUuids = dictionaryDao.getDisabledDictionaryEntries();

        Set<String> disabledReferencesOfDictionaryEntry = new HashSet<>();

        for (ObjectReference objectReference : dictionaryEntry.getObjectReferences()) {
            // A reference counts when it is cacheable, does not point back at this entry, and its
            // target's UUID is in the disabled set.
            if (objectReference.isCacheable() &&
                    !objectReference.getReferenceType().getUuid().equals(dictionaryEntry.getUuid()) &&
                    disabledUuids.contains(objectReference.getReferenceType().getUuid())) {
                disabledReferencesOfDictionaryEntry.add(objectReference.getReferenceType().getType());
            }
        }

        return disabledReferencesOfDictionaryEntry;
    }

    @Override
    public void enableDictionaryEntryAcquisition(int dictionaryEntryId) {
        dictionaryDao.enableDictionaryEntryAcquisition(dictionaryEntryId);
    }

    @Override
    public void disableDictionaryEntryAcquisition(int dictionaryEntryId) {
        dictionaryDao.disableDictionaryEntryAcquisition(dictionaryEntryId);
    }

    @Override
    public int addDictionaryEntry(DictionaryEntry dictionaryEntry, boolean shouldResetScheme) {
        // The entry is saved before the scheme flag is touched.
        super.saveEntity(dictionaryEntry);

        // The reset here depends only on the caller's flag, not on isCacheable, whereas
        // saveEntityAs and removal both check isCacheable.
        if (shouldResetScheme) {
            dictionaryEntry.getScheme().setToBeReset(true);
            schemeDao.save(dictionaryEntry.getScheme());
        }
        return dictionaryEntry.getId();
    }

    @Override
    public int saveEntityAs(DictionaryEntry dictionaryEntry, String newName) {
        // The copy is made first. The reset decision then uses the source entity's scheme and
        // cacheable flag, and the new id is what gets returned.
        int returnedId = super.saveEntityAs(dictionaryEntry, newName);

        if (!dictionaryEntry.getScheme().isToBeReset() && dictionaryEntry.isCacheable()) {
            dictionaryEntry.getScheme().setToBeReset(true);
            schemeDao.save(dictionaryEntry.getScheme());
        }
        return returnedId;
    }

    @Override
    public Set<BaseEntity> getImmediateParents(DictionaryEntry dictionaryEntry) {
        // The result starts with the inherited parents, then adds the scheme when one is set and,
        // for cacheable entries, each data provider type of that scheme whose method is SCRIPT.
        Set<BaseEntity> immediateParentsOfDictionaryEntry = super.getImmediateParents(dictionaryEntry);

        if (dictionaryEntry.getScheme() != null) {
            immediateParentsOfDictionaryEntry.add(dictionaryEntry.getScheme());
        }

        if (dictionaryEntry.isCacheable()) {

            // script data source types of the entry's scheme are parents as well
            List<DataProviderType> dataProviderTypeList = dataProviderTypeDao
                    .getDataProviderTypesByScheme(dictionaryEntry.getScheme());
            for (DataProviderType dataProviderType : dataProviderTypeList) {
                if (dataProviderType.getMethod() == DataProviderMethod.SCRIPT) {
                    immediateParentsOfDictionaryEntry.add(dataProviderType);
                }
            }
        }

        return immediateParentsOfDictionaryEntry;
    }

    /**
     * Sort Dictionary Entries in deletion order.
     *
     * @param dictionaryIdsToDelete dictionary ids to delete.
     * @return List<DictionaryEntrys> dictionary entries sorted in deletion order.
     */
    private List<DictionaryEntry> sortDictionaryEntriesInDeletionOrder(int[] dictionaryIdsToDelete) {
        // Entries are loaded by id in the order the caller gave them.
        List<DictionaryEntry> dictionaryEntriesToDelete = new ArrayList<>();

        for (int dictionaryId : dictionaryIdsToDelete) {
            dictionaryEntriesToDelete.add(this.getById(dictionaryId));
        }

        // With zero or one entry the list is returned as loaded, with no sorting and no stripping
        // of references.
        if (dictionaryEntriesToDelete.size() < 2) {
            return dictionaryEntriesToDelete;
        }

        // The sorter's order is reversed, and removeEntities deletes the entries in the order this
        // method returns.
        DictionaryEntryTopologicalSorter sorter =
                new DictionaryEntryTopologicalSorter(dictionaryEntriesToDelete);
        dictionaryEntriesToDelete = sorter.getSortedDictionaryEntries();

        Collections.reverse(dictionaryEntriesToDelete);

        // Remove the non-natural-key object references between the entries
        // and persist that before the entries are deleted.
        for (DictionaryEntry dictionaryEntry : dictionaryEntriesToDelete) {
            // Matching references are collected first and removed in one removeAll call, so the
            // collection being iterated is never changed during the loop.
            List<ObjectReference> nonNaturalKeyObjectReferences = new ArrayList<>();

            for (ObjectReference objectReference : dictionaryEntry.getObjectReferences()) {
                if (!objectReference.isNaturalKey()) {
                    nonNaturalKeyObjectReferences.add(objectReference);
                }
            }

            dictionaryEntry.getDictionaryEntryProperties().removeAll(nonNaturalKeyObjectReferences);
            // Every entry in the batch is saved, including those that lost no references, before
            // the caller deletes any of them.
            dictionaryDao.save(dictionaryEntry);
        }

        return dictionaryEntriesToDelete;
    }

    private static class DictionaryEntryXmlPrinter extends BaseEntityXmlPrinter<DictionaryEntry> {

        private Set<String> disabledDictionaryEntryUuids;
        /**
         * This field is rewritten for every row, so its value holds only within one addAttributes
         * call.
         */
        private String aquisitionEnabled;

        public DictionaryEntryXmlPrinter(Set<String> disabledDictionaryEntryUuids) {
            this.disabledDictionaryEntryUuids = disabledDictionaryEntryUuids;
        }

        @Override
        protected void addAttributes(Element row, DictionaryEntry entry) {
            if (entry.isCacheable()) {
                // A cacheable entry shows "true" unless its UUID is in the disabled set, in which
                // case it shows "false". Non-cacheable entries show "Not Applicable".
                aquisitionEnabled = Boolean.toString(!disabledDictionaryEntryUuids.contains(entry.getUuid()));
            } else {
                aquisitionEnabled = "Not Applicable";
            }

            row.setAttribute("id", String.valueOf(entry.getId()));
            row.setAttribute("scheme", entry.getScheme().getName());
            row.setAttribute("name", entry.getName());
            row.setAttribute("certification", entry.getCertification().name());
            row.setAttribute("updatedBy", entry.getUpdatedBy());
            row.setAttribute("lockedBy", entry.getLockedBy());
            // The update time is passed to the inherited formatTime as epoch milliseconds.
            row.setAttribute("updatedOn", formatTime(entry.getUpdatedOn().getTime()));
            row.setAttribute("desc", entry.getDescription());
            row.setAttribute("enabled", aquisitionEnabled);
            // The natural keys are turned into a single attribute string by
            // CollectionPrinter.STRING_SPACE.
            row.setAttribute("naturalKeys", CollectionPrinter.STRING_SPACE.toString(entry.getNaturalKeys()));
            row.setAttribute("version", entry.getVersion());
        }
    }
}
