/*
 * Static helpers: one builds an unsaved Filter bound to a dictionary entry, the other escapes
 * parameter values for MySQL in place.
 */
package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterUtils {
    public static Filter getBaseFilterObject(DictionaryEntry dictionaryEntry, FilterType filterType, List<String> columnNames) {
        //create the set of returned attributes
        Set<String> columnNamesSet = new HashSet<>();
        // Copying into a HashSet drops duplicate column names and loses the list order.
        columnNamesSet.addAll(columnNames);

        //create the filter object
        Filter filter = new Filter();

        filter.setName("Filter for " + dictionaryEntry.getSchemeDotTypeName());
        filter.setDescription("Filter for " + dictionaryEntry.getSchemeDotTypeName());
        filter.setDictionaryEntry(dictionaryEntry);
        filter.setFilterType(filterType);
        filter.setReturnedAttributes(columnNamesSet);

        return filter;
    }

    public static Map<String, String> escapeParameterValues(final Map<String, String> parameterValues) {
        // Each value is replaced by putting onto its existing key while iterating, so the given
        // map itself is modified and returned, not a copy.
        for (Map.Entry<String, String> entry : parameterValues.entrySet()) {
            parameterValues.put(entry.getKey(), StringUtils.escapeForMySql(entry.getValue()));
        }

        return parameterValues;
    }
}
