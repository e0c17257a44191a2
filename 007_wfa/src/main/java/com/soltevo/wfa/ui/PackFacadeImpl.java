/*
 * Server-side facade for packs, which are groups of entities exported together as a DAR, either
 * for download or into a server folder, and imported back from a folder. Membership is held on the
 * pack as a list of EntityInfo entries, each an id plus a simple class name. Adding an entity also
 * adds those of its dependents that are not yet in any pack, and removal is refused while another
 * member references the entity. Certification gates most operations: only uncertified packs may be
 * modified or downloaded, and only NONE or USER_LOCKED entities may join or leave a pack. Deleting
 * packs first deletes their members one type at a time through each type's own facade, ending with
 * categories, and then the base class removes the packs.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.command.ReservationProcedureHandler;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.VersionUpdateType;
import com.soltevo.wfa.dar.DAR;
import com.soltevo.wfa.dar.DarUtil;
import com.soltevo.wfa.dar.impl.EntityImporterImpl;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.packs.DependencyMismatchInfo;
import com.soltevo.wfa.packs.EntityInfo;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.packs.PackMemberInfo;
import com.soltevo.wfa.ui.convert.PackConverter;
import com.soltevo.wfa.ui.domain.ImmediateParentInfo;
import com.soltevo.wfa.ui.domain.dar.DarEntityInfo;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;
import com.seldania.util.MapOfSets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@Stateless

public class PackFacadeImpl extends BaseEntityFacadeImpl<Pack>
        implements PackFacade {

    @EJB
    protected PackDao packDao;

    @EJB
    protected TabularWorkflowDao tabularWorkflowDao;

    @EJB
    protected DARFacade darFacade;

    @EJB
    protected CategoryDao categoryDao;

    /**
     * DAR engine used directly for server-folder export and for computing dependencies; download,
     * import, verification and the per-type facades all go through darFacade instead.
     */
    @EJB
    private DAR dar;

    @EJB
    protected ReservationProcedureHandler reservationProcedureHandler;

    private static final Logger logger = Logger.getLogger(PackFacadeImpl.class);

    /**
     * Prefix for both the logged error and the rethrown exception when removeEntities fails on a
     * member; the cause message is appended with no separator.
     */
    public static final String PACK_MEMBER_DELETION_PREFIX_MESSAGE = "Pack cannot be deleted because one of its members could not be deleted.";

    /**
     * A new printer is returned on each call, and it adds the pack description to the base entity
     * attributes.
     */
    protected XmlPrinter<Pack> getXmlPrinter() {
        return new PackXmlPrinter();
    }

    private class PackXmlPrinter extends
            BaseEntityXmlPrinter<Pack> {

        protected void addAttributes(Element row, Pack entity) {
            super.addAttributes(row, entity);
            row.setAttribute("description", entity.getDescription());
            String packUrl = null;
            row.setAttribute("packUrl", packUrl);
        }
    }

    @Override
    protected BaseEntityDao<Pack> getDao() {
        // Raw cast, because PackDao is not declared as a BaseEntityDao<Pack> here.
        return (BaseEntityDao) packDao;
    }

    /**
     * Unlocks the pack specified from the database and all the entities
     * contained in the pack.
     *
     * @param entityId The id specifying the pack to be unlocked.
     */
    @Override
    public void unlockEntity(int entityId) {
        // The pack itself is unlocked first, so a failure on a member leaves the pack already
        // unlocked when the wrapped exception propagates.
        super.unlockEntity(entityId);

        Pack pack = packDao.getById(entityId);
        for (BaseEntity baseEntity : packDao.getPackMembers(pack)) {
            // Skip uncertified members as well as private finders and filters.
            if (baseEntity.getCertification() == Certification.NONE || ((baseEntity instanceof Finder) && ((Finder) baseEntity).isPrivateFinder()) || ((baseEntity instanceof Filter) && ((Filter) baseEntity).isPrivateFilter())) {
                continue;
            }

            try {
                // Members without a type-specific facade are skipped silently rather than treated
                // as errors.
                if (darFacade.getEntitySpecificFacade(baseEntity) != null) {
                    darFacade.getEntitySpecificFacade(baseEntity).unlockEntity(baseEntity.getId());
                }
            } catch (WfaException ex) {
                throw new WfaException("Failed to unlock the pack since an entity in the pack "
                        + StringUtils.singleQuote(baseEntity.getName()) + " of type " + StringUtils.singleQuote(baseEntity.getDisplayName()) + " could not be unlocked. Details : " + ex.getMessage());
            }
        }
    }

    /**
     * No impl.
     *
     * @param entityId The id of the entity to lock.
     */
    @Override
    public void lockEntity(int entityId) {
        // Do nothing
    }

    /**
     * Exports the packs specified to a dar file. In case multiple packs are to be exported, an
     * exception is thrown.
     * @param entityIds The ids of the entities to be exported to a dar.
     * @param fileName  The name of the dar file.
     * @return The dar created for download.
     */
    @Override
    public String exportEntities(List<Integer> entityIds, String fileName) {
        // Only a list with more than one id is rejected, so an empty list reaches
        // createDarForDownload with no packs.
        if (entityIds.size() > 1) {
            throw new WfaException("More than one pack can not be exported at a time.");
        }

        List<Pack> packEntities = new ArrayList<Pack>();
        for (Integer entityId : entityIds) {
            Pack packFromDb = packDao.getById(entityId);

            if (packFromDb == null) {
                throw new WfaException("No pack found for id: '" + entityId + "'.");
            }

            // Download export accepts only uncertified packs, which is stricter than
            // exportToServerFolder, where USER_LOCKED is also allowed.
            if (packFromDb.getCertification()!= Certification.NONE) {
                throw new WfaException("Pack '" + packFromDb.getName() + "' with certification: '"
                        + packFromDb.getCertification() + "' can not be exported.");
            }

            packEntities.add(packFromDb);
        }

        return darFacade.createDarForDownload(packEntities, fileName);
    }

    /**
     * Writes the DAR for one pack into a folder on the server machine; the path must be absolute,
     * so a relative path such as "packs" is rejected before anything is created on disk.
     */
    public void exportToServerFolder(int packId, String serverFolderPath) {
        File serverFolderFile = new File(serverFolderPath);
        if (!serverFolderFile.isAbsolute()) {
            throw new WfaException("Could not export the pack to the given folder. Cause: The given path is not valid on server.");
        }

        if (!serverFolderFile.exists()) {
            // The result of mkdirs is not checked, but if creation fails the canWrite check that
            // follows is false and the call throws the not-writable error.
            serverFolderFile.mkdirs();
        }

        if (!serverFolderFile.canWrite()) {
            throw new WfaException("Could not export the pack to the given folder. Cause: The given path is not writable on server.");
        }

        if (!serverFolderFile.isDirectory()) {
            throw new WfaException("Could not export the pack to the given folder. Cause: The given path is not valid on server.");
        }

        BaseEntity packFromDb = packDao.getById(packId);

        if (packFromDb == null) {
            throw new WfaException("No pack found for id: '" + packId + "'.");
        }

        // Folder export allows NONE and USER_LOCKED packs; any other certification is refused.
        if (packFromDb.getCertification() != Certification.NONE &&
                packFromDb.getCertification() != Certification.USER_LOCKED) {
            throw new WfaException("Pack '" + packFromDb.getName() + "' with certification: '"
                    + packFromDb.getCertification() + "' can not be exported.");
        }

        dar.exportDar(serverFolderFile, SetUtils.asSet(packFromDb));
    }

    /**
     * Shared precondition for the three folder-import methods: the path must be an existing,
     * readable directory.
     */
    private void validateServerFolder(File serverFolderFile) {
        if (!serverFolderFile.isDirectory() || !serverFolderFile.exists()) {
            throw new WfaException("Could not import the pack from the given folder. Cause: The given path is not valid on server.");
        }

        if (!serverFolderFile.canRead()) {
            throw new WfaException("Could not import the pack from the given folder. Cause: The given path is not readable on server.");
        }
    }

    /**
     * Validation errors surface unchanged, while any failure inside the DAR check is rewrapped as
     * a WfaException that keeps only the cause message.
     */
    public List<DependencyMismatchInfo> verifyDarDependenciesFromServerFolder(String serverFolderPath) {
        File serverFolderFile = new File(serverFolderPath);

        validateServerFolder(serverFolderFile);

        try {
            return darFacade.verifyDarDependenciesFromFile(serverFolderFile);
        } catch (Exception e) {
            throw new WfaException("Could not import the pack from the given folder. Cause:" + e.getMessage());
        }
    }

    /**
     * Lists the entities in the folder's DAR without importing them, with the same validation and
     * error wrapping as the verify and import methods.
     */
    public List<DarEntityInfo> getEntitiesFromServerFolder(String serverFolderPath) {
        File serverFolderFile = new File(serverFolderPath);

        validateServerFolder(serverFolderFile);

        try {
            return darFacade.getDarObjectNamesFromFile(serverFolderFile);
        } catch (Exception e) {
            throw new WfaException("Could not import the pack from the given folder. Cause:" + e.getMessage());
        }
    }

    /**
     * Performs the actual import and returns the imported entities, wrapping any failure the same
     * way as the verify and listing methods.
     */
    public List<DarEntityInfo> importFromServerFolder(String serverFolderPath) {
        File serverFolderFile = new File(serverFolderPath);

        validateServerFolder(serverFolderFile);

        try {
            return darFacade.importDarFromFile(serverFolderFile);
        } catch (Exception e) {
            throw new WfaException("Could not import the pack from the given folder. Cause:" + e.getMessage());
        }
    }

    /**
     * Returns the uncertified packs the entity could still join. For example, with uncertified
     * packs A, B and C and the entity already in B, the result is {A, C}.
     */
    public Set<Pack> getEligiblePacksForEntity(int entityId, String entityType) {
        BaseEntity entity = packDao.getByIdAndType(entityId, entityType);
        if (entity == null) {
            throw new WfaException("No " + entityType + " found for id: '" + entityId + "'.");
        }

        if (entity.getCertification() != Certification.NONE && entity.getCertification() != Certification.USER_LOCKED) {
            // The result is null rather than an empty set for an entity whose certification
            // forbids pack membership, so callers must handle null.
            return null;
        }

        Set<Pack> result = new HashSet<Pack>(packDao.getByCertification(Certification.NONE));

        if (result == null) {
            return null;
        }

        // Packs already holding the entity are dropped, so a pack never receives the same entity
        // twice through this list.
        for (Pack packContainingEntity : packDao.getPacksContainingEntity(entity)) {
            if (result.contains(packContainingEntity)) {
                result.remove(packContainingEntity);
            }
        }

        return result;
    }

    /**
     * Converts the entities that adding this entity would pull into a pack into display records.
     */
    public Set<PackMemberInfo> getDependentEntitiesForDisplay(int entityId, String entityType, int packId) {
        Set<BaseEntity> result = getDependentEntities(entityId, entityType);

        for (BaseEntity baseEntity : result) {
            if (baseEntity instanceof CacheQuery) {
                CacheQuery cacheQuery = (CacheQuery)baseEntity;
                // Cache query names are generated here so that PackConverter sees a name on each
                // query.
                cacheQuery.generateName();
            }
        }

        return PackConverter.fromEntity(result);
    }

    /**
     * Computes the dependents that addEntityToPack would also add to a pack; entityType must be a
     * simple class name, as the self-match below compares against getSimpleName.
     */
    private Set<BaseEntity> getDependentEntities(final int entityId, final String entityType) {
        BaseEntity entity = packDao.getByIdAndType(entityId, entityType);

        if (entity == null) {
            throw new WfaException("No " + entityType + " found for id: '" + entityId + "'.");
        }

        Set<BaseEntity> result = new HashSet<BaseEntity>(CollectionUtils.select(dar.getDependentEntities(entity), new Predicate() {
            public boolean evaluate(Object o) {
                BaseEntity baseEntity = (BaseEntity)o;
                // The entity itself is dropped from its own dependency set.
                if ((baseEntity.getId() == entityId) && (baseEntity.getClass().getSimpleName().equals(entityType))) {
                    return false;
                }

                // Internal entities listed in DarUtil are never offered as pack members.
                if (DarUtil.INTERNAL_ENTITY_UUIDS.contains(baseEntity.getUuid())) {
                    return false;
                }

                // A dependent that already belongs to any pack is left out, so each entity is
                // added to at most one pack by this path.
                List<Pack> containingPacks = packDao.getPacksContainingEntity(baseEntity);
                if (CollectionUtils.isNotEmpty(containingPacks)) {
                    return false;
                }
                return true;
            }
        }));

        return result;
    }

    public List<Pack> getPacksContainingEntity(int entityId, String entityType) {
        BaseEntity entity = packDao.getByIdAndType(entityId, entityType);

        if (entity == null) {
            throw new WfaException("No " + entityType + " found for id: '" + entityId + "'.");
        }

        return packDao.getPacksContainingEntity(entity);
    }

    /**
     * Adds the entity and its pack-free dependents to the in-memory entity list of the pack;
     * nothing here saves the pack explicitly.
     */
    public void addEntityToPack(int entityId, String entityType, int packId) {
        Pack packFromDb = packDao.getById(packId);
        if (packFromDb == null) {
            throw new WfaException("No pack found for id: '" + packId + "'.");
        }
        BaseEntity entity = packDao.getByIdAndType(entityId, entityType);
        if (entity == null) {
            throw new WfaException("No " + entityType + " found for id: '" + entityId + "'.");
        }

        // The pack must be uncertified, while the entity below may be NONE or USER_LOCKED.
        if (packFromDb.getCertification() != Certification.NONE)
        {
            throw new WfaException("Pack '" + packFromDb.getName() + "' with certification: '"
                    + packFromDb.getCertification() + "' can not be modified.");
        }

        if ((entity.getCertification() != Certification.NONE) && (entity.getCertification() != Certification.USER_LOCKED)) {
            throw new WfaException("Entity '" + entityType + "' with certification: '"
                    + entity.getCertification() + "' can not be added to any packs.");
        }

        EntityInfo entityInfo = new EntityInfo(entityId, entityType);
        // The entity is appended before the dependents are checked, so a throw in the loop below
        // happens after the list has already changed.
        packFromDb.getEntityInfoList().add(entityInfo);

        for (BaseEntity dependentEntity : getDependentEntities(entityId, entityType)) {
            // A single dependent with another certification aborts the whole add. Cache queries
            // get a generated name first so that the error message can show one.
            if (dependentEntity.getCertification() != Certification.NONE && dependentEntity.getCertification() != Certification.USER_LOCKED) {
                if (dependentEntity instanceof CacheQuery) {
                    CacheQuery cacheQuery = (CacheQuery)dependentEntity;
                    cacheQuery.generateName();
                }
                throw new WfaException("Could not add dependent entity '" + dependentEntity.getClass().getSimpleName() +
                        "' with name: '" + dependentEntity.getName() + "'.");
            } else {
                // Dependents are recorded by simple class name, matching the entityType convention
                // used by callers.
                packFromDb.getEntityInfoList().add(new EntityInfo(dependentEntity.getId(), dependentEntity.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Removes only the named entry, not the dependents that were added with it, and refuses while
     * any other member of the same pack references the entity.
     */
    public void removeEntityFromPack(int entityId, String entityType, int packId) {
        Pack packFromDb = packDao.getById(packId);
        if (packFromDb == null) {
            throw new WfaException("No pack found for id: '" + packId + "'.");
        }

        BaseEntity entity = packDao.getByIdAndType(entityId, entityType);
        if (entity == null) {
            throw new WfaException("No " + entityType + " found for id: '" + entityId + "'.");
        }

        if (packFromDb.getCertification() != Certification.NONE)
        {
            throw new WfaException("Pack '" + packFromDb.getName() + "' with certification: '"
                    + packFromDb.getCertification() + "' can not be modified.");
        }

        if ((entity.getCertification() != Certification.NONE) && (entity.getCertification() != Certification.USER_LOCKED)) {
            throw new WfaException("Entity '" + entityType + "' with certification: '"
                    + entity.getCertification() + "' can not be removed from any packs.");
        }

        EntityInfo entityInfo = new EntityInfo(entityId, entityType);
        // Membership is tested with a fresh EntityInfo built from the same id and type that
        // addEntityToPack stores.
        if (packFromDb.getEntityInfoList().contains(entityInfo)) {
            Set<BaseEntity> packMembers = packDao.getPackMembers(packFromDb);
            ServerBaseEntityFacade baseEntityFacade = darFacade.getEntitySpecificFacade(entity);
            if (baseEntityFacade == null) {
                throw new WfaException("Could not get immediate parents for the given entity.");
            }

            // Referencing entities are matched against pack members by simple class name and id.
            // For example, if a workflow in the pack references command 5, removing command 5
            // throws.
            List<BaseEntity> parentEntities = baseEntityFacade.getReferencingEntities(entity);
            for (BaseEntity parentEntity : parentEntities) {
                for (BaseEntity packMemberEntity : packMembers) {
                    if (parentEntity.getClass().getSimpleName().equals(packMemberEntity.getClass().getSimpleName()) && (parentEntity.getId() == packMemberEntity.getId())) {
                        throw new WfaException("Entity '" + parentEntity.getClass().getSimpleName() + "' with name '" + parentEntity.getName() + "' depends on the selected entity.");
                    }
                }
            }

            packFromDb.getEntityInfoList().remove(entityInfo);
        } else {
            throw new WfaException("Entity '" + entityType + "' with name: '" + entity.getName() + "' does not belong to pack with name '"
                    + packFromDb.getName() + "'.");
        }
    }

    public Pack cloneEntity(int entityId) {
        return null;
    }

    /**
     * Merges one pack's members into the running map keyed by class name; the HashSet per class
     * collapses an entity that two packs being deleted both contain.
     */
    private void addPackMembersForDeletion(Map<String, Set<BaseEntity>> collectionToAddTo, MapOfSets<String, BaseEntity> membersToAdd) {
        for (String className : membersToAdd.keySet()) {
            if (collectionToAddTo.get(className) == null) {
                Set<BaseEntity> baseEntities = new HashSet<BaseEntity>();
                collectionToAddTo.put(className, baseEntities);
            }
            collectionToAddTo.get(className).addAll(membersToAdd.get(className));
        }
    }

    /**
     * Deletes the packs and every member that no surviving pack still needs; a member shared with
     * a pack outside this call is kept. Members go type by type, each batch is flushed, and the
     * packs are removed last by the base class.
     */
    public void removeEntities(int [] packIdsToDelete) {
        Map<String, Set<BaseEntity>> allPackMembersToDelete = new HashMap<String, Set<BaseEntity>>();

        for (int packId : packIdsToDelete) {
            Pack packToDelete = packDao.getById(packId);
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting pack : " + packToDelete.getName());
            }
            addPackMembersForDeletion(allPackMembersToDelete, packDao.getPackMembersByClass(packToDelete));
        }

        // Packs with no members skip the member-deletion pass entirely.
        if (allPackMembersToDelete.isEmpty()) {
            super.removeEntities(packIdsToDelete);
            return;
        }

        // Boxed copy of the ids, used by the predicate below to compare against the ids of the
        // packs containing a member.
        final List<Integer> packIdsToBeDeleted = new ArrayList<Integer>();
        for (int id : packIdsToDelete) {
            packIdsToBeDeleted.add(id);
        }

        List<Class <? extends BaseEntity>> classesList = new ArrayList<Class <? extends BaseEntity>>(EntityImporterImpl.ROOT_CLASSES.keySet());
        // Root classes are processed in the reverse of the importer's comparator order.
        Collections.sort(classesList, Collections.reverseOrder(new EntityImporterImpl.EntityClassComparator()));
        // Categories are deleted last.
        classesList.remove(Category.class);
        // Category is moved to the end, whether or not it was already in the list, so categories
        // are considered only after all other types.
        classesList.add(classesList.size(), Category.class);
        // Set to true once a non-empty CommandDefinition batch is about to be removed, before its
        // removal succeeds; it decides whether reservation procedures are recreated on failure.
        boolean haveCommandsBeenDeleted = false;
        for (Class <? extends BaseEntity> className : classesList) {
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting entities of type : " + className.getSimpleName());
            }
            if (CollectionUtils.isEmpty(allPackMembersToDelete.get(className.getSimpleName()))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No entities to delete.");                    
                }
                continue;
            }

            final boolean isFilter = className.equals(Filter.class);
            final boolean isFinder = className.equals(Finder.class);
            final boolean isCategory = className.equals(Category.class);
            final boolean isWorkflow = className.equals(TabularWorkflow.class);

            List<BaseEntity> packMembersByClass = new ArrayList<BaseEntity>(allPackMembersToDelete.get(className.getSimpleName()));
            // Selects the members of this type to delete. For example, a member in packs 3 and 7
            // is deleted when the ids include both 3 and 7, and kept when only 3 is being deleted.
            List<BaseEntity> packMembersToDeleteByClass =
                    (List<BaseEntity>)CollectionUtils.select(packMembersByClass, new Predicate() {
                public boolean evaluate(Object o) {
                    List<Pack> packsContainingEntity = packDao.getPacksContainingEntity((BaseEntity)o);
                    if (packsContainingEntity.size() > 1) {
                        // The transformer replaces each Pack in the list with its id, so
                        // containsAll compares Integer ids with packIdsToBeDeleted.
                        CollectionUtils.transform(packsContainingEntity, new Transformer() {
                            public Object transform(Object o) {
                                return ((Pack)o).getId();
                            }
                        });

                        return packIdsToBeDeleted.containsAll(packsContainingEntity);
                    } else {
                        // Members found in at most one pack are deleted, except private finders
                        // and filters, which are kept.
                        if (isFinder && ((Finder)o).isPrivateFinder()) {
                            return false;
                        }

                        if (isFilter && ((Filter)o).isPrivateFilter()) {
                            return false;
                        }
                        return true;
                    }
                }
            });

            if (isCategory) {
                // Only categories with no workflow headers, as read again by id, remain in the
                // batch, so a category still used by a workflow is not deleted.
                packMembersToDeleteByClass = this.reloadCategoriesFromDb(packMembersToDeleteByClass);
            }

            if (!packMembersToDeleteByClass.isEmpty()) {
                if (!haveCommandsBeenDeleted) {
                    haveCommandsBeenDeleted = className.equals(CommandDefinition.class);
                }
                int [] packMemberIdsToDelete = new int[packMembersToDeleteByClass.size()];

                int idx = 0;
                for (BaseEntity baseEntity : packMembersToDeleteByClass) {
                    packMemberIdsToDelete[idx++] = baseEntity.getId();
                }

                // Any member of this class serves only to find the type-specific facade, since
                // every entry under one class key shares that type.
                BaseEntity baseEntityToDelete = packMembersByClass.get(0);
                try {
                    if (isWorkflow) {
                        ServerWorkflowFacade serverWorkflowFacade = (ServerWorkflowFacade)darFacade.getEntitySpecificFacade(baseEntityToDelete);
                        // Workflows go through the workflow facade's own removal method; every
                        // other type uses the generic removeEntities. Both calls pass true as the
                        // second argument.
                        serverWorkflowFacade.removeWorkflows(packMemberIdsToDelete, true);
                    } else {
                        darFacade.getEntitySpecificFacade(baseEntityToDelete).removeEntities(packMemberIdsToDelete , true);
                    }
                } catch (Exception ex) {
                    logger.error(PACK_MEMBER_DELETION_PREFIX_MESSAGE + ex.getMessage());

                    // On failure, reservation procedures are created again for every collected
                    // command definition before the error is rethrown.
                    if (haveCommandsBeenDeleted) {
                        logger.debug("Creating the reservation procedure for the commands that were deleted earlier.");
                        for (BaseEntity baseEntity : allPackMembersToDelete.get(CommandDefinition.class.getSimpleName())) {
                            CommandDefinition commandDefinition = (CommandDefinition)baseEntity;
                            reservationProcedureHandler.createReservationProcedure(commandDefinition);
                        }
                    }
                    throw new WfaException( PACK_MEMBER_DELETION_PREFIX_MESSAGE + ex.getMessage());
                }
                // Changes are flushed after each type's batch, before the next type is processed.
                darFacade.getEntitySpecificFacade(baseEntityToDelete).flushChanges();
            }
        }

        // The packs themselves are removed only after every member type has been handled without
        // an exception.
        super.removeEntities(packIdsToDelete);
    }

    @Override
    protected VersionUpdateType getParentVersionUpdateType(Pack childEntity, Pack childEntityFromDB, boolean verifyVersion) {
        // Packs have no parents, so none of the version-propagation hooks below change anything.
        return VersionUpdateType.NO_CHANGE;
    }

    @Override
    public List<ImmediateParentInfo> saveEntityPreCheckVersion(Pack baseEntity) {
        return new ArrayList<ImmediateParentInfo>();    
    }

    @Override
    protected void updateVersionsOfImmediateParents(VersionUpdateType versionUpdateType, Pack baseEntity) {

    }

    @Override
    protected VersionUpdateType getVersionUpdateTypeAndLog(Pack baseEntity) {
        return VersionUpdateType.NO_CHANGE;
    }

    @Override
    public Set<BaseEntity> getImmediateParents(Pack baseEntity) {
        return new HashSet<BaseEntity>(); // Pack is a parent-less entity
    }

    /**
     * Builds the member display records from the pack, using the DAO to resolve them.
     */
    public Set<PackMemberInfo> getMembersOfPack(int id) {
        Pack pack = getById(id);
        return PackConverter.fromEntity(pack, packDao);
    }

    /**
     * Compares the supplied packs list with the existing packs and updates the field 'showWorkflowsInPortal' for all the packs that are supplied. 
     *   
     * @param installedPacks The packs whose 'showWorkflowsInPortal' setting is to be applied to the matching existing packs.
     */
    public void saveShowWorkflowsInPortalForPacks(List<Pack> installedPacks) {
        // Indexes the supplied packs by UUID; if two share a UUID, the later one wins.
        Map<String, Pack> installedPacksByUuid = new HashMap<String, Pack>();
        for (Pack installedPack : installedPacks) {
            installedPacksByUuid.put(installedPack.getUuid(), installedPack);
        }

        // Stored packs with no matching UUID in the supplied list are left as they are, and only
        // packs whose flag differs are saved.
        for (Pack pack : packDao.getAll()) {
            Pack packFromDb = installedPacksByUuid.get(pack.getUuid());
            if (packFromDb == null) {
                continue;
            }
            if (packFromDb.isShowWorkflowsInPortal() == pack.isShowWorkflowsInPortal()) {
                continue; // No changes were made; no need to save the pack.
            }
            pack.setShowWorkflowsInPortal(packFromDb.isShowWorkflowsInPortal());
            packDao.save(pack);
        }
    }

    /**
     * Reloads the categories from the database and keeps only those that are not referenced by any workflow.
     *
     * @param categories The categories to be reloaded from the database.
     * @return The reloaded categories that have no workflow headers.
     */
    private List<BaseEntity> reloadCategoriesFromDb(List<BaseEntity> categories) {
        // Reads each category again by id and keeps it only if its workflow header collection is
        // empty or null.
        List<BaseEntity> categoriesFromDb = new ArrayList<BaseEntity>();
        for (BaseEntity entity : categories) {
            Category category = categoryDao.getById(entity.getId());
            if (CollectionUtils.isEmpty(category.getWorkflowHeaders())) {
                categoriesFromDb.add(category);
            }
        }

        return categoriesFromDb;
    }
}
