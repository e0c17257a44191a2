/*
 * Provides the generic entity operations that each concrete facade inherits. Subclasses supply
 * getDao and getXmlPrinter, and almost every call is delegated to that DAO. Locking and unlocking
 * first check the current user's role, the entity's certification and the installed license type.
 * Saving finds out whether the stored version changed before writing, then bumps each immediate
 * parent's version to match. Removal first checks whether any entity belongs to a pack, and
 * saveEntityPreCheckVersion previews the parent version bumps without changing them.
 */
package com.soltevo.wfa.ui;

import com.google.common.base.Joiner;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.entity.VersionUpdateType;
import com.soltevo.wfa.common.entity.VersionValidator;
import com.soltevo.wfa.common.entity.visitor.LockingVisitor;
import com.soltevo.wfa.common.license.License;
import com.soltevo.wfa.common.license.LicenseType;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.ui.domain.ImmediateParentInfo;
import com.soltevo.wfa.ui.utils.XmlPrinter;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.interceptor.Interceptors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

@Interceptors({ ExceptionLoggingInterceptor.class })
public abstract class BaseEntityFacadeImpl<T extends BaseEntity> implements ServerBaseEntityFacade<T> {
	@EJB
	protected UsersDao usersDao;
	
	@EJB
	protected WfaLicenseService wfaLicenseService;
	
	@EJB
	protected DARFacade darFacade;

	@EJB
	protected PackDao packDao;

	private static final Logger logger = Logger.getLogger(BaseEntityFacadeImpl.class);
	
	// Placeholder reported as a parent's proposed version by saveEntityPreCheckVersion when the
	// child's change requires no parent bump.
	private static final String NO_VERSION_CHANGE = "NA";
	
	public static final String COMMUNITY_OBJECT_UNLOCK_INCORRECT_USER_MESSAGE = "Only the Architect who imported a community-certified pack can unlock it and its entities.";
	
	public static final String COMMUNITY_OBJECT_UNLOCK_NETAPP_LICENSE_MESSAGE = "A NetApp license cannot unlock a community-certified pack and its entities.";
	
	public static final String COMMUNITY_OBJECT_UNLOCK_PS_LICENSE_MESSAGE = "A PS license cannot unlock a community-certified pack and its entities.";
	
	public BaseEntityFacadeImpl() {
	}
		
	@Override
	public void lockEntity(int entityId) {
		User user = usersDao.getCurrentUser();
		BaseEntity baseEntity = getById(entityId);
		
		validateUserLockingPermissions(user, baseEntity);
		
		// The DAO traversal applies the visitor starting at entityId; the certification stamped
		// comes from the license (see getCertification) and the lock owner is the current user's
		// name.
		getDao().traverseAndVisit(entityId, new LockingVisitor(getCertification(), user.getName()));
	}

	@Override
	public void unlockEntity(int entityId) {
		User user = usersDao.getCurrentUser();
		BaseEntity baseEntity = getById(entityId);

		validateUserUnlockingPermissions(user, baseEntity);

		// Unlocking goes straight to the DAO with no visitor, unlike locking.
		getDao().unlock(entityId);
	}

	@Override
	public T getById(int objectId) {
		return (T) getDao().getById(objectId);		
	}

	@Override
	public T getByUuid(String objectUuid) {
		return (T) getDao().getByUuid(objectUuid);
	}

	@Override
	public String exportEntities(List<Integer> entityIds, String fileName) {
		List<BaseEntity> entities = new ArrayList<BaseEntity>();
		for (Integer entity : entityIds) {
			// Entities are exported in the order their ids are given.
			entities.add(getById(entity));
		}
		return darFacade.createDarForDownload(entities, fileName);
	}

	@Override
	public int saveEntity(T baseEntity) {
		// Must run before save: it compares the incoming entity against the copy read back from
		// the DAO, which the save would overwrite.
		VersionUpdateType versionUpdateType = getVersionUpdateTypeAndLog(baseEntity);
		
		int saveReturnCode = getDao().save(baseEntity);
		
		// Parents are bumped only after the save call returns, using the update type computed from
		// the pre-save state.
		updateVersionsOfImmediateParents(versionUpdateType, baseEntity);
		
		return saveReturnCode;
	}

