/*
 * Flushes the entity manager after a content upgrade, except in import mode. It also defines a
 * provider that narrows a set of upgraded entities to the certified ones that no pack contains
 * yet. The provider runs four steps in order. It keeps Categories and entities certified as
 * Certification.NETAPP, leaving out one fixed CacheQuery. It drops entities whose id PackDao lists
 * under their class, using a SqlShell on the injected DataSource. It then drops private Finders
 * and Filters, and maps what is left by uuid to UnidentifiedEntityInfo.
 */
package com.soltevo.wfa.upgrade.content.v_4_0;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.dar.DAR;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.packs.identification.PackIdentifier;
import com.soltevo.wfa.packs.identification.UnidentifiedContentProvider;
import com.soltevo.wfa.packs.identification.UnidentifiedEntityInfo;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.util.SqlShell;
import com.seldania.util.MapOfSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

public class ContentUpgrade_4_0_0_2_1_falafel_pack_management extends AbstractContentUpgrade {

    @EJB
    private PackIdentifier packIdentifier;
    
    @EJB
    private PackDao packDao;
    
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;
    
    @EJB
    private DAR dar;
    
    private static final Logger logger = Logger.getLogger(ContentUpgrade_4_0_0_2_1_falafel_pack_management.class);
    
    /**
     * {@inheritDoc}<br>
     * <b>Implemented method description</b>: Flushes the entity manager unless running in import mode.<br>
     */
    @Override
    public void upgrade(Set<BaseEntity> upgradedContent, ContentUpgradeMode contentUpgradeMode) {
        // In import mode the method returns before the flush, so pending entity-manager changes
        // are not written here.
        if (contentUpgradeMode == ContentUpgradeMode.IMPORT_MODE) {
            return;
        }
        
        // Flush all pending changes in the entity manager
        dar.flushEntityManager();
    }
    
    /**
     * Builds the uuid-keyed map of entities that pack identification would treat as unidentified.
     * It keeps a reference to the caller's set and reads it only when getUnidentifiedEntities
     * runs.
     */
    private class UnidentifiedContentUpgradeImpl implements UnidentifiedContentProvider {

        private Set<BaseEntity> upgradedContent;
        
        public UnidentifiedContentUpgradeImpl(Set<BaseEntity> upgradedContent) {
            this.upgradedContent = upgradedContent;
        }
        
        @Override
        public Map<String, UnidentifiedEntityInfo> getUnidentifiedEntities() {
            // Get the list of all NetApp certified entities from the provided list and filter out the ones already part of Packs
            List<BaseEntity> allNetAppCertifiedContentFromDb = getNetAppCertifiedFromUpgradedContent(upgradedContent);
            // The certification filter runs first, so the database lookup of pack members only
            // runs against the already narrowed list.
            List<BaseEntity> unidentifiedNetAppCertifiedContentFromDb = removeContentAlreadyPartOfPacks(allNetAppCertifiedContentFromDb);
            List<BaseEntity> unidentifiedNetAppCertifiedContent = removePrivateEntities(unidentifiedNetAppCertifiedContentFromDb);
            // Each step builds a new list, so the caller's set is not modified, and an empty input
            // yields an empty map.
            return getUnidentifiedEntityInfosByUuid(unidentifiedNetAppCertifiedContent);
        }

        private List<BaseEntity> getNetAppCertifiedFromUpgradedContent(Set<BaseEntity> upgradedContent) {
            List<BaseEntity> netappCertifiedEntities = new ArrayList<BaseEntity>();
            
            // Select all Categories and all NetApp certified content, except one specific CacheQuery
            netappCertifiedEntities.addAll(CollectionUtils.select(upgradedContent, new Predicate() {
                
                @Override
                public boolean evaluate(Object entity) {
                    // Every Category passes whatever its certification, and subclasses also match
                    // here through instanceof.
                    if (entity instanceof Category) {
                        return true;
                        
                    } else if (entity instanceof CacheQuery && ((BaseEntity) entity).getUuid()
                            .equals("fb120ffa-a0b9-48c8-aedb-5cff8f99c68c")){
                        return false;
                        
                    } else {
                        // All other entities are kept only when their certification is
                        // Certification.NETAPP.
                        return ((BaseEntity) entity).getCertification() == Certification.NETAPP;
                    }
                }
            }));
            
            return netappCertifiedEntities;
        }

        // Filter out content that is already part of Packs
        private List<BaseEntity> removeContentAlreadyPartOfPacks(List<BaseEntity> netappCertifiedEntities) {
            // The SqlShell is closed by try-with-resources when the method returns or throws.
            try (final SqlShell localSqlShell = new SqlShell(dataSource, true)) {
                // Pack member ids grouped by entity simple class name, read once and reused for
                // every entity tested below.
                final MapOfSets<String, Integer> entityInfoIdByClass = packDao.getAllPackEntityIdsByClass(localSqlShell);
                
                List<BaseEntity> filteredContent = new ArrayList<BaseEntity>();
                filteredContent.addAll(CollectionUtils.select(netappCertifiedEntities, new Predicate() {
                    
                    @Override
                    public boolean evaluate(Object entity) {
                        
                        // Check if entity with same id is part of Packs
                        if (entity.getClass().equals(Category.class)) {
                            // Only the exact Category class skips the pack check, so a Category
                            // subclass falls through to the id lookup.
                            return true;
                            
                        } else {
                            // An entity is kept when its id is absent from the set stored under
                            // its simple class name. For example, a Finder with id 12 is dropped
                            // if the "Finder" set holds 12.
                            return !entityInfoIdByClass.get(entity.getClass().getSimpleName()).contains(((BaseEntity) entity).getId());
                        }
                    }
                }));
               
                return filteredContent;
            }
        }

        // Remove all private Filters and Finders
        private List<BaseEntity> removePrivateEntities(List<BaseEntity> netappCertifiedEntities) {
            
            List<BaseEntity> filteredContent = new ArrayList<BaseEntity>();
            filteredContent.addAll(CollectionUtils.select(netappCertifiedEntities, new Predicate() {
                
                @Override
                public boolean evaluate(Object entity) {
                    // Private Finders and Filters are removed, while every other entity, including
                    // public Finders and Filters, is kept.
                    if (entity instanceof Finder && ((Finder) entity).isPrivateFinder()) {
                       return false;
                    
                    } else if (entity instanceof Filter && ((Filter) entity).isPrivateFilter()) {
                        return false;
                        
                    } else {
                        return true;
                    }
                }
            }));
            
            return filteredContent;
        }
        
        private Map<String, UnidentifiedEntityInfo> getUnidentifiedEntityInfosByUuid(List<BaseEntity> content) {
            Map<String, UnidentifiedEntityInfo> unidentifiedEntityInfosByUuid = new HashMap<>();
            
            for (BaseEntity entity: content) {
                // Keyed by uuid, so when two entities share a uuid only the later one stays in the
                // map.
                unidentifiedEntityInfosByUuid.put(entity.getUuid(),
                        new UnidentifiedEntityInfo(entity.getId(),
                                                   entity.getUuid(),
                                                   entity.getName(),
                                                   entity.getClass().getSimpleName(),
                                                   entity.getDisplayName(),
                                                   entity.getVersion()));
            }
            
            return unidentifiedEntityInfosByUuid;
        }
        

    }
}
