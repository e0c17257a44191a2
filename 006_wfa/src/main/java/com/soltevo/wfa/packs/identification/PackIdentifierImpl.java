/*
 * Takes the entities a provider reports as unidentified, removes four fixed UUIDs, writes a
 * warning that lists the rest except categories, and returns them keyed by UUID. No pack data is
 * read or written in the shown code; the only side effects are the log entry and the removals from
 * the provider's map.
 */
package com.soltevo.wfa.packs.identification;

import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.packs.PackDao;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

@Stateless
public class PackIdentifierImpl implements PackIdentifier{

	private static final Logger logger = Logger.getLogger(PackIdentifierImpl.class);

	
	@EJB
	private PackDao packDao;
	
	/**
	 * Logs the provided entities, apart from internal content, as unidentified and returns them.
	 */
	@Override
	public Map<String, UnidentifiedEntityInfo> identifyAndPersistPacks(UnidentifiedContentProvider unidentifiedContentProvider) {
		// The map from the provider is edited in place by removeInternalContent; this code does
		// not copy it.
		Map<String, UnidentifiedEntityInfo> unidentifedEntityInfosByUuid= unidentifiedContentProvider.getUnidentifiedEntities();
		removeInternalContent(unidentifedEntityInfosByUuid);
		if(unidentifedEntityInfosByUuid.isEmpty()) {
			// Collections.emptyMap is immutable, so callers cannot add to this result.
			return Collections.emptyMap();
		}

		Set<String> uuidsOfNetappContent = unidentifedEntityInfosByUuid.keySet();
		// A copy of the keys, so later edits to the map do not change the set being reported.
		Set<String> unidentifiedUuids = new HashSet<>(uuidsOfNetappContent);

		if (!unidentifiedUuids.isEmpty()) {
			processUnidentifiedEntities(unidentifiedUuids, unidentifedEntityInfosByUuid);
		}
		// Nothing is taken out of unidentifiedUuids while processing, so every remaining entry,
		// categories included, is returned in a new HashMap.
		return getUnidentifiedSet(unidentifiedUuids, unidentifedEntityInfosByUuid);
	}

	/**
	 * Builds a fresh map; a UUID that is absent from fullSetOfEntities maps to null.
	 */
	private Map<String, UnidentifiedEntityInfo> getUnidentifiedSet(Set<String> unidentifiedDbUuids, Map<String, UnidentifiedEntityInfo> fullSetOfEntities) {
		Map<String, UnidentifiedEntityInfo> unidentifiedEntityInfosByUuid = new HashMap<>();
		for (String entityUuid :unidentifiedDbUuids) {
			unidentifiedEntityInfosByUuid.put(entityUuid, fullSetOfEntities.get(entityUuid));
		}
		return unidentifiedEntityInfosByUuid;
	}

	// entities with these UUIDs are never reported as unidentified
	private void removeInternalContent(Map<String, UnidentifiedEntityInfo> unidentifedEntityInfosByUuid) {
		unidentifedEntityInfosByUuid.remove("4e657680-686e-4fd1-a979-cb5742fcfffd");
		unidentifedEntityInfosByUuid.remove("228d8023-547e-4089-bb7b-1f865cc4b8f4");
		
		unidentifedEntityInfosByUuid.remove("f9d4bed2-9601-4a55-86b0-f5ab91260400");
		unidentifedEntityInfosByUuid.remove("aa02cf4a-c17d-40e1-bd22-8bc89a5c2697");
	}

	private void processUnidentifiedEntities(Set<String> unidentifiedDbUuids, Map<String, UnidentifiedEntityInfo> netappCertifiedImportedFromStore) {
		String messagePrefix = "Following entities have not been identified as belonging to a specific NetApp certified pack from store. It is possible that a pack "
				+ "was imported and some of its entities was partially deleted and hence the remaining entities could not be identified.\n";
		
		StringBuilder builder = new StringBuilder();
		for (String unidentifiedDbUuid : unidentifiedDbUuids) {
			UnidentifiedEntityInfo unidentifiedEntityInfo = netappCertifiedImportedFromStore.get(unidentifiedDbUuid);
			// Categories are recognized by comparing the display name with Category's simple class
			// name. They are left out of the log but stay in the returned map.
			if (unidentifiedEntityInfo.getClassDisplayName().equals(Category.class.getSimpleName())) {
				continue;
			}
			builder.append("Entity type: ").append(unidentifiedEntityInfo.getClassDisplayName()).append(", Name: ").append(unidentifiedEntityInfo.getName()).append(", UUID: ").
				append(unidentifiedEntityInfo.getUuid()).append(", Version: ").append(unidentifiedEntityInfo.getVersion()).append("\n");
			}
		// The warning is written only if at least one entity line was added.
		if (!builder.toString().isEmpty()) {
			logger.warn(messagePrefix + builder.toString());
		}
	}

	
}
