/*
 * Imports, inspects and exports DAR archives of definition entities for the admin role, with some
 * export methods also open to architects. Each byte-array entry point writes the upload to a temp
 * file, hands it to the matching file-based method, then closes the stream and deletes the file.
 * An import first lists the archive to capture each entity's pre-import state, then imports and,
 * if the upgrade path asks for it, upgrades the content. It then raises the versions of affected
 * parents that the archive does not contain, and finally deletes orphan dictionary entry
 * properties. Exports gather entities from the DAOs, write a .dar into the download directory and
 * return only its file name.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.entity.VersionUpdateType;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.io.TemporaryDirectoryUtils;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.dar.DAR;
import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.dar.impl.EntityImporterImpl;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.packs.DependencyMismatchInfo;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.ui.domain.dar.DarEntityInfo;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;
import com.soltevo.wfa.upgrade.DbUpgrader;
import com.soltevo.wfa.upgrade.UpgradePath;
import com.soltevo.wfa.upgrade.UpgradersRegistry;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.TransactionTimeout;

/**
 * DAR facade. Class that defines the different operations one can do with a DAR.
 */
@Stateless
@RolesAllowed({"admin"})
@Interceptors({ExceptionLoggingInterceptor.class})
public class DARFacadeImpl implements DARFacade {

	public static final Logger logger = Logger.getLogger(DARFacadeImpl.class);
	// DAOs serve two purposes: lookup by uuid in getEntityByUUID, and collecting entities for a
	// full export.
	@EJB
	private SchemeDao schemeDao;
	@EJB
	private DataProviderTypeDao dataProviderTypeDao;
	@EJB
	private FinderDao finderDao;
	@EJB
	private FilterDao filterDao;
	@EJB
	private CommandDao  commandDao;
	@EJB
	private DictionaryDao  dictionaryDao;
	@EJB
	private TabularWorkflowDao tabularWorkflowDao;
	@EJB
	private FunctionsDao functionsDao;
	@EJB
	private PolicyDao policyDao;
	@EJB
	private CategoryDao categoryDao;
	@EJB
	private CacheQueryDao cacheQueryDao;
	@EJB
	private RemoteSystemTypeDao remoteSystemTypeDao;
	@EJB
	private DAR dar;
	@EJB
	private DbUpgrader dbUpgrader;
	@EJB
	private GlobalConfigDao globalConfigDao;	
	
	// Per-type facades that getEntitySpecificFacade hands out, so that
	// autoUpdateVersionOfImmediateParents can ask an imported entity for its immediate parents.
	@EJB private CacheQueryFacade cacheQueryFacade;
	@EJB private DataProviderTypeFacade dataProviderTypeFacade;
	@EJB private RemoteSystemTypeFacade remoteSystemTypeFacade;
	@EJB private CategoryFacade categoryFacade;
	@EJB private ServerPoliciesFacade policiesFacade;
	@EJB private FunctionFacade functionFacade;
	@EJB private ServerDictionaryEntryFacade dictionaryEntryFacade;
	@EJB private ServerCommandFacade commandFacade;
	@EJB private ServerFilterFacade filterFacade;
	@EJB private ServerFinderFacade finderFacade;
	@EJB private ServerWorkflowFacade workflowFacade;
	@EJB private SchemeFacade schemeFacade;
	
	// Consulted only by getEntityByUUID; getEntitiesToBeExported does not read it, so a full named
	// export contains no entities from this DAO.
	@EJB
	private PackDao packDao;

