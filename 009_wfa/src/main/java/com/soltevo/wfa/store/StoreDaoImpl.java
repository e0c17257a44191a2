/*
 * Stores store packs and their entities through a JPA entity manager, and keeps the store settings
 * as separate key/value pairs in the global configuration DAO. Each save looks up an existing row
 * first and then chooses merge or persist. Reads use named JPQL queries, native SQL or find. A
 * search runs only when the store is enabled. It queries packs and entities separately through
 * SearchUtils and turns each tuple into a StoreSearchResult, and each entity row costs one more
 * native query to find its pack.
 */
package com.soltevo.wfa.store;

import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.store.search.StoreSearchResult;
import com.soltevo.wfa.util.SearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.transform.ResultTransformer;

@Stateless
public class StoreDaoImpl implements StoreDao {

  /**
   * Each StoreConfigurationDto field has its own key in the global configuration, and
   * getStoreConfiguration and saveStoreConfiguration must use the same key for each field.
   */
  private static final String STORE_URL = "store.url";
  private static final String STORE_ENABLED = "store.enabled";
  private static final String STORE_REFRESH_FREQUENCY_HOURS = "store.refresh.frequency.hours";
  private static final String STORE_LAST_UPDATE_TIMESTAMP = "store.last.update.timestamp";
  private static final String STORE_LAST_UPDATE_ERROR = "store.last.update.error";
  private static final String STORE_ALERT_MESSAGE = "store.alert.message";

  /**
   * Self anti-join: a row is kept only when no other row with the same uuid has a greater version.
   * For example, rows (u1,1.0), (u1,2.0) and (u2,1.0) yield (u1,2.0) and (u2,1.0). The
   * greater-than test uses the database's own ordering of the version column, not
   * StorePack.compareTo.
   */
  private static final String QUERY_LATEST_PACKS = "SELECT\n" +
      "  p1.*\n" +
      "FROM wfa.store_pack p1\n" +
      "  LEFT JOIN wfa.store_pack p2\n" +
      "    ON (p1.uuid = p2.uuid\n" +
      "        AND p1.version < p2.version)\n" +
      "WHERE p2.id IS NULL ";
  /**
   * Joins an entity row to the pack whose id equals the entity's store_pack_id, giving the owning
   * pack of one entity.
   */
  private static final String QUERY_PACK_BY_ENTITY_ID = "SELECT\n" +
      "  p.*\n" +
      "FROM wfa.store_pack p,\n" +
      "  wfa.store_entity e\n" +
      "WHERE p.id = e.store_pack_id\n" +
      "    AND e.id = :entityId";

  @EJB
  private GlobalConfigDao globalConfigDao;
  @PersistenceContext(unitName = "wfa-workflow")
  private EntityManager entityManager;


  @Override
  public void save(StorePack storePack) {
    // A pack is matched on both uuid and version. Copying the stored id onto the incoming pack
    // makes merge update that row instead of inserting a second one.
    StorePack storePackFromDb = getPackByUuidAndVersion(storePack.getUuid(), storePack.getVersion());
    if (storePackFromDb != null && storePackFromDb.getUuid().equals(storePack.getUuid())) {
      storePack.setId(storePackFromDb.getId());
      entityManager.merge(storePack);
    } else {
      entityManager.persist(storePack);
    }
  }

  @Override
  public void save(Entity entity) {
    // Only the uuid decides between merge and persist. The stored row's id is not copied here, so
    // merge works with whatever id the given entity already carries.
    Entity entityFromDb = getEntityByUuid(entity.getUuid());
    if (entityFromDb != null) {
      entityManager.merge(entity);
    } else {
      entityManager.persist(entity);
    }
  }

  @Override
  public Set<StorePack> getAllLatestPacks() {
    // The native query is mapped to StorePack. The HashSet collapses packs by StorePack.equals and
    // hashCode, which ignore id.
    Query query = entityManager.createNativeQuery(QUERY_LATEST_PACKS, StorePack.class);
    return new HashSet<>(HibernateUtils.getResultListAndCast(query));
  }

