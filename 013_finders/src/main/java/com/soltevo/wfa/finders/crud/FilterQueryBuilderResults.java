/*
 * Holds a base query string and three Filter objects, as returned by
 * FilterQueryCalculator.getFilterQueries; only the constructor sets them, and getters read them.
 */
package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.finders.model.filter.Filter;

public class FilterQueryBuilderResults {

    private String filterBaseQuery;
    private Filter filterById;
    private Filter filterByKey;
    private Filter filterByKeyNKAttributesOnly;

    public FilterQueryBuilderResults(String filterBaseQuery, Filter filterById, Filter filterByKey,
            Filter filterByKeyNKAttributesOnly) {
        this.filterBaseQuery = filterBaseQuery;
        this.filterById = filterById;
        this.filterByKey = filterByKey;
        this.filterByKeyNKAttributesOnly = filterByKeyNKAttributesOnly;
    }

    public String getFilterBaseQuery() {
        return filterBaseQuery;
    }


    public Filter getFilterById() {
        return filterById;
    }

    public Filter getFilterByKey() {
        return getFilterByKey(false);
    }

    /**
     * The no-argument overload passes false and so returns filterByKey; passing true returns
     * filterByKeyNKAttributesOnly instead.
     */
    public Filter getFilterByKey(boolean nKAttributesOnly) {
        if (nKAttributesOnly) {
            return filterByKeyNKAttributesOnly;
        } else {
            return filterByKey;
        }
    }
}