	/**
	 * @see DARFacade#getDarObjectNames(byte[])
	 */
	@Override
    public List<DarEntityInfo> getDarObjectNames(byte[] bytes) {

		// Declared outside the try so the finally block can close the stream and delete the file
		// whether the write or the listing fails.
		FileOutputStream fos = null;
		File tempDarFile = null;
		try {
            File temporaryDirectory = ExecutionUtils.getTempDir();
            // createTempFile picks a unique name, so concurrent uploads never write to the same
            // file.
            tempDarFile = File.createTempFile("def", ".dar", temporaryDirectory);
			fos = new FileOutputStream(tempDarFile);
			fos.write(bytes);
			// The return runs inside the try, so the file still exists while it is listed; the
			// finally block removes it only afterwards.
			return getDarObjectNamesFromFile(tempDarFile);

		} catch (Exception e) {
			// When a called bean rolls back, its DarException arrives wrapped; rethrowing the
			// cause keeps its message, while every other failure gets the generic wrapper.
			if (e instanceof EJBTransactionRolledbackException && e.getCause() != null && e.getCause() instanceof DarException) {
				throw (DarException) e.getCause();
			}
			throw new DarException("Failed to get object names from imported DAR", e);
		} finally {
			// The stream is closed first, then the temp file is removed.
			close(fos);
			if (tempDarFile != null) {
				tempDarFile.delete();
			}
		}

	}
	
	/**
	 * @see DARFacade#getDarObjectNamesFromFile(File)
	 */
	@Override
    public List<DarEntityInfo> getDarObjectNamesFromFile(File darFile) {
        try {
            // The returned path is discarded; the call is made first so that any exception it
            // raises stops the listing before the archive is read.
            dbUpgrader.getUpgradePath(darFile, UpgradersRegistry.ArtifactType.DAR);

			// The raw listing can include non-root and private entities; getEntityInformation
			// filters those out.
			Set<BaseEntity> objects = dar.listDar(darFile);
			return getEntityInformation(objects);
		} catch (Exception e) {
			if (e instanceof EJBTransactionRolledbackException && e.getCause() != null && e.getCause() instanceof DarException) {
				throw (DarException) e.getCause();
            }
			throw new DarException("Failed to get object names from imported DAR", e);
		}
	}

	/**
	 * @see DARFacade#importDarBytes(byte[])
     * 
     * Set a transaction timeout of 15 minutes for this EJB.
	 */
	@Override
	@TransactionTimeout(value = 15, unit = TimeUnit.MINUTES)
    public void importDarBytes(byte[] bytes) {
		// Unlike the listing method, the catch below does not unwrap anything, so even a
		// DarException from importDarFromFile ends up as the cause of a new DarException.
		FileOutputStream fos = null;
		File tempDarFile = null;
		try {
            File temporaryDirectory = ExecutionUtils.getTempDir();
            tempDarFile = File.createTempFile("def", ".dar", temporaryDirectory);
			fos = new FileOutputStream(tempDarFile);
			fos.write(bytes);
			importDarFromFile(tempDarFile);
		} catch (Exception e) {
			throw new DarException("Failed to import DAR", e);
		} finally {
			close(fos);
			if (tempDarFile != null) {
				tempDarFile.delete();
			}
		}
	}
	
	/**
	 * @see DARFacade#importDarFromFile(File)
	 */
    @Override
    @TransactionTimeout(value = 15, unit = TimeUnit.MINUTES)
    public List<DarEntityInfo> importDarFromFile(File darFile) {
		try {
            // Kept so the imported objects can be upgraded after the import when the archive needs
            // it.
            UpgradePath upgradePath = dbUpgrader.getUpgradePath(darFile, UpgradersRegistry.ArtifactType.DAR);

			// Must run before importDar, because the existence state and existing version in each
			// info describe the database before the import. autoUpdateVersionOfImmediateParents
			// compares those values with the archive versions, and the method's return value is
			// this pre-import snapshot.
			List<DarEntityInfo> entityInfoBeforeInput = getEntityInformation(dar.listDar(darFile));
			Set<BaseEntity> importedObjects = dar.importDar(darFile);
            
            // A null path is treated as needing no upgrade.
            if (upgradePath != null && upgradePath.needsUpgrade()) {
                dbUpgrader.upgradeContent(importedObjects, upgradePath, ContentUpgradeMode.IMPORT_MODE);
            }

			// Runs after the content upgrade, so parents are bumped against the final imported
			// objects.
			int parentsUpdatedWithVersion = autoUpdateVersionOfImmediateParents(entityInfoBeforeInput, importedObjects);
			if (parentsUpdatedWithVersion > 0) {
				logger.info("Auto version update: Import resulted in auto version updates to " + parentsUpdatedWithVersion + " dependent parents.");
			}
			
			// Delete orphan Dictionary Entry Properties that may remain after the import.
			dictionaryDao.deleteOrphanDictionaryEntryProperties();
            
    		return entityInfoBeforeInput;
		} catch (Exception e) {
            
            // Any exception whose cause is a DarException is unwrapped here, not only a
            // transaction rollback.
            if (e.getCause() instanceof DarException) {
                throw (DarException) e.getCause();
			}
            throw new DarException("Failed to import DAR", e);
		}

	}

