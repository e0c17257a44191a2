/*
 * Builds display rows from the entities in a pack. The pack overload asks the DAO for the members
 * to display and passes that set to the set overload. The set overload copies each entity's id,
 * name, description, uuid, certification and version, plus its runtime class name, into one
 * PackMemberInfo.
 */
package com.soltevo.wfa.ui.convert;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.packs.PackMemberInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Converts pack member entities into table rows ({@link PackMemberInfo}).
 */
public class PackConverter {

	/**
	 * Convert the members of a pack into table row objects.
	 */
	public static Set<PackMemberInfo> fromEntity(Pack pack, PackDao packDao)
	{
		return fromEntity(packDao.getPackMembersForDisplay(pack));
	}

	/**
	 * The result is a HashSet, so input order is lost and rows equal under PackMemberInfo's equals
	 * merge into one. An empty input gives an empty set, and a null set throws when the loop
	 * starts.
	 */
	public static Set<PackMemberInfo> fromEntity(Set<BaseEntity> entities)
	{
		Set<PackMemberInfo> packMemberInfos = new HashSet<PackMemberInfo>();

		for (BaseEntity baseEntity : entities)
		{
			// The last column is the runtime class name without its package, so each entity
			// subclass shows its own name.
			PackMemberInfo packMemberInfo = new PackMemberInfo(baseEntity.getId(), baseEntity.getName(), baseEntity.getDescription(), baseEntity.getUuid(), baseEntity.getCertification(), baseEntity.getVersion(), baseEntity.getClass().getSimpleName());

			packMemberInfos.add(packMemberInfo);
		}

		return packMemberInfos;
	}
}
