/*
 * Architect-only scheme management on top of the generic entity facade. Both saveEntity and
 * markSchemeToBeReset set the scheme's to-be-reset flag before calling the base save. Before
 * removing each scheme, deletion checks it with ReferencesValidator against the references
 * gathered by getReferencingEntitiesByClass, which are dictionary entries and data provider types
 * grouped by class name. The XML printer adds the description, pretty name, reset flag and scheme
 * type display name to the base attributes.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.validation.ReferencesValidator;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.w3c.dom.Element;

/**
 * An implementation of the SchemeFacade EJB
 */
@Stateless
@RolesAllowed("architect")
public class SchemeFacadeImpl extends BaseEntityFacadeImpl<Scheme> implements SchemeFacade {

    @EJB
    private SchemeDao schemeDao;
    
    @EJB
    private DictionaryDao dictionaryDao;
    
    @EJB
    private DataProviderTypeDao dataProviderTypeDao;


    @Override
    protected BaseEntityDao<Scheme> getDao() {
        return schemeDao;
    }
    
    @Override
    public int saveEntity(Scheme entity) {
        // The flag is set on every save through this method, for new schemes and plain edits
        // alike.
        entity.setToBeReset(true);
        return super.saveEntity(entity);
    }
    
    /**
     * update the scheme and mark it to be reset.
     * @param entity the entity to mark to be reset.
     */
    @Override
    public void markSchemeToBeReset(Scheme entity) {
        entity.setToBeReset(true);
        // Calls the base save directly, so the result matches saveEntity except that the returned
        // id is discarded.
        super.saveEntity(entity);
    }

    @Override
    protected XmlPrinter<Scheme> getXmlPrinter() {
        return new SchemeXmlPrinter();
    }

    /**
     * XML printer for scheme
     */
    private static class SchemeXmlPrinter extends BaseEntityXmlPrinter<Scheme> {

        @Override
        protected void addAttributes(Element row, Scheme entity) {
            super.addAttributes(row, entity);
            row.setAttribute("desc", entity.getDescription());
            row.setAttribute("prettyName", entity.getPrettyName());
            row.setAttribute("toBeReset", Boolean.toString(entity.isToBeReset()));
            row.setAttribute("schemeType", entity.getSchemeType().getDisplayName());
        }

    }

    @Override
    public void removeEntities(int[] entityIds, boolean fromPackDeletion) {
        // Pack deletion skips only the base pre-check; the reference validation in the loop runs
        // in both cases.
        if (!fromPackDeletion) {
            super.removeEntitiesPreCheck(entityIds);
        }
        
        for (int entityId : entityIds) {
            Scheme scheme = schemeDao.getById(entityId);
            // Validation happens per id inside the loop, so the removal calls for earlier ids have
            // already been made when a later id fails validation.
            ReferencesValidator.validateReferences(scheme, getReferencingEntitiesByClass(scheme));
            schemeDao.removeById(entityId);
        }
    }

    @Override
    public void removeEntities(int[] entityIds) {
        removeEntities(entityIds, false);
    }
    
    @Override
    public HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(Scheme scheme) {
        HashMap<String, List<BaseEntity>> referencingEntitiesMap = new HashMap<String, List<BaseEntity>>();
        List<BaseEntity> dictionaryEntries = new ArrayList<BaseEntity>();
        // Dictionary entries are copied into a BaseEntity list so that they fit the map's value
        // type.
        for (DictionaryEntry dictionaryEntry : dictionaryDao.getByScheme(scheme)) {
            dictionaryEntries.add(dictionaryEntry);
        }
        if (!dictionaryEntries.isEmpty()) {
            referencingEntitiesMap.put(DictionaryEntry.class.getSimpleName(), dictionaryEntries);
        }
        List<DataProviderType> dataProviderTypes = dataProviderTypeDao.getDataProviderTypesByScheme(scheme);
        if (!dataProviderTypes.isEmpty()) {
            List<BaseEntity> scriptDataProviderTypes = new ArrayList<BaseEntity>();
            List<BaseEntity> sqlDataProviderTypes = new ArrayList<BaseEntity>();
            for (DataProviderType dataProviderType : dataProviderTypes) {
                // Any provider type that is not a ScriptDataProviderType goes under the
                // SqlDataProviderType key, without checking its actual class. Example: one script
                // type and two others give a ScriptDataProviderType entry with one item and a
                // SqlDataProviderType entry with two.
                if (dataProviderType instanceof ScriptDataProviderType) {
                    scriptDataProviderTypes.add(dataProviderType);
                }
                else {
                    sqlDataProviderTypes.add(dataProviderType);
                }
            }
            // Keys are added only for non-empty groups, so a scheme with no references yields an
            // empty map.
            if(!scriptDataProviderTypes.isEmpty()) {
                referencingEntitiesMap.put(ScriptDataProviderType.class.getSimpleName(), scriptDataProviderTypes);
            }
            if(!sqlDataProviderTypes.isEmpty()) {
                referencingEntitiesMap.put(SqlDataProviderType.class.getSimpleName(), sqlDataProviderTypes);
            }
        }
        return referencingEntitiesMap;
    }

    @Override
    public Set<BaseEntity> getImmediateParents(Scheme entity) {
        // Schemes report no parents; a new empty set is returned on each call.
        return new HashSet<BaseEntity>();
    }

}
