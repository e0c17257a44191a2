package com.soltevo.wfa.dar;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.packs.DependencyMismatchInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local EJB contract for exporting entities to a DAR, importing or listing one, and checking pack
 * dependencies before an import.
 */
@Local
public interface DAR {

    public static final String STATE = "state";

    public static final String VERSION = "version";

    public static final String STATE_NEW = "New";

    public static final String STATE_EXISTING = "Existing";

    /**
     * Writes given set of entities to the given DAR file.
     *
     * @param darFile
     *            the DAR file that should be written to
     * @param entitiesAddedByUser
     *            set of entities that should be archived
     */
	public void exportDar(File darFile, Set<BaseEntity> entitiesAddedByUser);

	/**
	 * Add entities referenced into the entities set provided as argument.
	 */
	public Set<BaseEntity> addAdditionalReferencedEntities(Set<BaseEntity> entities);

	public Set<BaseEntity> importDar(File darFile);

    public Set<BaseEntity> importDar(File darFile, boolean updateExisting, boolean cleanTargetFoldersBeforeImport);

    /**
     * Every importDar overload returns the entities taken from the archive. The shorter overloads
     * leave the omitted flags to the implementation.
     */
    public Set<BaseEntity> importDar(File darFile, boolean updateExisting, boolean cleanTargetFoldersBeforeImport,
            boolean userImport);

    public Set<BaseEntity> listDar(File darFile);

    public Map<String, String> getEntityInfo(BaseEntity importedEntity);

    public BaseEntity getEntityInfoFromDb(BaseEntity importedEntity);

    public Set<BaseEntity> getDependentEntities(BaseEntity entity);

    /**
     * Check dependencies as defined by the internal and external UUIDs and versions.
     *
     * @param file
     *            the dar to check the dependencies for
     * @return the dependency mismatches or an empty list if none were found
     */
    public List<DependencyMismatchInfo> verifyPackDependencies(File file);

	/**
	 * Lets callers push pending entity changes out before later steps in the same transaction run.
	 */
	public void flushEntityManager();

}
