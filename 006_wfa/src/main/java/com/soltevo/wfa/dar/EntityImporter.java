package com.soltevo.wfa.dar;

import com.soltevo.wfa.common.entity.BaseEntity;

import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface EntityImporter {


    /**
     * Import all given entities including dependencies. This will do a flush afterwards.
     */
    public void importEntities(Set<BaseEntity> entities, Map<String, Object> uuidToObjectMap,
            boolean cleanTargetFoldersBeforeImport);

	/**
	 * The map has the same shape as the uuidToObjectMap taken by importEntities and
	 * DarUtil.extractEntities.
	 */
	public Map<String, Object> getObjectsByUuidAsMap();

}
