package com.soltevo.wfa.packs;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.util.SqlShell;
import com.seldania.util.MapOfSets;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Interface for Pack data access.
 * <p>
 * This interface provides methods to access Packs from database.
 * 
 * 
 */
@Local
public interface PackDao extends BaseEntityDao<Pack>
{
    /**
     * DependencyGenerator iterates the result, so it must be a list, possibly empty, and not null.
     */
    public List<Pack> getPacksContainingEntity(BaseEntity entity);

    /**
    * Get the entities which are part of the given pack.
    */
    public Set<BaseEntity> getPackMembers(Pack pack);

    /**
    * Get the entities which are part of the given pack, for display.
    */
    public Set<BaseEntity> getPackMembersForDisplay(Pack pack);

    /**
     * This is an int count of members.
     */
    public int getPackMemberCount(Pack pack);

    public void setPackMembers(Pack pack, Set<BaseEntity> packMembers);

    public List<Pack> getByCertification(Certification certification);

    public MapOfSets<String, Integer> getAllPackEntityIdsByClass(SqlShell sqlShell);

    public MapOfSets<String, BaseEntity> getPackMembersByClass(Pack pack);

    public MapOfSets<String, BaseEntity> getSpecifiedPackMembersByClass(List<EntityInfo> entityInfoList);

}