	@Override
	public T cloneEntity(int entityId) {
		return (T) getDao().clone(entityId);
	}

	@Override
	public int saveEntityAs(T baseEntity, String newName) {
		return getDao().saveAs(baseEntity, newName);
	}

	@Override
	public void removeEntitiesPreCheck(int[] entityIds) {
		for (int entityId : entityIds) {
			List<Pack> packsContainingEntity = packDao.getPacksContainingEntity(getById(entityId));

			if (packsContainingEntity != null && !packsContainingEntity.isEmpty()) {

				// Builds a comma-joined list of single-quoted pack names, e.g. packs "A" and "B"
				// give 'A','B'.
				String delimitedPackNames = Joiner.on(',').join(CollectionUtils.collect(packsContainingEntity, new Transformer() {
					@Override
					public Object transform(Object o) {
						return StringUtils.singleQuote(((Pack) o).getName());
					}
				}));

				// Stops at the first entity that belongs to any pack, so the remaining ids are not
				// checked.
				throw new WfaException(
						"Entity " + StringUtils.singleQuote(getById(entityId).getName()) + " cannot be deleted since it belongs to packs " + delimitedPackNames +
								". You can delete this entity and the contents of the pack by deleting the pack.");
			}
		}
	}

	@Override
	public void removeEntities(int[] entityIds) {
		removeEntities(entityIds, false);
	}

	@Override
	public void removeEntities(int[] entityIds, boolean fromPackDeletion) {
		// Pack deletion skips the membership check, since the packs themselves are being removed.
		if (!fromPackDeletion) {
			// The whole array is checked before any removal, so one entity in a pack prevents all
			// of the ids from being removed.
			removeEntitiesPreCheck(entityIds);
		}

		for (int entityId : entityIds) {
			getDao().removeById(entityId);
		}
	}

	@Override
	public List<T> getAllEntities() {
		return getDao().getAll();
	}

	@Override
	public Document getAllEntitiesXML() {
		return getXmlPrinter().toXml(getDao().getAll());
	}
	
	@Override
	public HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(T baseEntity) {
		// Returns an empty map by default, so getReferencingEntities and getImmediateParents
		// return nothing unless a subclass overrides one of them.
		return new HashMap();
	}

	@Override
	public List<BaseEntity> getReferencingEntities(T baseEntity) {
		// A list keeps an entity once per class group it appears in, while getImmediateParents
		// collapses repeats through a Set.
		List<BaseEntity> result = new ArrayList<BaseEntity>();
		
		for(List<BaseEntity> entityList: getReferencingEntitiesByClass(baseEntity).values()){
			result.addAll(entityList);
		}
		
		return result;
	}
	
	@Override
	public Set<BaseEntity> getImmediateParents(T baseEntity) {
		Set<BaseEntity> result = new HashSet<BaseEntity>();
		for (List<BaseEntity> entityList : getReferencingEntitiesByClass(baseEntity).values()) {
			result.addAll(entityList);
		}
		return result;
	}

	protected abstract BaseEntityDao<T> getDao();

	protected abstract XmlPrinter<T> getXmlPrinter();
	
	protected VersionUpdateType getVersionUpdateTypeAndLog(T baseEntity) {
		T baseEntityFromDB = null;

		// A non-positive id marks a new entity with no stored copy, so the update type stays
		// NO_CHANGE.
		if (baseEntity.getId() > 0) {
			baseEntityFromDB = getById(baseEntity.getId());
		}

		// Passes false, so no VersionValidator check runs on the real save path; only
		// saveEntityPreCheckVersion validates.
		VersionUpdateType versionUpdateType = getParentVersionUpdateType(baseEntity, baseEntityFromDB, false);

		if (baseEntity.getId() > 0 && baseEntityFromDB != null && !baseEntityFromDB.getVersion().equals(baseEntity.getVersion())) {
			logger.info("Manual version update: The version of element '" + baseEntity.getName() + "' of type '" + baseEntity.getDisplayName() + "' was changed from '"
					+ baseEntityFromDB.getVersion() + "' to '" + baseEntity.getVersion() + "'");
		}

		return versionUpdateType;
	}
	
