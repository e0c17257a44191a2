/*
 * Stores packs through JPA and resolves which entities belong to each pack. Membership is kept as
 * (entity type, entity id) rows in the pack_entities table. Member lookups read those rows with a
 * SqlShell over the data source, group the ids by type name in a MapOfSets, then run one JPQL
 * query per type to load the entities. Members are written by rebuilding the pack's entityInfoList
 * in setEntities, and save fills an empty list from the stored pack before saving.
 */
package com.soltevo.wfa.packs;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.util.SqlShell;
import com.seldania.util.MapOfSets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.metamodel.EntityType;
import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * The JPA implementation of PackDao.<br/>
 */
@Stateless
public class PackDaoImpl extends BaseEntityDaoImpl<Pack> implements PackDao {
    @PersistenceContext(unitName = "wfa-dar")
    private EntityManager entityManager;

    @EJB
    private GlobalConfigDao globalConfigDao;

    @Resource
    private SessionContext ctx;

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @Override
    protected EntityManager getEntityManager() {
        return entityManager;
    }
    
    public SessionContext getSessionContext() {
		return ctx;
	}

    /**
     * Replaces the pack's member list: it creates a TreeSet if none exists, clears it, then adds
     * one EntityInfo per entity with its id and simple class name. An empty set leaves the pack
     * with an empty list.
     */
    private void setEntities(Pack pack, Set<BaseEntity> entitySet) {
        if (pack.getEntityInfoList() == null) {
            pack.setEntityInfoList(new TreeSet<>());
        }
        pack.getEntityInfoList().clear();
        for (BaseEntity entity : entitySet) {
            if (pack.getEntityInfoList() == null) {
                pack.setEntityInfoList(new TreeSet<>());
            }
            pack.getEntityInfoList()
                    .add(new EntityInfo(entity.getId(), entity.getClass().getSimpleName()));
        }
    }

    @Override
    public int save(Pack pack) {
        // an existing pack saved without members keeps the members stored in the DB
        if (pack.getId() != 0) {
            Pack packFromDb = getById(pack.getId());
            // CollectionUtils.isEmpty treats null as empty, so a null list and an empty list both
            // take the stored members.
            if (CollectionUtils.isEmpty(pack.getEntityInfoList())) {
                pack.setEntityInfoList(packFromDb.getEntityInfoList());
            }
        }
        return saveWithoutVersionValidation(pack);
    }

    @Override
    public List<Pack> getByCertification(Certification certification) {
        Query query = entityManager
                .createQuery("FROM Pack pack WHERE pack.certification = :certification");
        query.setParameter("certification", certification);
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public List<Pack> getPacksContainingEntity(BaseEntity entity) {
        // Returns full pack rows whose pack_entities row matches the entity's simple class name
        // and id. The WHERE conditions on pe make the LEFT JOIN behave like an inner join, so
        // packs without members never match.
        Query query = getEntityManager()
                .createNativeQuery("SELECT p.* FROM wfa.pack p LEFT JOIN wfa.pack_entities pe ON "
                                + "pe.pack_id = p.id WHERE pe.entity_type = '"
                                + entity.getClass().getSimpleName() + "' AND pe.entity_id = "
                                + entity.getId()
                        , Pack.class);
        return HibernateUtils.getResultListAndCast(query);
    }

    /**
     * @return pack members content, according to the entityInfoList.
     */
    @Override
    public Set<BaseEntity> getPackMembers(Pack pack) {
        // Members are read from the pack_entities rows for this pack id, not from the in-memory
        // entityInfoList, so changes made with setPackMembers and not yet saved do not show here.
        MapOfSets<String, BaseEntity> baseEntityMapOfSets = getPackMembersByClass(pack);
        return baseEntityMapOfSets.getValuesSet();
    }


    @Override
    public Set<BaseEntity> getPackMembersForDisplay(Pack pack) {
        // Keeps every member except private finders and private filters. A CacheQuery also has its
        // name generated as a side effect before it is kept.
        List<BaseEntity> packMembersForDisplay =
                (List<BaseEntity>) CollectionUtils.select(getPackMembers(pack), new Predicate() {
                    public boolean evaluate(Object o) {
                        if (o instanceof Finder && ((Finder) o).isPrivateFinder()) {
                            return false;
                        }
                        if (o instanceof Filter && ((Filter) o).isPrivateFilter()) {
                            return false;
                        }
                        if (o instanceof CacheQuery) {
                            CacheQuery cacheQuery = (CacheQuery) o;
                            cacheQuery.generateName();
                            return true;
                        }
                        return true;
                    }
                });
        return new HashSet<>(packMembersForDisplay);
    }

    @Override
    public int getPackMemberCount(Pack pack) {
        // Counts the in-memory list, unlike getPackMembers, which reads the database; a null list
        // throws NullPointerException.
        return pack.getEntityInfoList().size();
    }

    /**
     * Set new members inside a pack.
     */
    @Override
    public void setPackMembers(Pack pack, Set<BaseEntity> packMembers) {
        // Only changes the pack object; nothing is stored until the pack is saved.
        setEntities(pack, packMembers);
    }

    @Override
    public MapOfSets<String, Integer> getAllPackEntityIdsByClass(SqlShell sqlShell) {
        // Reads every membership row of every pack. The caller owns the shell, and it is not
        // closed here.
        String allPackMembersQuery = "SELECT entity_id, entity_type FROM wfa.pack_entities";
        return getPackMembersByClass(sqlShell, allPackMembersQuery);
    }

    @Override
    public MapOfSets<String, BaseEntity> getPackMembersByClass(Pack pack) {
        String packMembersQuery =
                "SELECT entity_type,entity_id FROM wfa.pack_entities WHERE pack_id = " + pack.getId()
                        + " ORDER BY entity_type,entity_id";
        MapOfSets<String, Integer> entityIdsByClass;
        // Try-with-resources closes the shell before the entities are loaded at the return, which
        // goes through the EntityManager instead. Any failure is rethrown as a WfaException whose
        // message carries the pack id and the original message.
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            entityIdsByClass = getPackMembersByClass(sqlShell, packMembersQuery);
        } catch (Exception ex) {
            throw new WfaException(
                    "Failed to fetch pack members for pack " + pack.getId() + ". Reason : " + ex
                            .getMessage());
        }
        return getEntitiesByClass(entityIdsByClass);
    }

