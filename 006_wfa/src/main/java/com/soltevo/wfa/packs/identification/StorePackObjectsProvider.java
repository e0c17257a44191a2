package com.soltevo.wfa.packs.identification;

import com.soltevo.wfa.store.StorePack;

import java.util.List;

/**
 * This interface collects all the StorePack objects if exist
 */
public interface StorePackObjectsProvider {

	/**
	 * Gets all StorePacksObjects
	 *
	 * @return The list of store packs objects.
	 */
	List<StorePack> getStorePacks();
	
}