	protected void updateVersionsOfImmediateParents(VersionUpdateType versionUpdateType, T baseEntity) {
		// NO_CHANGE means the child's version change does not require any parent bump.
		if (VersionUpdateType.NO_CHANGE != versionUpdateType) {
			Set<BaseEntity> immediateParents = getImmediateParents(baseEntity);
			
			logger.debug("getImmediateParents returned " + immediateParents.size() + " parents for '" + baseEntity.getName() + "'");

			for (BaseEntity immediateParent : immediateParents) {
				// Increments the parent's own Version object in place. This method makes no save
				// call for the parent.
				Version newParentVersion = immediateParent.getVersionObject();
				String oldVersionString = newParentVersion.getVersionString();
				newParentVersion.incrementVersionField(versionUpdateType);
				String newVersionString = newParentVersion.getVersionString();

				logger.info("Auto version update: The version of parent '" + immediateParent.getName() + "' of type '" + immediateParent.getDisplayName() + "' was changed from '"
						+ oldVersionString + "' to '" + newVersionString + "'");
			}
		}
	}
	
	private void validateUserUnlockingPermissions(User user, BaseEntity baseEntity) {
		// Only PS, NETAPP, COMMUNITY and USER_LOCKED entities can be unlocked; NONE and any other
		// certification are rejected for every role.
		if (baseEntity.getCertification() != Certification.PS && baseEntity.getCertification() != Certification.NETAPP
				&& baseEntity.getCertification() != Certification.COMMUNITY && baseEntity.getCertification() != Certification.USER_LOCKED) {
			throw new WfaException("Only objects in status Certification PS, USER_LOCKED, NETAPP and COMMUNITY can be unlocked");
		}
		// This check comes before the role check, so even an Admin needs a NetApp license to
		// unlock NETAPP objects.
		if (baseEntity.getCertification() == Certification.NETAPP
				&& wfaLicenseService.getLicense().getType() != LicenseType.NETAPP) {
			throw new WfaException("Only NetApp licensed installations can unlock NetApp certified objects.");
		}
		// Admins pass once the certification and NetApp checks above succeed, with no license or
		// owner check for PS, USER_LOCKED or COMMUNITY objects.
		if (user.getUserRoleType() == UserRoleType.Admin) {
			return;
		} else if (user.getUserRoleType() == UserRoleType.Architect) {
			// An Architect unlocking a NETAPP object reaches no further check here, because the
			// NetApp license was already required above.
			if (baseEntity.getCertification() == Certification.PS
					&& wfaLicenseService.getLicense().getType() != LicenseType.PS) {
				throw new WfaException("Only PS licensed installations can unlock PS certified objects.");
			}
			if (baseEntity.getCertification() == Certification.USER_LOCKED) {
				if (wfaLicenseService.getLicense().getType() == LicenseType.PS) {
					throw new WfaException("PS license cannot unlock User Locked objects");
				}
				if (wfaLicenseService.getLicense().getType() == LicenseType.NETAPP) {
					throw new WfaException("NetApp license cannot unlock User Locked objects");
				}
				// The owner comparison uses the name recorded by the locking visitor; a null
				// lockedBy never equals the user's name, so the unlock fails.
				if (!user.getName().equals(baseEntity.getLockedBy())) {
					throw new WfaException("Only the Architect who locked an object can unlock it");
				}
			}
			if (baseEntity.getCertification() == Certification.COMMUNITY) {
				if (wfaLicenseService.getLicense().getType() == LicenseType.PS) {
					throw new WfaException(COMMUNITY_OBJECT_UNLOCK_PS_LICENSE_MESSAGE);
				}
				if (wfaLicenseService.getLicense().getType() == LicenseType.NETAPP) {
					throw new WfaException(COMMUNITY_OBJECT_UNLOCK_NETAPP_LICENSE_MESSAGE);
				}
				if (!user.getName().equals(baseEntity.getLockedBy())) {
					throw new WfaException(COMMUNITY_OBJECT_UNLOCK_INCORRECT_USER_MESSAGE);
				}
			}
		} else {
			throw new WfaException("User is not allowed to unlock entities");
		}
	}
	
