/*
 * Serves as the stateless persistence layer for dictionary entries, built on the generic entity
 * DAO it extends and on an injected entity manager, session context and data source. Lookups use
 * named queries, inline JPQL and native SQL over the wfa dictionary, scheme and disabled-entry
 * tables. The hook methods near the end supply the base class with the name field, natural keys,
 * copy-by-reference classes and copy-name patterns it uses for cloning and searching. Acquisition
 * is switched per entry: disabling persists a DisabledDictionaryEntry row keyed by the entry's
 * uuid and empties the matching cache table, and enabling deletes that row again.
 */
package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.Dictionary;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryValidator;
import com.soltevo.wfa.finders.model.dictionary.DisabledDictionaryEntry;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.util.SqlShell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

@Stateless
public class DictionaryDaoImpl extends BaseEntityDaoImpl<DictionaryEntry> implements DictionaryDao {

    /**
     * Native query for the distinct types in one scheme that own at least one property flagged
     * cacheable = 1; the join with properties means entries without properties never appear.
     */
    private static final String DICTIONARY_ENTRY_TYPES_CACHEABLE_IN_SCHEME =
            "SELECT DISTINCT(de.type) " +
            "FROM   wfa.dictionary_entry de, " +
                   "wfa.dictionary_entry_property dep " +
            "WHERE  dep.dictionary_entry_id = de.id " +
            "AND    dep.cacheable = 1 " +
            "AND de.scheme_id = :scheme_id";

    /**
     * Native query returning whole dictionary_entry rows, mapped back to DictionaryEntry, for
     * every entry with a property whose referred_type_id is the given entry id; DISTINCT collapses
     * entries holding several such properties.
     */
    private static final String GET_REFERENCING_DICTIONARY_ENTRIES =
            "SELECT DISTINCT de.* " +
            "FROM   wfa.dictionary_entry_property dep, " +
            "wfa.dictionary_entry de " +
            "WHERE  dep.dictionary_entry_id = de.id " +
            "AND dep.referred_type_id = :id";

    /**
     * Like the referencing query, but it keeps only cacheable properties, drops entries whose uuid
     * has a row in disabled_dictionary_entry, and returns type names rather than entities.
     */
    private static final String GET_ACQUISITION_ENABLED_REFERENCING_DICTIONARY_ENTRIES =
           "SELECT DISTINCT(de.type) " +
                   "FROM   wfa.dictionary_entry_property dep, " +
                   "wfa.dictionary_entry de " +
                   "WHERE  dep.dictionary_entry_id = de.id " +
                   "AND dep.referred_type_id =:id " +
                   "AND dep.cacheable = 1 " +
                   "AND de.uuid not in (SELECT uuid from wfa.disabled_dictionary_entry)";

    /**
     * Builds a scheme.type name for each disabled entry, the same form as the cache table names
     * truncated when acquisition is disabled.
     */
    private static final String GET_DISABLED_CACHE_TABLE_NAMES =
            "SELECT CONCAT(scheme.name, '.', dic.type) FROM wfa.dictionary_entry AS dic " +
            "JOIN wfa.scheme ON dic.scheme_id = scheme.id " +
            "JOIN wfa.disabled_dictionary_entry dde on dic.uuid = dde.uuid";

    /**
     * Returns the uuids of entries that have a matching row in disabled_dictionary_entry.
     */
    private static final String GET_DISABLED_DICTIONARY_ENTRIES =
            "SELECT dic.uuid FROM wfa.dictionary_entry AS dic " +
                    "JOIN wfa.disabled_dictionary_entry dde on dic.uuid = dde.uuid";

    /**
     * Removes properties whose owning entry link is null; run only through
     * deleteOrphanDictionaryEntryProperties, which flushes first so those nulls reach the
     * database.
     */
    private static final String DELETE_ORPHAN_DICTIONARY_ENTRY_PROPERTIES =
            "DELETE FROM wfa.dictionary_entry_property WHERE dictionary_entry_id IS NULL";

    /**
     * DictionaryEntry clone reference class set.
     */
    private static final Set<Class> CLONE_DICTIONARY_ENTRY_COPY_REFERENCE_CLASSES = new HashSet<Class>(Arrays
            .asList(new Class[] {
            DictionaryEntry.class,
            Scheme.class
    }));

    /**
     * An entry's natural key is its type together with its scheme's name, the same pair that
     * getByName and getAllNames join as scheme.type.
     */
    private static final String[] NATURAL_KEYS = {
        "type",
        "scheme.name"
    };

    private static final Logger logger = Logger.getLogger(DictionaryDaoImpl.class);

    @PersistenceContext(unitName = "wfa-finders")
    private EntityManager entityManager;

