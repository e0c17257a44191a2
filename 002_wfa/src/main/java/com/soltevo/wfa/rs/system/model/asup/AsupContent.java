package com.soltevo.wfa.rs.system.model.asup;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Indicates the type of content.
 * 
 * <p>
 * The different types are:<br>
 * <ul>
 * <li><i>CONFIGURATION_ONLY</i> - Includes configuration details only</li>
 * <li><i>INCLUDE_CACHE_DATA</i> - Includes configuration details along with cache data</li>
 * <li><i>INCLUDE_CACHE_DEBUG_DATA</i> - Includes configuration details along with cache and debug data</li>
 * </ul>
 * </p>
 */
@XmlEnum
public enum AsupContent {
    /**
     * Constant names are the wire values. The constants run from least to most data, and each one
     * includes everything the one before it does.
     */
    CONFIGURATION_ONLY,
    INCLUDE_CACHE_DATA,
    INCLUDE_CACHE_DEBUG_DATA
}