	private void validateUserLockingPermissions(User user, BaseEntity baseEntity) {
		// Both roles may lock, but only objects that are still uncertified (NONE).
		if (user.getUserRoleType() == UserRoleType.Architect || user.getUserRoleType() == UserRoleType.Admin) {
			if (baseEntity.getCertification() != Certification.NONE) {
				throw new WfaException("Only objects with Certification NONE can be locked.");
			}
		} else {
			throw new WfaException("User is not allowed to lock entities.");
		}
	}
	
	// The certification stamped on lock follows the license: PS gives PS, NETAPP gives NETAPP, and
	// any other license gives USER_LOCKED.
	private Certification getCertification() {
		License license = wfaLicenseService.getLicense();
		if (license.getType() == LicenseType.PS) {
			return Certification.PS;
		} else if (license.getType() == LicenseType.NETAPP) {
			return Certification.NETAPP;
		} else {
			return Certification.USER_LOCKED;
		}
	}
	
	@Override
	public List<ImmediateParentInfo> saveEntityPreCheckVersion(T baseEntity) {
		T baseEntityFromDB = null;
		
		//If entity is new the id should be ignored
		if (baseEntity.getId() > 0) {
			baseEntityFromDB = getById(baseEntity.getId());
		}
		
		// Passes true, so the version is validated against the stored copy, or against null for a
		// new entity, before any preview is built.
		VersionUpdateType versionUpdateType = getParentVersionUpdateType(baseEntity, baseEntityFromDB, true);
		
		Set<BaseEntity> immediateParents = getImmediateParents(baseEntity);
		List<ImmediateParentInfo> immediateParentInfos = new ArrayList<ImmediateParentInfo>();
		
		// Stays "NA" for every parent when the update type is NO_CHANGE.
		String autoUpdatedVersion = NO_VERSION_CHANGE;
		
		for (BaseEntity immediateParent : immediateParents) {
			if (VersionUpdateType.NO_CHANGE != versionUpdateType) {
				// Builds a fresh Version from the parent's version string, so the proposed bump
				// leaves the parent itself unchanged.
				Version parentProposedVersion = new Version(immediateParent.getVersion());
				parentProposedVersion.incrementVersionField(versionUpdateType);
				autoUpdatedVersion = parentProposedVersion.getVersionString();
			}
			
			ImmediateParentInfo immediateParentInfo = new ImmediateParentInfo(immediateParent.getId(), immediateParent.getDisplayName(), immediateParent.getName(), immediateParent.getCertification(),
																			  immediateParent.getVersion(), autoUpdatedVersion);
			
			logger.debug(immediateParentInfo.toString());
			immediateParentInfos.add(immediateParentInfo);
		}
		
		return immediateParentInfos;
	}
	
	// Returns NO_CHANGE whenever there is no stored copy. Otherwise the child's Version decides
	// the parent update type by comparing itself with the stored Version.
	protected VersionUpdateType getParentVersionUpdateType(T childEntity, T childEntityFromDB, boolean verifyVersion) {
		Version version = childEntity.getVersionObject();
		logger.debug("Updated version of '" + childEntity.getId() + "' =" + childEntity.getVersion());
		
		VersionUpdateType versionUpdateType = VersionUpdateType.NO_CHANGE;
		
		if (childEntityFromDB != null) {
			logger.debug("Version of '" + childEntity.getId() + "' in DB :" + childEntityFromDB.getVersion());
		}

		if (verifyVersion) {
			VersionValidator versionValidator = new VersionValidator(childEntityFromDB);
			versionValidator.validate(childEntity);
		}

		if (childEntityFromDB != null) {
			versionUpdateType = version.determineParentUpdateType(childEntityFromDB.getVersionObject());
			logger.debug("Parents for '" + childEntity.getId() + "' to be updated by " + versionUpdateType.toString());
		}
		
		return versionUpdateType;
	}

	@Override
	public void flushChanges() {
		getDao().flushChanges();
	}
}
