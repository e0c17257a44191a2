package com.soltevo.wfa.asup.dto;

/**
 * Defines the content that is going to be inserted into the asup archive.
 */
public enum AsupContent {
    /**
     * Only configuration files.
     */
    CONFIGURATION_ONLY,
    
    /**
     * Configuration and cache data.
     */
    INCLUDE_CACHE_DATA,
    
    /**
     * Configuration, cache data and cache debugging data.
     */
    INCLUDE_CACHE_DEBUG_DATA
}
