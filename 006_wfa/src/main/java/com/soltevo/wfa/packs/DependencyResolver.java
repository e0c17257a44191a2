package com.soltevo.wfa.packs;

import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.seldania.util.MapOfSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Class that resolves a list of dependencies to packs and compares them with packs in the DB.
 *
 */
public class DependencyResolver {

    private PackDao packDao;
    private EntityManager entityManager;

    private List<EntityDependency> entityDependencies;

    private static final Logger logger = Logger.getLogger(DependencyResolver.class);

    private enum EntityDependencyResolutionType {
        DEPENDENCY_MET, // This is returned when version and certification match
        DEPENDENCY_PARTIALLY_MET, // This is returned when the entity is present with a higher version
                                  // or a different certification
        DEPENDENCY_NOT_MET, // This is returned when the entity present has a lower version than required
    }

    public DependencyResolver(PackDao packDao, EntityManager entityManager, DependencyWrapper dependencyWrapper) {

        this.packDao = packDao;
        this.entityManager = entityManager;

        // The list is held as given. A null or empty list makes resolveDependencies return an
        // empty result.
        this.entityDependencies = dependencyWrapper.getEntityDependencies();
    }

    public void setEntityDependencies(List<EntityDependency> entityDependencies) {
        this.entityDependencies = entityDependencies;
    }

    /**
     * Resolve the given entity dependencies to packs and compare with the packs installed in the destination
     * machine.
     * 
     * @return List of pack dependency information. Empty list if all dependencies are met exactly; a single
     *         met GENERIC_MISMATCH entry if all entities are present but some differ.
     */
    public List<DependencyMismatchInfo> resolveDependencies() {

        if (CollectionUtils.isEmpty(entityDependencies)) {
            return Collections.emptyList();
        }

        // This turns false when an entity is absent or older than required; only then are packs
        // examined.
        boolean allEntitiesPresent = true;
        boolean entityMismatchWarnings = false;

        Set<EntityDependency> missedEntityDependencies = new HashSet<EntityDependency>();

        // Fetch all the entities with an IN clause instead of having a SELECT for each entity.
        Map<String, BaseEntity> entityMapByUuid = retrieveEntityDependenciesFromDbIfPresent(entityManager,
                entityDependencies);

        for (EntityDependency entityDependency : entityDependencies) {

            logger.debug("Processing entity dependency " + entityDependency.toString());

            // The lookup is by uuid alone. Entities whose type was rejected never enter the map,
            // so they count as absent here.
            BaseEntity baseEntityFromDb = entityMapByUuid.get(entityDependency.getUuid());

            if (baseEntityFromDb != null) {

                EntityDependencyResolutionType resolutionType = isEntityDependencyMet(entityDependency, baseEntityFromDb);

                // Only an installed version lower than required blocks the import. Higher versions
                // and other certifications are just warnings.
                if (EntityDependencyResolutionType.DEPENDENCY_NOT_MET == resolutionType) {
                    allEntitiesPresent = false;
                    missedEntityDependencies.add(entityDependency);
                }
                else if (EntityDependencyResolutionType.DEPENDENCY_PARTIALLY_MET == resolutionType) {
                    entityMismatchWarnings = true;
                }
            }
            else {
                logger.error("Entity of type '" + entityDependency.getType() + "' with name '"
                        + entityDependency.getName()
                        + "' not present. Import cannot proceed.");
                allEntitiesPresent = false;
                missedEntityDependencies.add(entityDependency);
            }
        }

        // When all entities are present only the Dependency Met flag matters,
        // so no individual pack details are reported.
        if (allEntitiesPresent) {

            // Everything is present, so one summary entry replaces per-pack details.
            if (entityMismatchWarnings) {
                return Arrays.asList(new DependencyMismatchInfo(true,
                        DependencyMismatchType.GENERIC_MISMATCH, null, null));
            }
            return Collections.emptyList();
        }

        // Find min set of packs to resolve all deps
        Set<Dependency> packDependencies = findMinimumSetOfPacksWhichCanMeetDependencies(missedEntityDependencies);

        List<DependencyMismatchInfo> dependencyMismatchInfos = new ArrayList<DependencyMismatchInfo>();

        for (Dependency dependency : packDependencies) {

            Pack pack = packDao.getByUuid(dependency.getUuid());
            // The pack is looked up by uuid; a null result is reported as MISSING.
            DependencyMismatchInfo dependencyMismatchInfo = isPackDependencyMet(dependency, pack);

            if (dependencyMismatchInfo != null) {
                dependencyMismatchInfos.add(dependencyMismatchInfo);
            }

        }

        return dependencyMismatchInfos;
    }