    /**
     * Each row adds its id under its type name. For example, rows (Finder,3), (Finder,5) and
     * (Filter,2) give {Finder:{3,5}, Filter:{2}}. Integer.valueOf throws NumberFormatException on
     * a non-numeric id.
     */
    private MapOfSets<String, Integer> getPackMembersByClass(SqlShell sqlShell, String sqlQuery) {

        MapOfSets<String, Integer> entityIdsByClass = new MapOfSets<>();

        List<Map<String, String>> entityInfoResults = sqlShell.getResultAsMap(sqlQuery);

        for (Map<String, String> row : entityInfoResults) {
            entityIdsByClass.add(row.get("entity_type"), Integer.valueOf(row.get("entity_id")));
        }
        return entityIdsByClass;
    }

    @Override
    public MapOfSets<String, BaseEntity> getSpecifiedPackMembersByClass(List<EntityInfo> entitiesList){
    	// Only groups the given EntityInfo entries by type; the database is read in
    	// getEntitiesByClass.
    	MapOfSets<String, Integer> entitiesToFetch = new MapOfSets<>();
        for (EntityInfo entityInfo : entitiesList) {
            entitiesToFetch.add(entityInfo.getEntityType(), entityInfo.getEntityId());
        }
        return getEntitiesByClass(entitiesToFetch);
    }
    
    
    private MapOfSets<String, BaseEntity> getEntitiesByClass(MapOfSets<String, Integer> entityIdByClass) {
        MapOfSets<String, BaseEntity> entitiesByClass = new MapOfSets<>();
        for (String className : entityIdByClass.keySet()) {
            // The type name is checked against the JPA metamodel's entity names before it goes
            // into the JPQL text. An unknown name throws IllegalArgumentException and ends the
            // whole lookup, even if earlier types were already loaded.
            if (!isEntityName(className)) {
                throw new IllegalArgumentException("Unknown entity type: " + className);
            }
            // The ids are joined with commas. For example, {3,5} under Finder gives "FROM Finder
            // AS bes WHERE bes.id IN (3,5 )". Ids with no matching row simply yield nothing.
            String idList = String.join(",", CollectionUtils.collect(entityIdByClass.get(className), new Transformer() {
                 @Override
                 public Object transform(Object entityId) {
                     return entityId.toString();
                 }
            }));
            Query fetchEntitiesQuery = getEntityManager()
                    .createQuery("FROM " + className + " AS bes WHERE" + " bes.id IN (" + idList + " )");
            List<BaseEntity> baseEntities = HibernateUtils.getResultListAndCast(fetchEntitiesQuery);
            
            // A type whose ids all match no row gets no key in the result.
            if (!baseEntities.isEmpty()) {
                for (BaseEntity baseEntity : baseEntities) {
                    entitiesByClass.add(className, baseEntity);
                }
            }
        }
        return entitiesByClass;
    }

    private boolean isEntityName(String name) {
        // Scans the metamodel's entities on every call, and names must match exactly, case
        // included.
        for (EntityType<?> entityType : getEntityManager().getMetamodel().getEntities()) {
            if (entityType.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
