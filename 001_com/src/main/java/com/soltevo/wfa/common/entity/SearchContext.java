/*
 * Search scopes; toString returns the exact constant name.
 */
package com.soltevo.wfa.common.entity;

public enum SearchContext {
    ALL,
    FINDERS,
    FILTERS,
    WORK_FLOWS,
    CATEGORIES,
    POLICIES,
    FUNCTIONS,
    COMMANDS,
    DICTIONARY_ENTRIES,
    EXECUTION_STATUS,
    CACHE_QUERIES,
    STORE,
    SCHEMES,
    REMOTE_SYSTEM_TYPES,
    PACKS;

    @Override
    public String toString() {
        // Returns e.g. "WORK_FLOWS", so the text round-trips through valueOf.
        return this.name();
    }
}
