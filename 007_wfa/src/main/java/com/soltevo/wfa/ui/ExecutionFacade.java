package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.ui.domain.cache.CacheTable;

import java.util.List;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;
import org.w3c.dom.Document;

/**
 * Class providing facade methods for Execution and Acquisitions.
 */
@Local
@RemoteDestination
public interface ExecutionFacade {

    /**
     * This interface is a local EJB view and a Granite remote destination, so every argument and
     * return type here must also be transferable to remote clients.
     */
    public abstract List<Scheme> getAllSchemes();

    /**
     * Get the contents of the cache table.
     *
     * @param dictionaryEntryId the dictionary entry ID
     * @return the cache table
     */
    public CacheTable getCacheTable(int dictionaryEntryId);

    /**
     * Get all data sources.
     *
     * @return XML document listing detailed information on all data sources in the system.
     */
    public Document getAllDataSources();

    /**
     * Remove data sources.
     *
     * @param idsToDelete the ids of the data source infos to delete.
     */
    public void removeDataSourceInfos(int[] idsToDelete);

    /**
     * Get the acquisition history for a data source.
     *
     * @param dataSourceId    The ID of desired data source info.
     * @param cachingSchemeId The ID of the scheme the acquisitions were made for.
     * @param resultsLimit    maximum number of rows to show.
     * @return XML document listing detailed information on all acquisitions performed by a data source.
     */
    public Document getDataSourceAcquisitionHistory(int dataSourceId, int cachingSchemeId, int resultsLimit);

    /**
     * Acquire data for a data source from a server.
     *
     * @param dataSourceId The ID of desired data source info.
     * @param schemeId     The ID of the scheme to acquire the data into.
     */
    public void acquireNow(int dataSourceId, int schemeId);

    /**
     * Get the data source info for a given data source info ID.
     *
     * @param dataSourceInfoId The ID of a data source info.
     * @return the data source info.
     */
    public DataSourceInfo getDataSourceInfo(int dataSourceInfoId);

    /**
     * Update the data source for a given data source info ID.
     *
     * @param dataSourceInfo The data source info.
     * @return the persisted data source info ID.
     */
    public int saveDataSourceInfo(DataSourceInfo dataSourceInfo);

    /**
     * Validates Cache Specific Table Query.
     *
     * @param cacheQuery      Cache Query Object to be validated.
     * @param dataProviderType Data Source Type Object to associate Cache Query with.
     */
    public void validateCacheQuery(CacheQuery cacheQuery, DataProviderType dataProviderType);

    /**
     * The scheme is given by its name, not by its id.
     */
    public void resetScheme(String schemeToBeReset);

    /**
     * Waits for first acquisition of a data source info to be complete.
     *
     * @param dataSourceId ID of the data source info.
     * @param numOfSeconds number of seconds to wait before failing.
     */
    public void waitForFirstAcquisitionToComplete(int dataSourceId, int numOfSeconds);

    /**
     * Removes all data sources, schemes and credentials
     */
    public void removeAllDataSourcesSchemesAndCredentials();

    /**
     * Return credential summary
     */
    public Document getAllCredentials();

    /**
     * Add new credential
     *
     * @param commandCredential
     */

    public void addCredentials(CommandCredential commandCredential);

    /**
     * Validate and update a credential
     *
     * @param commandCredential
     */

    public void validateAndUpdateCredential(CommandCredential commandCredential);

    /**
     * Returns credential object of credential id
     *
     * @param credentialId
     */

    public CommandCredential getCredentials(int credentialId);

    /**
     * Delete credentials associated to the credential ids
     *
     * @param idsToDelete
     */
    public void removeCredentials(int[] idsToDelete);

    /**
     * Method to validate a credential just added or updated.
     *
     * @param commandCredential
     */

    public void validateCredential(CommandCredential commandCredential);

    /**
     * Method to validate a credential just added or updated.
     *
     * @param ipAddress
     * @param remoteSystem
     */

    public CommandCredential validateCredential(String ipAddress, RemoteSystemType remoteSystem);

    /**
     * Get server IP address.
     *
     * @return the IP address of the server.
     */
    public String getServerIP();

    /**
     * Checks if log viewer is enabled or not
     */
    public boolean isLogViewerEnabled();

}
