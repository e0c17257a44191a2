package com.soltevo.wfa.store;

import com.soltevo.wfa.common.entity.SearchResult;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local EJB view of store persistence: packs with their entities, a search over both, and the
 * store settings kept in the global configuration. Packs are matched by uuid and version, entities
 * by uuid alone.
 */
@Local
public interface StoreDao {

  /**
   * Saves a store pack. If a pack with the same uuid/version already exists in the target environment, it is
   * merged into the existing one; otherwise it is persisted as new.
   *
   * @param pack to saved in the target environment
   */
  void save(StorePack pack);

  /**
   * Saves a store entity. If an entity with the same uuid already exists in the target environment, it is merged;
   * otherwise it is persisted as new.
   *
   * @param entity to saved in the target environment
   */
  void save(Entity entity);

  /**
   * Gets the latest version of all stored packs
   *
   * @return Set of Store packs
   */
  Set<StorePack> getAllLatestPacks();

  /**
   * Gets all versions of all stored packs
   *
   * @return Set of Store packs
   */
  Set<StorePack> getAllPacks();

  /**
   * Gets every stored entity across all packs and versions. The result is a list rather than a
   * Set, so no equals-based folding takes place, unlike the pack getters.
   */
  List<Entity> getAllEntities();

  /**
   * Gets all versions of all stored packs with a given uuid
   *
   * @param uuid of the desired pack
   * @return List of store packs.
   */
  List<StorePack> getPacksByUuid(String uuid);

  /**
   * Gets a store pack from a given id.
   *
   * @param id from the desired store pack
   * @return a store pack object.
   * @throws NoObjectFoundException if the package do not exist in the target environment
   */
  StorePack getPackById(int id);

  /**
   * Retrieves a pack with a given uuid and version
   *
   * @param uuid    of the pack
   * @param version of the specific pack
   * @return requested pack (if exists) or null.
   */
  StorePack getPackByUuidAndVersion(String uuid, String version);

  /**
   * Retrieves an entity with a given uuid
   *
   * @param uuid of the entity
   * @return requested entity (if exists) or null.
   */
  Entity getEntityByUuid(String uuid);

  /**
   * Removes all the given packs.
   *
   * @param packsToBeRemoved a list of packs
   */
  void removePacks(Set<StorePack> packsToBeRemoved);

  /**
   * Search packs and entities
   *
   * @param criteria for searching
   * @return list of results
   */
  List<SearchResult> searchEntities(String criteria);

  /**
   * Gets all store configurations from the target environment
   *
   * @return StoreConfigurationDto objects with all required configurations
   */
  StoreConfigurationDto getStoreConfiguration();

  /**
   * Updates the store configurations in the target environment.
   *
   * @param storeConfigurationDto object with the configurations to be saved.
   */
  void saveStoreConfiguration(StoreConfigurationDto storeConfigurationDto);

  /**
   * @return true if the feature store is enabled
   */
  boolean isStoreEnabled();
}
