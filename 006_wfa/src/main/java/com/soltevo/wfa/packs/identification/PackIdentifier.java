package com.soltevo.wfa.packs.identification;

import java.util.Map;

import javax.ejb.Local;

/**
 * This interface is responsible for identifying packs from the various pack data objects 
 */
@Local
public interface PackIdentifier {

	/**
	 * Determines which of the provided entities could not be identified as belonging to a pack.
	 * @param unidentifiedContentProvider contains all content info to be used for identifying the pack data objects
	 * @return map of unidentified entities (uuid and other details)
	 */
	Map<String, UnidentifiedEntityInfo> identifyAndPersistPacks(UnidentifiedContentProvider unidentifiedContentProvider);


}