  @Override
  public Set<StorePack> getAllPacks() {
    // The JPQL is built from the class's simple name and returns every version of every pack.
    Query query = entityManager.createQuery("FROM " + StorePack.class.getSimpleName() + " AS p");
    return new HashSet<>(HibernateUtils.getResultListAndCast(query));
  }

  @Override
  public List<Entity> getAllEntities() {
    Query query = entityManager.createNamedQuery("ALL_ENTITY");
    return HibernateUtils.getResultListAndCast(query);
  }

  @Override
  public List<StorePack> getPacksByUuid(String uuid) {
    Query query = entityManager.createNamedQuery("PACK_BY_UUID");
    query.setParameter("uuid", uuid);

    List<StorePack> results = HibernateUtils.getResultListAndCast(query);
    // Sorts the newest version first, using the reverse of StorePack.compareTo, which compares
    // Version objects.
    Collections.sort(results, Collections.reverseOrder());
    return results.isEmpty() ? new ArrayList<StorePack>() : results;
  }

  @Override
  public StorePack getPackByUuidAndVersion(String uuid, String version) {
    Query query = entityManager.createNamedQuery("PACK_BY_UUID_AND_VERSION");
    query.setParameter("uuid", uuid);
    query.setParameter("version", version);
    // Takes at most one row and returns null when none match, so callers must null-check.
    query.setMaxResults(1);

    List<StorePack> results = HibernateUtils.getResultListAndCast(query);
    return results.isEmpty() ? null : results.get(0);
  }

  @Override
  public StorePack getPackById(int id) {
    // find returns null for an unknown id, and that case is turned into NoObjectFoundException.
    StorePack storePack = entityManager.find(StorePack.class, id);
    if (storePack == null) {
      throw new NoObjectFoundException("No pack found for id: '" + id + "'");
    }
    // Reading the size makes sure the entity collection is loaded while the persistence context is
    // open, so callers can walk it after return.
    storePack.getEntities().size(); // To avoid lazy
    return storePack;
  }

  @Override
  public Entity getEntityByUuid(String uuid) {
    // The named query ENTITY_BY_NAME is bound to the uuid parameter. The method returns the first
    // match or null.
    Query query = entityManager.createNamedQuery("ENTITY_BY_NAME");
    query.setParameter("uuid", uuid);
    query.setMaxResults(1);
    List<Entity> results = HibernateUtils.getResultListAndCast(query);
    return results.isEmpty() ? null : results.get(0);
  }

  @Override
  public void removePacks(Set<StorePack> packsToBeRemoved) {
    // Packs are removed one at a time, and cascade ALL on the entity collection deletes their
    // entities too. JPA remove accepts only managed instances, so detached packs passed here are
    // rejected.
    for (StorePack storePack : packsToBeRemoved) {
      entityManager.remove(storePack);
    }
  }

  @Override
  public StoreConfigurationDto getStoreConfiguration() {
    StoreConfigurationDto storeConfigurationDto = new StoreConfigurationDto();
    storeConfigurationDto.setUrl(globalConfigDao.getValue(STORE_URL));
    storeConfigurationDto.setEnabled(globalConfigDao.getBooleanValue(STORE_ENABLED));
    storeConfigurationDto.setRefreshFrequencyHours(globalConfigDao.getIntValue(STORE_REFRESH_FREQUENCY_HOURS));
    storeConfigurationDto.setLastUpdateTimestamp(globalConfigDao.getLongValue(STORE_LAST_UPDATE_TIMESTAMP));
    storeConfigurationDto.setLastUpdateErrorMessage(globalConfigDao.getValue(STORE_LAST_UPDATE_ERROR));
    storeConfigurationDto.setAlertMessage(globalConfigDao.getValue(STORE_ALERT_MESSAGE));
    return storeConfigurationDto;
  }

