/*
 * After an import, refreshes the cache tables of each imported scheme except the one named
 * wfa_internal, then saves each scheme's reset flag and logs the outcome. Results are keyed by the
 * imported scheme object, not by the copy reloaded from the database.
 */
package com.soltevo.wfa.dar;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.dar.impl.SchemeUpdateInfo;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SchemeUpdaterUtils {

    private static final Logger logger = Logger.getLogger(SchemeUpdaterUtils.class);

    public static Map<Scheme, SchemeUpdateInfo> updateCacheTablesOfSchemes(SchemeUpdater schemeUpdater,
                                                                           Set<BaseEntity> entitiesImported, SchemeDao schemeDao) {

        Map<Scheme, SchemeUpdateInfo> schemeUpdateInfoByScheme = new HashMap<Scheme, SchemeUpdateInfo>();

        for (Scheme scheme : getSchemesToBeUpdated(entitiesImported)) {
            SchemeUpdateInfo schemeUpdateInfo = schemeUpdater.updateCacheTablesForSchemes(scheme);
            // The scheme is looked up again by name so the reset flag is written to the stored
            // copy.
            Scheme schemeFromDb = schemeDao.getByName(scheme.getName());
            // The flag only moves from false to true: a scheme already marked for reset stays
            // marked even if this update needs no reset.
            if (!schemeFromDb.isToBeReset()) {
                schemeFromDb.setToBeReset(schemeUpdateInfo.isToBeReset());
            }
            schemeDao.save(schemeFromDb);
            logSchemeUpdateMessage(schemeUpdateInfo);
            schemeUpdateInfoByScheme.put(scheme, schemeUpdateInfo);
        }

        return schemeUpdateInfoByScheme;
    }

    private static Set<Scheme> getSchemesToBeUpdated(Set<BaseEntity> entitiesImported) {
        Set<Scheme> schemesToBeUpdated = new HashSet<Scheme>();
        for (BaseEntity entity : entitiesImported) {
            // Collecting into a set means a scheme appearing twice is updated only once, as
            // decided by Scheme equality.
            if (entity instanceof Scheme && !entity.getName().equals("wfa_internal")) {
                schemesToBeUpdated.add((Scheme) entity);
            }
        }
        return schemesToBeUpdated;
    }

    private static void logSchemeUpdateMessage(SchemeUpdateInfo schemeUpdateInfo) {
        if (schemeUpdateInfo.isToBeReset()) {
            logger.warn(schemeUpdateInfo.getSchemeUpdateMessage());
        } else {
            logger.info(schemeUpdateInfo.getSchemeUpdateMessage());
        }
    }
}