	/**
	 * @see DARFacade#getEntityByUUID(String)
	 */
	@RolesAllowed({"architect"})
	@Override
	public BaseEntity getEntityByUUID(String uuid) {
		BaseEntity entity = null;
        
        // The DAOs are tried in this order and the first non-null match wins, so if a uuid exists
        // in two DAOs, the earlier one decides the result.
        BaseEntityDao<?>[] daos = new BaseEntityDao<?>[] {
                (BaseEntityDao<?>) tabularWorkflowDao, (BaseEntityDao<?>) finderDao, (BaseEntityDao<?>) filterDao,
                (BaseEntityDao<?>) commandDao, (BaseEntityDao<?>) dictionaryDao, 
                (BaseEntityDao<?>) schemeDao, (BaseEntityDao<?>) cacheQueryDao, (BaseEntityDao<?>) dataProviderTypeDao,
                (BaseEntityDao<?>) policyDao, 
                (BaseEntityDao<?>) functionsDao, (BaseEntityDao<?>) categoryDao, (BaseEntityDao<?>) remoteSystemTypeDao,
                (BaseEntityDao<?>) packDao };
        
        for (BaseEntityDao<?> dao : daos) {
            entity = dao.getByUuid(uuid);
            if (entity != null) {
                break;
            }
        }
        
		// Null when no DAO knows the uuid.
		return entity;
	}

	/**
	 * @see DARFacade#createNamedDarForDownload(String)
	 */
	@RolesAllowed({"architect"})
    @Override
    public String createNamedDarForDownload(String darName) {
        // Exports every entity from the DAO list under the caller's name, which export still
        // cleans of special characters.
        return createDarForDownload(getEntitiesToBeExported(), darName);
	}

	/**
	 * @see DARFacade#createDarForDownload(String)
	 */
	@RolesAllowed({"architect"})
    @Override
    public String createDarForDownload(String uuid) {
		final BaseEntity entity = getEntityByUUID(uuid);
		if(entity == null) {
			throw new IllegalArgumentException("Unable to perform export. There is no entity with the given uuid: " + uuid);
		}
		// Passing a null name lets the other overload derive one from this single entity.
		return createDarForDownload(Arrays.asList(entity), null);
	}
	
	/**
	 * @see DARFacade#createDarForDownload(List, String)
	 */
	@RolesAllowed({"architect"})
	@Override
	public String createDarForDownload(List<? extends BaseEntity> entities, String fileName) {
		// getFileName yields a name only for a one-element list; for any other size it stays null
		// and export falls back to a timestamped temp name.
		if (fileName == null) {
			fileName = getFileName(entities);
		}
		// Building a HashSet drops entities that are equal to one another before they are
		// exported.
		return export(new HashSet<BaseEntity>(entities), fileName);
	}
	