    @Resource
    private SessionContext ctx;

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @Override
    public Dictionary getDictionary() {
        // Wraps every non-hidden entry from getAll in a set, so the Dictionary holds no
        // duplicates.
        return new Dictionary(new HashSet<DictionaryEntry>(getAll()));
    }

    @Override
    public DictionaryEntry getByName(String schemeDotTypeName) {
        // The query is created even for null input; parameters are bound only once the name has
        // split into at least two parts.
        Query query = entityManager.createNamedQuery("QUERY_GET_ENTRY_BY_TYPE_AND_SCHEME");
        if (schemeDotTypeName == null) {
            return null;
        } else {
            // The split is on a literal dot: "cm.volume" gives scheme "cm" and type "volume",
            // while "volume" has no dot and returns null, and any part after the second is
            // ignored.
            final String[] names = schemeDotTypeName.split("\\.");
            if (names != null && names.length > 1) {
                query.setParameter("schemeName", names[0]);
                query.setParameter("type", names[1]);
                // At most one row is fetched, so an empty result list maps to null rather than to
                // an exception.
                query.setMaxResults(1);
                List<DictionaryEntry> results = HibernateUtils.getResultListAndCast(query);
                return results.isEmpty()? null: results.get(0);
            } else {
                return null;
            }
        }
    }

    @Override
    public List<DictionaryEntry> getAll() {
        // Unlike getAllNames, this named query excludes hidden entries.
        Query query = entityManager.createNamedQuery("QUERY_GET_ALL_ENTRIES_NON_HIDDEN",
                DictionaryEntry.class);
        return HibernateUtils.getResultListAndCast(query);
    }