  @Override
  public void saveStoreConfiguration(StoreConfigurationDto storeConfigurationDto) {
    globalConfigDao.setValue(STORE_URL, storeConfigurationDto.getUrl());
    globalConfigDao.setValue(STORE_ENABLED, storeConfigurationDto.isEnabled());
    globalConfigDao.setValue(STORE_REFRESH_FREQUENCY_HOURS, storeConfigurationDto.getRefreshFrequencyHours());
    globalConfigDao.setValue(STORE_LAST_UPDATE_TIMESTAMP, storeConfigurationDto.getLastUpdateTimestamp());
    globalConfigDao.setValue(STORE_ALERT_MESSAGE, storeConfigurationDto.getAlertMessage());

    // A null error message is written as an empty string rather than null.
    if (storeConfigurationDto.getLastUpdateErrorMessage() == null) {
      globalConfigDao.setValue(STORE_LAST_UPDATE_ERROR, "");
    } else {
      globalConfigDao.setValue(STORE_LAST_UPDATE_ERROR, storeConfigurationDto.getLastUpdateErrorMessage());
    }
  }

  @Override
  public boolean isStoreEnabled() {
    // Read from the global configuration on every call, with no caching here.
    return globalConfigDao.getBooleanValue(STORE_ENABLED);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<SearchResult> searchEntities(String criteria) {
    List<SearchResult> searchResults = new ArrayList<>();
    // When the store is disabled, the method returns an empty list without running either query.
    if (isStoreEnabled()) {
      List<SearchResult> packResults =
          SearchUtils.searchEntitiesFromType(criteria, StorePack.class, entityManager, getPackReturnedAttributes(),
              getPackResultTransformer(), null);
      List<SearchResult> entityResults =
          SearchUtils.searchEntitiesFromType(criteria, Entity.class, entityManager, getEntityReturnedAttributes(),
              getEntityResultTransformer(), null);

      // Pack hits come first in the result, followed by entity hits.
      if (!packResults.isEmpty()) {
        searchResults.addAll(packResults);
      }

      if (!entityResults.isEmpty()) {
        searchResults.addAll(entityResults);
      }
    }
    return searchResults;
  }

  /**
   * The positions here match the tuple indexes the pack transformer reads. The third slot holds
   * the class's simple name, and the transformer takes the type text from aliases[2], not from
   * tuple[2].
   */
  protected String[] getPackReturnedAttributes() {
    return new String[]{"id", "name",
        StorePack.class.getSimpleName(), "version"};
  }

  /**
   * The order must match getEntityResultTransformer: [0] id, [1] name, [2] type, [3] version. The
   * pack.id and pack.name slots are never read, because the pack details come from
   * getPackFromEntityId.
   */
  protected String[] getEntityReturnedAttributes() {
    return new String[]{"id", "name",
        "type", "version", "pack.id",
        "pack.name"};
  }

  protected ResultTransformer getEntityResultTransformer() {
    return new ResultTransformer() {

      @Override
      public Object transformTuple(Object[] tuple, String[] aliases) {
        // tuple[0] must be an Integer. One extra query per row finds the owning pack, and if none
        // is found, the pack id and name in the result are null.
        StorePack storePack = getPackFromEntityId((Integer) tuple[0]);

        // tuple[3] is cast to String, so a version of another type throws ClassCastException.
        return new StoreSearchResult(String.valueOf(tuple[0]), String.valueOf(tuple[1]),
            String.valueOf(tuple[2]), (String) tuple[3], storePack == null ? null : String.valueOf(storePack.getId()),
            storePack == null ? null : storePack.getName()
        );
      }

      @Override
      public List transformList(List collection) {
        // Returns the list unchanged, since each tuple was already transformed.
        return collection;
      }
    };
  }

  private ResultTransformer getPackResultTransformer() {
    return new ResultTransformer() {

      @Override
      public Object transformTuple(Object[] tuple, String[] aliases) {
        // No pack reference is set for pack hits, so the last two arguments are null.
        return new StoreSearchResult(String.valueOf(tuple[0]), String.valueOf(tuple[1]),
            aliases[2], (String) tuple[3], null, null
        );
      }

      @Override
      public List transformList(List collection) {
        // Nothing to do here
        return collection;
      }
    };
  }

  /**
   * Takes at most one row through native SQL and returns null when the entity has no matching pack
   * row.
   */
  private StorePack getPackFromEntityId(int entityId) {
    Query query = entityManager.createNativeQuery(QUERY_PACK_BY_ENTITY_ID, StorePack.class);
    query.setParameter("entityId", entityId);
    query.setMaxResults(1);

    List<StorePack> results = HibernateUtils.getResultListAndCast(query);
    return results.isEmpty() ? null : results.get(0);
  }
}