	private String export(Set<BaseEntity> entities, String darName) {
		try {
            File downloadDirectory = ExecutionUtils.getDownloadDir();
			File tempDarFile;
			if (darName != null) {
				// The cleaned name becomes the target file, so a later export under the same name
				// points at the same file in the download directory.
				darName = StringUtils.replaceSpecialCharacters(darName);
                tempDarFile = new File(downloadDirectory, darName + ".dar");
			} else {
				tempDarFile = File.createTempFile("definitions_" + TemporaryDirectoryUtils.timeStamp() + "_", ".dar", downloadDirectory);
			}
			dar.exportDar(tempDarFile, entities);
			// Only the bare file name is returned; callers resolve it against the download
			// directory.
			return tempDarFile.getCanonicalFile().getName();
		} catch (IOException e) {
			throw new DarException("Failed to create DAR file for download", e);
		}
	}
	
	/**
	 * @see DARFacade#getProductSoftwareVersion()
	 */
	@Override
    public String getProductSoftwareVersion() {
		return globalConfigDao.getSoftwareVersion();
	}
	
    // Collects every entity from twelve of the thirteen DAOs; packs are not part of a full export.
    private List<BaseEntity> getEntitiesToBeExported() {
		List<BaseEntity> objectsToExport = new ArrayList<BaseEntity>();
		objectsToExport.addAll(schemeDao.getAll());
		objectsToExport.addAll(finderDao.getAll());
		objectsToExport.addAll(filterDao.getAll());
		objectsToExport.addAll(dictionaryDao.getAll());
		objectsToExport.addAll(commandDao.getAll());
		objectsToExport.addAll(tabularWorkflowDao.getAll());
		objectsToExport.addAll(policyDao.getAll());
		objectsToExport.addAll(functionsDao.getAll());
		objectsToExport.addAll(dataProviderTypeDao.getAll());
        objectsToExport.addAll(categoryDao.getAll());
        objectsToExport.addAll(cacheQueryDao.getAll());
        objectsToExport.addAll(remoteSystemTypeDao.getAll());
		
		return objectsToExport;
	}

    
	// Close failures are logged rather than thrown, so the caller's finally block still goes on to
	// delete the temp file.
	private void close(FileOutputStream fos) {
		if (fos != null) {
			try {
				fos.close();
            } catch (IOException e) {
				logger.info("Failed to close file output stream used for uploading dar file", e);
			}
		}
	}

	// Builds one DarEntityInfo per entity. It skips entities whose class is not in ROOT_CLASSES,
	// as well as private finders and private filters.
	private List<DarEntityInfo> getEntityInformation(Collection<BaseEntity> importedObjects) {
		List<DarEntityInfo> entityInformation = new ArrayList<DarEntityInfo>();

		for (BaseEntity importedEntity : importedObjects) {
			// Ignore entities whose class is not a root class.
            if (!EntityImporterImpl.ROOT_CLASSES.containsKey(importedEntity.getClass())) {
                continue;
            }
            
			// Ignore private finders, but import non private finders.
			if (importedEntity instanceof Finder && ((Finder) importedEntity).isPrivateFinder()) {
				continue;
            }
			// Ignore private filters, but import non private filters.
			else if (importedEntity instanceof Filter && ((Filter) importedEntity).isPrivateFilter()) {
				continue;
            }

			// The simple class name serves as the type label in the info.
			String name = importedEntity.getClass().getSimpleName();

			// The map from the DAR layer provides the "state" and "version" values. The entity's
			// own getVersion is passed as the last argument.
			Map<String, String> entityInfo = dar.getEntityInfo(importedEntity);

			DarEntityInfo entityInfoObj = new DarEntityInfo(name, importedEntity.getName(), importedEntity.getUuid(), 
					importedEntity.getCertification(), entityInfo.get("state"), entityInfo.get("version"),
					importedEntity.getVersion());
			// Defaults to compatible; only command definitions and tabular workflows are checked
			// against their DAOs.
			entityInfoObj.setPlatformCompatible(true);

			if (importedEntity instanceof CommandDefinition) {
				entityInfoObj.setPlatformCompatible(commandDao.hasCompatibleImplementation((CommandDefinition) importedEntity));
            } else if (importedEntity instanceof TabularWorkflow) {
				entityInfoObj.setPlatformCompatible(tabularWorkflowDao.hasCompatibleImplementation((TabularWorkflow) importedEntity));
			}

			entityInformation.add(entityInfoObj);

		}

		return entityInformation;
	}


