package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.finders.model.dictionary.Dictionary;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DisabledDictionaryEntry;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local EJB view of dictionary entries. It inherits the generic entity operations of
 * BaseEntityDao, typed to DictionaryEntry. The int-taking methods identify an entry by its id
 * rather than by entity.
 */
@Local
public interface DictionaryDao extends BaseEntityDao<DictionaryEntry> {
    /**
     * @return dictionaries linked to entries in existing schemes
     * @see {@link #getDictionaryEntryWithFilter()}
     */
    Dictionary getDictionary();

    /**
     * Throws EntityNotFoundException when dictionary entry doesn't exist
     *
     * @return collection of {@link DictionaryEntry} entities that have {@link Filter} entities defined
     * or null if none found
     */
    Collection<DictionaryEntry> getDictionaryEntryWithFilter();

    /**
     * @return collection of {@link DictionaryEntry} entities linked with the provided {@link Scheme} entity.
     */
    Collection<DictionaryEntry> getByScheme(Scheme scheme);

    /**
     * Spans every scheme, unlike getByScheme. It returns a List so the caller can rely on the
     * scheme ordering.
     */
    List<DictionaryEntry> getAllOrderedByScheme();

    /**
     * @param schemeEntity the schemeEntity to get the entries from
     * @return The dictionary entries of the given scheme, ordered by id
     */
    List<DictionaryEntry> getDictionaryEntriesInOrder(Scheme schemeEntity);

    /**
     * Like {@link #getDictionaryEntriesInOrder} but only for entries that are supposed to be cached.
     * @return Entries that map to cache tables, ordered by creation time
     */
    Set<String> getCacheableEntryTypesByScheme(Scheme scheme);

    /**
     * Returns a list of dictionary entries that fromEntry relates to.<p>
     * For example in the following schema:
     * table user(id, name, address_id) address(id, street)<br>
     * user entity will have one reference to address (address_id -> address.id).<p>
     * The returned list will be in order of the {@link DictionaryEntryAttribute}.ordinal
     */
    List<DictionaryEntry> getReferencingDictionaryEntries(DictionaryEntry fromEntry);

    /**
     * @param dictEntryId the dictionary entry to check for referencing dictionaries
     * @return A list of entities that reference the given entity with they're acqusition enabled
     * Warning, causes lock, only for retrieving states!!!
     *
     * @see naiveness exception: acquisition state is recorded as property on the dictionary entry.
     */
    List<String> getAcquisitionEnabledReferencingDictionaryEntry(int dictEntryId);

    /**
     * should be called after schema change, to remove all referenced dictionary entries
     * that doesn't reference an existing entry
     */
    void deleteOrphanDictionaryEntryProperties();

    /**
     * Takes the entry id. getDisabledDictionaryEntries documents the disabled entries as a set of
     * ids in String form.
     */
    void enableDictionaryEntryAcquisition(int dictEntryID);

    /**
     * Counterpart of enableDictionaryEntryAcquisition, keyed by the same entry id.
     */
    void disableDictionaryEntryAcquisition(int dictEntryID);

    DisabledDictionaryEntry getDisabledDictionaryEntry(int dictionaryID);

    /**
     * Get list of tables in cache db which should not grow.
     * For those tables, wfa will not acquired inconsistent state. Its acquired table will be so small
     *  that it is not likely to acquire it while it is in the middle of acquisition.
     * @return a set of table names.
     */
    Set<String> getDisabledCacheTables();

    /**
     * Get list of entries which should not be acquired.
     * @return set of entryIDs that should not be acquired.
     */
    Set<String> getDisabledDictionaryEntries();
}