    @Override
    public List<String> getAllNames() {
        // Note: one internal entry is excluded from the result list by its uuid.
        Query query = entityManager.createQuery(
                "SELECT " +
                        "CONCAT(sc.name, '.', de.type) " +
                        "FROM " +
                        "DictionaryEntry AS de, " +
                        "Scheme AS sc " +
                        "WHERE " +
                        "de.scheme = sc " +
                        "AND de.uuid <> 'aa02cf4a-c17d-40e1-bd22-8bc89a5c2697' " +
                        "ORDER BY " +
                        "sc.name, de.type ASC");
        // Each row is a single string such as "cm.volume", sorted by scheme name and then by type.
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public void validate(DictionaryEntry dictionaryEntry) {
        // An entry that is already stored keeps its scheme: the stored copy is compared with the
        // incoming one, and a different scheme is rejected before the field validator runs.
        DictionaryEntry dictionaryEntryFromDb = getById(dictionaryEntry.getId());
        if (dictionaryEntryFromDb != null && !dictionaryEntryFromDb.getScheme().equals(dictionaryEntry.getScheme())) {
            throw new ValidationException("Scheme change is not allowed for a dictionary entry.");
        } else {
            new DictionaryEntryValidator().validate(dictionaryEntry);
        }
    }

    @Override
    public int saveAs(DictionaryEntry sourceObject, String newName) {
        // The base saveAs returns the new id; the clone is reloaded by that id and its id is
        // returned.
        DictionaryEntry cloned = getById(super.saveAs(sourceObject, newName));
        return cloned.getId();
    }

    @Override
    public Collection<DictionaryEntry> getDictionaryEntryWithFilter() {
        Query query = entityManager.createNamedQuery("QUERY_GET_ENTRY_WITH_FILTER");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public Collection<DictionaryEntry> getByScheme(Scheme scheme) {
        Query query = entityManager.createNamedQuery("QUERY_GET_ENTRIES_BY_SCHEME");
        // The scheme is bound as an entity parameter, not as its id.
        query.setParameter("scheme", scheme);
        return HibernateUtils.getResultListAndCast(query);
    }

    /* (non-Javadoc)
     * @see com.soltevo.wfa.finders.crud.DictionaryDao#getAllOrderedByScheme()
     *
     * Returns the dictionary entries after ordering them by scheme and type in the ascending order
     */
    @Override
    public List<DictionaryEntry> getAllOrderedByScheme() {
        Query query = entityManager.createNamedQuery("QUERY_GET_ALL_ENTRIES_ORDER_BY_SCHEME");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public Set<String> getCacheableEntryTypesByScheme(Scheme scheme) {
        Query query = entityManager.createNativeQuery(DICTIONARY_ENTRY_TYPES_CACHEABLE_IN_SCHEME);
        // The native parameter is the scheme's numeric id, and wrapping the rows in a HashSet
        // gives set semantics to the distinct type names.
        query.setParameter("scheme_id", scheme.getId());
        return new HashSet<>(HibernateUtils.getResultListAndCast(query));
    }

    @Override
    public List<DictionaryEntry> getReferencingDictionaryEntries(DictionaryEntry dictionaryEntry) {
        // Passing DictionaryEntry.class makes the provider map the selected de.* columns onto
        // entities instead of returning raw rows.
        Query query = entityManager.createNativeQuery(GET_REFERENCING_DICTIONARY_ENTRIES, DictionaryEntry.class);
        query.setParameter("id", dictionaryEntry.getId());
        return HibernateUtils.getResultListAndCast(query);
    }
    @Override
    public List<String> getAcquisitionEnabledReferencingDictionaryEntry(int dictionaryEntryId) {
        // Takes a raw id rather than an entity and returns type names only.
        Query query = entityManager.createNativeQuery(GET_ACQUISITION_ENABLED_REFERENCING_DICTIONARY_ENTRIES);
        query.setParameter("id", dictionaryEntryId);
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public List<DictionaryEntry> getDictionaryEntriesInOrder(Scheme scheme) {
        // The sorter builds its graph in its constructor, from natural-key or non-nullable
        // references that stay inside this scheme. The returned order puts each referenced entry
        // before the entries that refer to it, and a WfaException is thrown when the references
        // form a loop.
        DictionaryEntryTopologicalSorter sorter = new DictionaryEntryTopologicalSorter((ArrayList<DictionaryEntry>)getByScheme(scheme));
        return sorter.getSortedDictionaryEntries();
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    /** (non-Javadoc)
     * Deletes the dictionary entry properties whose dictionary_entry_id has been set to null automatically when the
     * dictionary entry was deleted
     */
    @Override
    public void deleteOrphanDictionaryEntryProperties() {

        // Flush any pending changes to the database.
        entityManager.flush();

        // Delete all orphaned dictionary entry properties (without clearing the first level cache as it could still
        // contain the dictionary entries marked for deletion)
        Query query = entityManager.createNativeQuery(DELETE_ORPHAN_DICTIONARY_ENTRY_PROPERTIES);
        query.executeUpdate();

        // Clear the session cache of the entity manager
        entityManager.clear();
    }

    /* (non-Javadoc)
     * @see com.soltevo.wfa.finders.crud.DictionaryDao#enableDictionaryEntryAcquisition(int)
     *
     * This method enables the selected dictionary entry for data acquisition. It removes the dictionary entry reference from the
     * wfa.disabled_dictionary_entry table
     */
    @Override
    public void enableDictionaryEntryAcquisition(int dictionaryEntryId){
        // Enabling is only valid for an entry that currently has a disabled marker; otherwise a
        // WfaException is thrown.
        DisabledDictionaryEntry disabledDictionaryEntry = getDisabledDictionaryEntry(dictionaryEntryId);

        if(disabledDictionaryEntry == null)
            throw new WfaException("Dictionary Entry "+dictionaryEntryId+" is not disabled");

        // Deleting the marker row is all that enabling does; cache tables emptied earlier stay
        // empty.
        entityManager.remove(disabledDictionaryEntry);
        logger.info("Acquisition enabled for Dictionary Object '" +getById(dictionaryEntryId).getScheme().getName()+"."+getById(dictionaryEntryId).getName()+"'");
    }

    /* (non-Javadoc)
     * @see com.soltevo.wfa.finders.crud.DictionaryDao#getDisabledDictionaryEntry(int)
     *
     * Returns the disabled dictionary entry corresponding to the given dictionary entry id
     */
    @Override
    public DisabledDictionaryEntry getDisabledDictionaryEntry(int dictionaryEntryId){
        // Zero matches give null, exactly one gives that row, and more than one raises a
        // WfaException, so callers can treat null as "enabled".
        Query query = entityManager.createNamedQuery("QUERY_GET_DISABLED_DICTIONARY_ENTRY");
        query.setParameter("id", dictionaryEntryId);
        List results = query.getResultList();
        if (results.isEmpty()) {
            return null;
        }
        else if (results.size() > 1) {
            throw new WfaException("More than one result was returned for getDisabledDictionaryEntry with id "+dictionaryEntryId);
        }

        return (DisabledDictionaryEntry) results.get(0);
    }

    @Override
    public Set<String> getDisabledCacheTables() {

        final Query query = entityManager.createNativeQuery(GET_DISABLED_CACHE_TABLE_NAMES);
        // Collected into a set of scheme.type strings, for example "cm.volume".
        return new HashSet<>(HibernateUtils.getResultListAndCast(query));
    }

    @Override
    public Set<String> getDisabledDictionaryEntries() {
        final Query query = entityManager.createNativeQuery(GET_DISABLED_DICTIONARY_ENTRIES);
        // Uuids collected into a set, so duplicate marker rows count once.
        return new HashSet<>(HibernateUtils.getResultListAndCast(query));
    }


    /* (non-Javadoc)
     * @see com.soltevo.wfa.finders.crud.DictionaryDao#disableDictionaryEntryAcquisition(int)
     *
     * This method disables the selected dictionary entry for data acquisition. It inserts the dictionary entry reference to the
     * wfa.disabled_dictionary_entry table and clears the associated cache table data
     */
    @Override
    public void disableDictionaryEntryAcquisition(int dictionaryEntryId){
        // The checks run in order: the entry must exist, then it must not already be disabled, and
        // only then is the marker persisted.
        DictionaryEntry dictionaryEntry = getById(dictionaryEntryId);
        if(dictionaryEntry == null)
            throw new WfaException("Dictionary Entry "+dictionaryEntryId+" does not exist");

        DisabledDictionaryEntry disabledDictionaryEntry = getDisabledDictionaryEntry(dictionaryEntryId);
        if(disabledDictionaryEntry != null)
            throw new WfaException("Dictionary Entry "+dictionaryEntryId+" was already disabled");

        disabledDictionaryEntry = new DisabledDictionaryEntry();
        // The marker stores only the entry's uuid, which is the column the native queries above
        // join on.
        disabledDictionaryEntry.setUuid(dictionaryEntry.getUuid());
        entityManager.persist(disabledDictionaryEntry);

        try(final SqlShell sqlShell = new SqlShell(dataSource, true)) {
            // Scheme and type are lowercased to name the cache table: scheme "CM" and type
            // "Volume" give the identifier `cm`.`volume` and the literals 'cm' and 'volume'.
            final String schemaName = dictionaryEntry.getScheme().getName().toLowerCase();
            final String typeName = dictionaryEntry.getType().toLowerCase();
            final String tableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(typeName);
            // The information_schema lookup lets an entry with no cache table be disabled without
            // a failing TRUNCATE.
            final List<String> resultList = sqlShell
                    .getResultList("SELECT table_name FROM information_schema.tables WHERE table_schema = "
                    + quoteLiteral(schemaName)
                    + " AND table_name = " + quoteLiteral(typeName) + ";");

            if (!resultList.isEmpty()) {
                // Foreign key checks are switched off around TRUNCATE so that rows referencing
                // this table do not block it, then switched back on.
                sqlShell.execute("SET FOREIGN_KEY_CHECKS=0;");
                sqlShell.execute("TRUNCATE " + tableName);
                sqlShell.execute("SET FOREIGN_KEY_CHECKS=1;");

                // Only logged when a cache table existed and was truncated.
                logger.info("Acquisition disabled for Dictionary Object '" + getById(dictionaryEntryId).getScheme().getName() + "."
                        + getById(dictionaryEntryId).getName() + "'");
            }
        }

    }

    private static String quoteLiteral(String value) {
        // Doubles single quotes and escapes backslashes, so O'Brien becomes 'O''Brien' inside the
        // string literal.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private static String quoteIdentifier(String name) {
        // Doubles embedded backticks, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    @Override
    protected String getNameField() {
        // An entry's name for the base DAO is its type column, not a separate name.
        return "type";
    }

    @Override
    public Set<Class> getCopyByRefClasses() {
        return CLONE_DICTIONARY_ENTRY_COPY_REFERENCE_CLASSES;
    }

    @Override
    protected String getNextNamePattern(String name, int i) {
        // Numbered copy names, e.g. "volume" with i = 3 gives "volume_copy_3".
        return name + "_copy_" + i;
    }

    @Override
    protected String getNextNamePattern(String name) {
        // First copy name, e.g. "volume_copy".
        return name + "_copy";
    }

    @Override
    protected String[] getNaturalKeyExpressions() {
        return NATURAL_KEYS;
    }

    @Override
    public SessionContext getSessionContext() {
        return ctx;
    }

    @Override
    protected String[] getReturnedAttributes() {
        // Attributes the base search returns per hit: id, type, the entity's simple class name,
        // scheme name and version.
        return new String[] {"id","type", DictionaryEntry.class.getSimpleName(), "scheme.name", "version"};
    }

    @Override
    public List<SearchResult> searchEntities(String criteria) {
        List<SearchResult> searchResults = super.searchEntities(criteria);
        // A null result from the base search becomes an empty list, so callers never receive null.
        if (searchResults == null)
        {
            return new ArrayList<SearchResult>();
        }

        // The probe describes the internal Workflow entry (scheme wfa_internal, version 1.0.0),
        // and remove drops the first result equal to it, so whether a hit is removed depends on
        // SearchResult's equality.
        SearchResult workflowDESearchResult = new SearchResult();
        workflowDESearchResult.setName("Workflow");
        workflowDESearchResult.setSchemeNames("wfa_internal");
        workflowDESearchResult.setType(DictionaryEntry.class.getSimpleName());
        workflowDESearchResult.setVersion("1.0.0");
        searchResults.remove(workflowDESearchResult);

        return searchResults;
    }
}
