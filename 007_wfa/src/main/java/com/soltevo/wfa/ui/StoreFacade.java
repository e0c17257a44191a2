/*
 * Remote contract for the pack store, covering its configuration and pack lookups. Listing returns
 * DOM Documents, while single-pack and uuid lookups return StorePack objects.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.store.StoreConfigurationDto;
import com.soltevo.wfa.store.StorePack;

import java.util.List;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;
import org.w3c.dom.Document;

@Local
@RemoteDestination
public interface StoreFacade {

    StoreConfigurationDto getStoreConfiguration();

    void saveStoreConfiguration(StoreConfigurationDto storeConfiguration);

    Document getAllLatestPacks(Boolean forceRefresh);

    Document getPackXmlById(int packId);

    StorePack getPackById(int packId);

    List<StorePack> getPacksByUuid(String packUuid);
}
