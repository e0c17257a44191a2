/*
 * Builds the dependency description exported with a set of entities. Each entity becomes one
 * EntityDependency holding its simple class name, name, uuid, certification and version, plus a
 * Dependency for every pack the PackDao reports as containing it. generateAllDependencies drives
 * the loop and calls createEntityDependency for each entity, which in turn calls
 * createPackDependency for each pack. The resulting list is wrapped in a DependencyWrapper.
 */
package com.soltevo.wfa.packs;

import com.soltevo.wfa.common.entity.BaseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Generates a list of dependencies for the provided exported entities
 *
 */
public class DependencyGenerator {

    private PackDao packDao;
    /**
     * The result list follows this set's iteration order.
     */
    private Set<BaseEntity> dependentEntities;

    public DependencyGenerator(PackDao dao, Set<BaseEntity> dependentEntities) {
        this.packDao = dao;
        this.dependentEntities = dependentEntities;
    }

    /**
     * Returns dependencies for all exported entities.
     */
    public DependencyWrapper generateAllDependencies() {

        List<EntityDependency> entityDependencies = new ArrayList<EntityDependency>();

        for (BaseEntity entity : dependentEntities) {
            // One DAO lookup per entity, so the number of queries grows with the number of
            // entities.
            entityDependencies.add(createEntityDependency(entity, packDao.getPacksContainingEntity(entity)));
        }

        DependencyWrapper dependencyWrapper = new DependencyWrapper();
        dependencyWrapper.setEntityDependencies(entityDependencies);
        return dependencyWrapper;

    }

    private Dependency createPackDependency(Pack pack) {
        Dependency dependency = new Dependency();
        dependency.setName(pack.getName());
        dependency.setUuid(pack.getUuid());
        dependency.setCertification(pack.getCertification());
        dependency.setVersion(pack.getVersion());

        return dependency;
    }

    private EntityDependency createEntityDependency(BaseEntity baseEntity, List<Pack> containingPacksList) {

        EntityDependency entityDependency = new EntityDependency();
        // DependencyResolver groups entries by this value and puts it after FROM in its query, so
        // it is read back as an entity name.
        entityDependency.setType(baseEntity.getClass().getSimpleName());
        entityDependency.setName(baseEntity.getName());
        entityDependency.setUuid(baseEntity.getUuid());
        entityDependency.setCertification(baseEntity.getCertification());
        entityDependency.setVersion(baseEntity.getVersion());

        List<Dependency> packDependencies = new ArrayList<Dependency>();

        // Each containing pack becomes a separate Dependency; an entity found in several packs
        // later makes the resolver search for the smallest covering pack set.
        for (Pack pack : containingPacksList) {
            packDependencies.add(createPackDependency(pack));
        }

        entityDependency.setPackDependencies(packDependencies);

        return entityDependency;
    }

}