    /**
     * The checks run in order and the first difference wins. Certification is compared only when
     * versions are equal.
     */
    private DependencyMismatchInfo isPackDependencyMet(Dependency packDependency, Pack pack) {

        if (pack == null) {
            logger.info("Pack '" + packDependency.getName() + "' was not found.");
            return new DependencyMismatchInfo(false, DependencyMismatchType.MISSING,
                    convertToPack(packDependency), null);
        }
        else if (!pack.getVersion().equals(packDependency.getVersion())) {
            logger.info("Pack '" + packDependency.getName()
                    + "' was found with a different version. Version '" + pack.getVersion() + "'");
            return new DependencyMismatchInfo(false, DependencyMismatchType.VERSION_MISMATCH,
                    convertToPack(packDependency), pack);
        }
        else if (pack.getCertification() != packDependency.getCertification()) {
            logger.info("Pack '"
                    + packDependency.getName()
                    + "' was found with a different certification. Certification found '"
                    + pack.getCertification().toString() + "'");
            return new DependencyMismatchInfo(false, DependencyMismatchType.CERTIFICATION_MISMATCH,
                    convertToPack(packDependency), pack);
        }
        else {
            logger.info("Pack "
                    + StringUtils.singleQuote(packDependency.getName())
                    + " was found with exact same details but with lower entity version / missing entity.");
            // The pack itself matches, so the shortfall must lie in its members.
            return new DependencyMismatchInfo(false, DependencyMismatchType.MEMBER_MISMATCH,
                    convertToPack(packDependency), pack);
        }

    }

    private EntityDependencyResolutionType isEntityDependencyMet(EntityDependency entityDependency,
            BaseEntity baseEntity) {

        Version entityDependencyVersion = new Version(entityDependency.getVersion());

        // Required greater than installed means the installed entity is too old.
        if (entityDependencyVersion.compareTo(baseEntity.getVersionObject()) > 0) {

            logger.error("Mismatch in the dependent entities version. Expected : '"
                    + entityDependency.getVersion() + "'. But found : '"
                    + baseEntity.getVersion() + "'");
            return EntityDependencyResolutionType.DEPENDENCY_NOT_MET;

        }
        else if (entityDependencyVersion.compareTo(baseEntity.getVersionObject()) < 0) {

            logger.warn("Mismatch in the dependent entities version. Expected : '"
                    + entityDependency.getVersion()
                    + "'. But found : '"
                    + baseEntity.getVersion() + "'");

            return EntityDependencyResolutionType.DEPENDENCY_PARTIALLY_MET;

        }
        else if (entityDependency.getCertification() != baseEntity.getCertification()) {

            logger.warn("Mismatch in the dependent entities certification. Expected : '"
                    + entityDependency.getCertification() + "'. But found : '"
                    + baseEntity.getCertification().toString() + "'");

            return EntityDependencyResolutionType.DEPENDENCY_PARTIALLY_MET;

        }

        return EntityDependencyResolutionType.DEPENDENCY_MET;
    }

    /*
     * We are using the pack only for holding dependency information. Can use something else, if needed.
     */
    private static Pack convertToPack(Dependency dependency) {
        Pack pack = new Pack(dependency.getName(), "");
        pack.setUuid(dependency.getUuid());
        pack.setCertification(dependency.getCertification());
        pack.setVersion(dependency.getVersion());

        return pack;
    }

