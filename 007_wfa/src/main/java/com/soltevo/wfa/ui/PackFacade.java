package com.soltevo.wfa.ui;

import com.soltevo.wfa.packs.DependencyMismatchInfo;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackMemberInfo;
import com.soltevo.wfa.ui.domain.dar.DarEntityInfo;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

/**
 * Facade for pack administration
 *
 */
@Local
@RemoteDestination
public interface PackFacade extends ServerBaseEntityFacade<Pack> {
    /**
     * Retrieves the members of the pack with the given id.
     * @param packId
     * @return Set contains PackMemberInfo
     */
    public Set<PackMemberInfo> getMembersOfPack(int packId);

    /**
     *  Saves the showWorkflowsInPortal flag for a list of packs
     *
     * @param packs list of packs
     */
    void saveShowWorkflowsInPortalForPacks(final List<Pack> packs);

    /**
     * The pack with packId is written to the given folder on the server.
     */
    public void exportToServerFolder(int packId, String location);

    public List<DependencyMismatchInfo> verifyDarDependenciesFromServerFolder(String location);

    public List<DarEntityInfo> getEntitiesFromServerFolder(String location);

    List<DarEntityInfo> importFromServerFolder(String location);

    /**
     * entityType names the kind of entity that entityId refers to. The other entity methods take
     * the same pair.
     */
    Set<Pack> getEligiblePacksForEntity(int entityId, String entityType);

    List<Pack> getPacksContainingEntity(int entityId, String entityType);

    /**
     * packId gives the pack whose context the dependent entities are listed in.
     */
    Set<PackMemberInfo> getDependentEntitiesForDisplay(int entityId, String entityType, int packId);

    void addEntityToPack(int entityId, String entityType, int packId);

    void removeEntityFromPack(int entityId, String entityType, int packId);
}
