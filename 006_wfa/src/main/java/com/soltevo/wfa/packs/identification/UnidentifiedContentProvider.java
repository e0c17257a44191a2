package com.soltevo.wfa.packs.identification;

import java.util.Map;

/**
 * This interface provides unidentified entities. 
 */
public interface UnidentifiedContentProvider {

	/**
	 * Returns entities keyed by UUID. The identifier removes entries from this same map.
	 */
	Map<String, UnidentifiedEntityInfo> getUnidentifiedEntities();
	
}
