/*
 * Generic remote contract shared by the entity facades, typed by a BaseEntity subtype. It covers
 * an entity's life cycle: lookup by id or uuid, locking, saving and cloning under a new name,
 * export into a named pack, and removal. Dependency queries report parents and referencing
 * entities. Pre-check methods accompany saving and removal, and removal also has a variant with a
 * force flag.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.ui.domain.ImmediateParentInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;
import org.w3c.dom.Document;

@Local
@RemoteDestination
public interface ServerBaseEntityFacade<T extends BaseEntity> {

    void lockEntity(int entityId);

    void unlockEntity(int entityId);

    T getById(int id);

    T getByUuid(String uuid);

    String exportEntities(List<Integer> ids, String packName);

    int saveEntity(T entity);

    T cloneEntity(int id);

    int saveEntityAs(T entity, String cloneName);

    void removeEntities(int[] ids);

    Document getAllEntitiesXML();

    List<T> getAllEntities();

    Set<BaseEntity> getImmediateParents(T entity);

    HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(T entity);

    List<BaseEntity> getReferencingEntities(T entity);

    List<ImmediateParentInfo> saveEntityPreCheckVersion(T entity);

    void removeEntitiesPreCheck(int[] ids);

    void removeEntities(int[] ids, boolean force);

    void flushChanges();
}