	// For one entity with display name "Finder" and name "Hosts" this gives "Finder_Hosts"; for
	// any other list size it returns null.
	private String getFileName(List<? extends BaseEntity> entities) {
		String fileName = null;
		if (entities.size() == 1) {
			fileName = entities.get(0).getDisplayName() + "_" + entities.get(0).getName();
		}
		return fileName;
	}


	// Works out which parents outside the import need a version bump. It skips entities that are
	// new or whose version did not change, and asks Version for the parent update type for each of
	// the rest. That type is applied to the entity's immediate parents that are not themselves in
	// the import. When a parent is reached from several children, it is incremented once, using
	// the type with the highest ordinal. Returns the number of distinct parents that were bumped.
	@Override
	public int autoUpdateVersionOfImmediateParents(List<DarEntityInfo> entityInfosFromDar, Set<BaseEntity> importedEntities) {
		// Keyed by uuid so that the infos and the parent lists can be matched to imported objects;
		// a repeated uuid keeps the last entity.
		Map<String, BaseEntity> importedEntitiesByUuid = new HashMap<String, BaseEntity>();
		for (BaseEntity importedEntity : importedEntities) {
			importedEntitiesByUuid.put(importedEntity.getUuid(), importedEntity);
		}
		
		Map<String, BaseEntity> immediateParentsToBeUpdatedByUuid = new HashMap<String, BaseEntity>();
		Map<String, VersionUpdateType> versionToUpdateForParentByUuid = new HashMap<String, VersionUpdateType>();
		for (DarEntityInfo darEntityInfo : entityInfosFromDar) {
			// New entities have no prior version to compare with, and an unchanged version string
			// means no parent needs updating.
			if (darEntityInfo.getExistenceState().equals("New") || darEntityInfo.getExistingVersion().equals(darEntityInfo.getDarVersion())) { 
				continue;
			}
			
			Version oldVersion = new Version(darEntityInfo.getExistingVersion());
			Version newVersion =  new Version(darEntityInfo.getDarVersion());
			
			// A NO_CHANGE result from Version means this version change does not spread to the
			// parents.
			VersionUpdateType parentVersionUpdateType = Version.determineParentUpdateType(oldVersion, newVersion);
			if (parentVersionUpdateType == VersionUpdateType.NO_CHANGE) {
				continue;
			}
			
			// The info and the imported entity are matched by uuid, because the infos were built
			// from the listing and not from the imported objects.
			BaseEntity importedEntity = importedEntitiesByUuid.get(darEntityInfo.getUuid());
			ServerBaseEntityFacade entityFacade = getEntitySpecificFacade(importedEntity);
			Set<BaseEntity> immediateParents = entityFacade.getImmediateParents(importedEntity);
			for (BaseEntity immediateParent : immediateParents) {
				// DARs may contain the immediate parent of a an entity being updated, in which case, we do not have to update it separately
				if (importedEntitiesByUuid.containsKey(immediateParent.getUuid())) {
					continue;
				}
				
				// The first parent object seen for a uuid is the one whose version gets
				// incremented later.
				if (!immediateParentsToBeUpdatedByUuid.containsKey(immediateParent.getUuid())) {
					immediateParentsToBeUpdatedByUuid.put(immediateParent.getUuid(), immediateParent);
				}
				
				// Keep the update type with the higher ordinal for this parent
				if (versionToUpdateForParentByUuid.containsKey(immediateParent.getUuid())) {
					VersionUpdateType currentVersionUpdateTypeInMap = versionToUpdateForParentByUuid.get(immediateParent.getUuid());
					// For example, if one child gives a type with ordinal 1 and another child of
					// the same parent gives ordinal 2, the parent is bumped with the ordinal-2
					// type.
					if (currentVersionUpdateTypeInMap.ordinal() < parentVersionUpdateType.ordinal()) {
						versionToUpdateForParentByUuid.put(immediateParent.getUuid(), parentVersionUpdateType);
					}
				} else {
					versionToUpdateForParentByUuid.put(immediateParent.getUuid(), parentVersionUpdateType);
				}
			}
		}
	
		for (BaseEntity immediateParent : immediateParentsToBeUpdatedByUuid.values()) {
			String oldVersionStringOfParent = immediateParent.getVersion();
			VersionUpdateType parentVersionUpdateType = versionToUpdateForParentByUuid.get(immediateParent.getUuid());
			// The version is incremented in place on the parent object, exactly once per parent,
			// however many of its children changed.
			immediateParent.getVersionObject().incrementVersionField(parentVersionUpdateType);
			
			logger.info("Auto version update: The version of parent '" + immediateParent.getName() + "' of type '" + immediateParent.getDisplayName() + 
					"' was changed from '" + oldVersionStringOfParent + "' to '" + immediateParent.getVersion() + " due to import.");
		}
		
		// Parents skipped because they are in the import are not counted.
		return immediateParentsToBeUpdatedByUuid.size();
	}
	
	
	/*
	 * @see DARFacade#verifyDarDependencies(byte[])
	 */
	@Override
	public List<DependencyMismatchInfo> verifyDarDependencies(byte[] bytes) {
		FileOutputStream fos = null;
		File tempDarFile = null;
		try {
            File temporaryDirectory = ExecutionUtils.getTempDir();
            // Same temp-file handling as getDarObjectNames, with a different prefix.
            tempDarFile = File.createTempFile("packDef", ".dar", temporaryDirectory);
			fos = new FileOutputStream(tempDarFile);
			fos.write(bytes);
			return verifyDarDependenciesFromFile(tempDarFile);

		} catch (Exception e) {
			if (e instanceof EJBTransactionRolledbackException && e.getCause() != null && e.getCause() instanceof DarException) {
				throw (DarException) e.getCause();
			}
			throw new DarException("Failed to read pack contents from imported DAR", e);
		} finally {
			close(fos);
			if (tempDarFile != null) {
				tempDarFile.delete();
			}
		}
	}
	
