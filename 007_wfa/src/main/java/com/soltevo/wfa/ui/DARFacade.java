package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.packs.DependencyMismatchInfo;
import com.soltevo.wfa.ui.domain.dar.DarEntityInfo;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

/**
 * Local EJB view of DAR handling, also published as a GraniteDS remote destination so remote
 * clients can call these methods directly. Most reads, imports and dependency checks come in two
 * forms, one taking the DAR as a byte array and one taking a File. Export methods return a file
 * handle string for download, not the DAR contents.
 */
@Local
@RemoteDestination
public interface DARFacade {
    /**
     * Get the list of entity data from a DAR file. The byte array represents the bytes in the DAR.
     * @param darBytes the DAR bytes
     * @return the Dar data, as {@link DarEntityInfo} objects
     */
    List<DarEntityInfo> getDarObjectNames(byte[] darBytes);

    /**
     * Get the list of entity data from a DAR file
     * @param darFile the DAR file
     * @return the Dar data, as {@link DarEntityInfo} objects
     */
    List<DarEntityInfo> getDarObjectNamesFromFile(File darFile);

    /**
     * Import a dar file from bytes
     * @param darBytes the DAR bytes
     */
    void importDarBytes(byte[] darBytes);

    /**
     * Import a dar from file
     * @param darFile the DAR file
     */
    List<DarEntityInfo> importDarFromFile(File darFile);

    /**
     * Create a local file handle for the dar
     * @param darPath the path to the dar
     * @return the local file handle string
     */
    String createNamedDarForDownload(String darPath);

    /**
     * Create a downloadable DAR file
     * @param darEntities the entities to add to the dar
     * @param darName the name of the dar
     * @return the downloadable file handle string
     */
    String createDarForDownload(List<? extends BaseEntity> darEntities, String darName);

    /**
     * Create a downloadable DAR file
     * @param name the name of the DAR
     * @return the downloadable file handle string
     */
    String createDarForDownload(String name);

    /**
     * Get the product software version
     * @return the version string of the product
     */
    String getProductSoftwareVersion();

    /**
     * Get a Base Entity by UUID
     * @param uuid the uuid of the entity
     * @return the entity object
     */
    BaseEntity getEntityByUUID(String uuid);

    /**
     * Autoupdate the version of all entities impacted by one of the entity in the DarEntityInfo graph.
     * @param darEntityInfoList the list of darEntityInfos in the DAR
     * @param entitiesNeedingVersionUpdate the entites requiring versions to be updating
     * @return the number of entities updated
     */
    int autoUpdateVersionOfImmediateParents(final List<DarEntityInfo> darEntityInfoList, Set<BaseEntity> entitiesNeedingVersionUpdate);

    /**
     * Get the dependency mismatch info for the list of dar entities
     * @param darBytes the dar bytes
     * @return the list of dependency mismatches if any exist
     */
    List<DependencyMismatchInfo> verifyDarDependencies(byte[] darBytes);

    /**
     * Get the dependency mismatch info for the list of dar entities
     * @param darFile the dar file
     * @return the list of dependency mismatches if any exist
     */
    List<DependencyMismatchInfo> verifyDarDependenciesFromFile(File  darFile);

    /**
     * Get a facade for the entity
     * @param baseEntity the entity to find the facade for
     * @return the facade for the entity
     */
    ServerBaseEntityFacade getEntitySpecificFacade(BaseEntity baseEntity);
}
