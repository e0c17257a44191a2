package com.soltevo.wfa.ui;

import com.soltevo.wfa.ui.domain.inventory.InventoryData;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

/***
 * Inventory facade
 */
@Local
@RemoteDestination
public interface InventoryFacade {
    /**
     * Returns the inventory data for the given dictionary entry id
     *
     * @param dictionaryEntryId the id of the requested dictionary entry
     * @param maxResults        maximum number of results
     * @param startRowNumber    the starting row number
     * @param endRowNumber      the ending row number
     * @return InventoryData
     * @throws Exception, if dictionary entry does not exist or is not cacheable
     */
    public InventoryData getInventoryData(final int dictionaryEntryId, final int maxResults, final int startRowNumber, final int endRowNumber) throws Exception;
}