	/*
	 * @see DARFacade#verifyDarDependenciesFromFile(File)
	 */
	@Override
	public List<DependencyMismatchInfo> verifyDarDependenciesFromFile(File darFile) {
        // As in getDarObjectNamesFromFile, the path is discarded and the call runs before the
        // archive is read.
        dbUpgrader.getUpgradePath(darFile, UpgradersRegistry.ArtifactType.DAR);
		return dar.verifyPackDependencies(darFile);
	}
	
	
	// Maps an entity to the facade for its type using instanceof checks in this order; any other
	// type, or a null entity, yields null.
	@Override
	public ServerBaseEntityFacade getEntitySpecificFacade(BaseEntity baseEntity) {
		if (baseEntity instanceof CacheQuery) {
			return cacheQueryFacade;
        } else if (baseEntity instanceof DataProviderType) {
			return dataProviderTypeFacade;
		} else if (baseEntity instanceof RemoteSystemType) {
			return remoteSystemTypeFacade;
        } else if (baseEntity instanceof Category) {
            return categoryFacade;
		} else if (baseEntity instanceof Policy) {
			return policiesFacade;
		} else if (baseEntity instanceof FunctionDefinition) {
			return functionFacade;
		} else if (baseEntity instanceof DictionaryEntry) {
			return dictionaryEntryFacade;
		} else if (baseEntity instanceof CommandDefinition) {
			return commandFacade;
		} else if (baseEntity instanceof Filter) {
			return filterFacade;
		} else if (baseEntity instanceof Finder) {
			return finderFacade;
		} else if (baseEntity instanceof TabularWorkflow) {
			return workflowFacade;
		} else if (baseEntity instanceof Scheme) {
			return schemeFacade;
		}
		
		return null;
	}
	

}