    /**
     * 
     * This method calculates the minimum set of packs which can resolve all the dependencies.
     * 
     * Pack combinations are tried in order of increasing number of packs, and the first combination which
     * matches all the needed dependencies is returned.
     */
    private Set<Dependency> findMinimumSetOfPacksWhichCanMeetDependencies(Set<EntityDependency> missingEntityDependencies) {

        // If every missing entity comes from at most one pack, each listed pack is the only source
        // for some entity, so the union is already minimal and the search is skipped.
        boolean needsOptimization = false;

        // Holds the mapping of pack to entities
        HashMap<Dependency, Set<EntityDependency>> packsToEntitiesMap = new HashMap<Dependency, Set<EntityDependency>>();

        for (EntityDependency entityDependency : missingEntityDependencies) {

            if (entityDependency.getPackDependencies().size() > 1) {
                needsOptimization = true;
            }

            // Every missing entity must have a non-null pack list.
            for (Dependency pack : entityDependency.getPackDependencies()) {
                // Packs from different entities share a key only when Dependency's equals and
                // hashCode match them.
                Set<EntityDependency> entitiesInPack = packsToEntitiesMap.get(pack);
                if (entitiesInPack == null) {
                    // This set is added to later, so it must be mutable.
                    packsToEntitiesMap.put(pack, SetUtils.asSet(entityDependency));
                }
                else {
                    entitiesInPack.add(entityDependency);
                }
            }
        }

        if (!needsOptimization) {
            return packsToEntitiesMap.keySet();
        }

        List<Dependency> listOfPacks = new ArrayList<Dependency>(packsToEntitiesMap.keySet());

        // Each candidate holds the indices of its packs in listOfPacks, in increasing order.
        // Candidates are generated one at a time, from one pack up to all of them.

        int numberOfPacks = listOfPacks.size();

        for (int size = 1; size <= numberOfPacks; size++) {

            int[] indices = new int[size];
            for (int i = 0; i < size; i++) {
                indices[i] = i;
            }

            while (true) {

                // Index j in indices means listOfPacks.get(j) is part of this candidate solution.

                Set<Dependency> possibleSolution = new LinkedHashSet<Dependency>();

                for (int index : indices) {
                    possibleSolution.add(listOfPacks.get(index));
                }

                Set<EntityDependency> packEntities = new LinkedHashSet<EntityDependency>();

                for (Dependency pack : possibleSolution) {
                    packEntities.addAll(packsToEntitiesMap.get(pack));
                }

                // The map holds only missing entities, so equality means every missing entity is
                // covered. Set.equals works across HashSet and LinkedHashSet.
                if (packEntities.equals(missingEntityDependencies)) {
                    return possibleSolution;
                }

                // Move to the next candidate of the same size: raise the lowest index that can
                // rise and reset the ones below it.
                int i = 0;
                while (i < size && indices[i] + 1 == (i + 1 < size ? indices[i + 1] : numberOfPacks)) {
                    i++;
                }
                if (i == size) {
                    break;
                }
                indices[i]++;
                for (int j = 0; j < i; j++) {
                    indices[j] = j;
                }
            }

        }

        // Fallback when no combination covers all the missing dependencies
        return packsToEntitiesMap.keySet();

    }

    /**
     * Both ends are inclusive; start greater than end gives an empty list.
     */
    List<Long> getLongIntegersInClosedRange(long start, long end) {
        List<Long> integerList = new ArrayList<Long>();
        for (long index = start; index <= end; index++) {
            integerList.add(index);
        }
        return integerList;
    }

    Map<String, BaseEntity> retrieveEntityDependenciesFromDbIfPresent(EntityManager entityManager,
            List<EntityDependency> entityDependencies) {

        // One query per entity type, fetching all its entities by uuid

        MapOfSets<String, EntityDependency> dependenciesByClass = new MapOfSets<String, EntityDependency>();

        Map<String, BaseEntity> entityMapByUuid = new HashMap<String, BaseEntity>();

        for (EntityDependency entityDependency : entityDependencies) {
            dependenciesByClass.add(entityDependency.getType(), entityDependency);

        }

        for (String className : dependenciesByClass.keySet()) {

            // Type names are put straight into the query text, so only Java identifier names are
            // used. For example, "a.b" and "" are rejected. Entities of a rejected type stay out
            // of the map and count as absent.
            if (!isEntityName(className)) {
                logger.error("Entity dependency has an invalid entity type. Its entities are treated as not present.");
                continue;
            }

            List<String> uuids = new ArrayList<String>();
            for (EntityDependency entityDependency : dependenciesByClass.get(className)) {
                uuids.add(entityDependency.getUuid());
            }

            // There is one query per type. The type must be a mapped entity with a uuid property.
            Query fetchEntitiesQuery = entityManager
                    .createQuery("FROM " + className + " AS bes WHERE bes.uuid IN (:uuids)");
            fetchEntitiesQuery.setParameter("uuids", uuids);

            List<BaseEntity> baseEntitiesFromDb = HibernateUtils.getResultListAndCast(fetchEntitiesQuery);

            for (BaseEntity baseEntity : baseEntitiesFromDb) {
                // The map is keyed by uuid alone, so a uuid found under two types keeps whichever
                // was fetched last.
                entityMapByUuid.put(baseEntity.getUuid(), baseEntity);
            }
        }

        return entityMapByUuid;
    }

    private static boolean isEntityName(String name) {
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

}
