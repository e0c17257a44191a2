/*
 * Checks Filter entities before they are accepted. validate requires a non-empty name and a
 * cacheable dictionary entry, then requires the returned attributes to include every natural key
 * that NaturalKeyCalculator computes for that entry. The static helpers let other code run single
 * checks. One demands that the returned attributes exactly equal the entry's cacheable property
 * columns plus its natural keys, for filters used by id or by natural key. Another compares
 * returned attributes and parameter names against what RestrictedFilterDao and PropertiesExpander
 * derive from the filter's SQL. The first two kinds of check throw ValidationException, and the
 * SQL comparison throws IllegalStateException.
 */
package com.soltevo.wfa.finders.model.filter;

import com.soltevo.wfa.common.entity.BaseEntityValidator;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.common.validation.ValidationUtils;
import com.soltevo.wfa.finders.crud.RestrictedFilterDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.NaturalKeyCalculator;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.util.PropertiesExpander;
import com.soltevo.wfa.util.SqlShell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterValidator implements BaseEntityValidator<Filter> {

    @Override
    public void validate(Filter filter) {
        // Both null and empty names are rejected; a name made only of blanks passes this check.
        if (filter.getName() == null || filter.getName().isEmpty()) {
            throw new ValidationException("Name is mandatory for a filter");
        }

        // The filter must already carry a dictionary entry, and only cacheable entries are
        // accepted.
        if (!filter.getDictionaryEntry().isCacheable()) {
            throw new ValidationException("Filters cannot be created for dictionary entries that are not cached.");
        }

        Set<String> naturalKeys = new NaturalKeyCalculator().calculateNaturalKeys(filter.getDictionaryEntry());
        validateAllNaturalKeysAreReturned(filter, naturalKeys);
    }

    /**
     * Needs containment, not equality, so extra returned attributes are allowed, and an empty key
     * set passes for any non-null list. Example: keys {name, scheme} with returned attributes
     * [name, size] throws because scheme is missing. The key set is returned unchanged so callers
     * can reuse it.
     */
    public static Set<String> validateAllNaturalKeysAreReturned(Filter filter, Set<String> naturalKeys) {
        if (filter.getReturnedAttributes() == null || !filter.getReturnedAttributes().containsAll(naturalKeys)) {
            throw new ValidationException("Filter '" + filter.getName() +
                    "' returned attributes does not contain all natural keys. " +
                    "Filter's returned attributes '" + filter.getReturnedAttributes() + "' , dictionary entry natural keys '" + naturalKeys + "'");
        }
        return naturalKeys;
    }

    /**
     * Computes the natural keys itself, then defers to the three-argument overload.
     */
    public static void validateAllPropertiesNaturalKeysReturned(Filter byKeyOrByIdFilter, DictionaryEntry dictionaryEntry) {
        validateAllPropertiesNaturalKeysReturned(byKeyOrByIdFilter, dictionaryEntry, new NaturalKeyCalculator().calculateNaturalKeys(dictionaryEntry));
    }

    /**
     * Uses set equality, so both missing and extra attributes fail. Example: a cacheable
     * ObjectAttribute "size", a cacheable ObjectReference whose referred column is "vm_id", and
     * natural key "name" give expected {size, vm_id, id, name}.
     */
    public static void validateAllPropertiesNaturalKeysReturned(Filter byKeyOrByIdFilter,
                                                                DictionaryEntry dictionaryEntry,
                                                                Set<String> naturalKeys) {
        Set<String> expectedReturnAttributes = getAllDictionaryEntryCacheableProperties(dictionaryEntry);
        expectedReturnAttributes.addAll(naturalKeys);
        ValidationUtils.validateSetEquals(" Filter: " + byKeyOrByIdFilter.getName() + "' is being used as a 'By id' or 'By natural key' filter, does not return all it's dictionary entry attributes: " + expectedReturnAttributes, expectedReturnAttributes, byKeyOrByIdFilter.getReturnedAttributes());
    }

    /**
     * For each cacheable property it adds the attribute name, or the referred column for a
     * reference. It adds "id" as well, which the set holds only once. With no cacheable properties
     * the result is empty and has no "id". Any property that is not an ObjectAttribute is cast to
     * ObjectReference.
     */
    public static Set<String> getAllDictionaryEntryCacheableProperties(DictionaryEntry dictionaryEntry) {
        Set<String> dictionaryEntryPropertyNames = new HashSet<>(dictionaryEntry.getDictionaryEntryProperties().size());
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntry.getDictionaryEntryProperties()) {
            if (!dictionaryEntryProperty.isCacheable()) {
                continue;
            }

            if (dictionaryEntryProperty instanceof ObjectAttribute) {
                dictionaryEntryPropertyNames.add(dictionaryEntryProperty.getName());
            } else {
                ObjectReference objectReference = (ObjectReference) dictionaryEntryProperty;
                dictionaryEntryPropertyNames.add(objectReference.getReferredColumn());
            }
            dictionaryEntryPropertyNames.add("id");
        }
        return dictionaryEntryPropertyNames;
    }

    /**
     * With a null sqlShell the DAO's single-argument overload supplies the SQL-derived attributes.
     * The DAO's list is sorted in place, so it must be mutable.
     */
    public static void validateReturnedAttributesWithSqlQuery(Filter filter, RestrictedFilterDao restrictedFilterDao, SqlShell sqlShell) {
        // compare the sorted attribute and parameter lists of the filter with those derived from its SQL
        List<String> returnedAttributes = new ArrayList<>(filter.getReturnedAttributes());
        List<String> sqlReturnedAttributes;
        if (sqlShell != null) {
            sqlReturnedAttributes = restrictedFilterDao.getReturnedAttributes(filter, sqlShell);
        } else {
            sqlReturnedAttributes = restrictedFilterDao.getReturnedAttributes(filter);
        }

        // Sorting both lists makes the comparison ignore order, but a duplicate on one side still
        // makes them differ.
        Collections
                .sort(returnedAttributes);
        Collections
                .sort(sqlReturnedAttributes);

        if (!returnedAttributes
                .equals(sqlReturnedAttributes)) {
            throw new IllegalStateException("Filter '" + filter.getName() +
                    "' has wrong returned attributes. " +
                    "SQL '" + sqlReturnedAttributes + "' , filter '" + returnedAttributes + "'");
        }

        // Placeholder names come from PropertiesExpander applied to the query text. They are
        // copied into a list so they can be sorted and compared with the names of the filter's
        // declared Parameters.
        List<String> sqlParameters = new ArrayList<>(PropertiesExpander.getProperties(filter.getQuery()));
        List<String> parameters = new ArrayList<>();
        for (Parameter parameter : filter.getParameters()) {
            parameters.add(parameter.getName());
        }
        Collections.sort(sqlParameters);
        Collections.sort(parameters);
        if (!parameters.equals(sqlParameters)) {
            throw new IllegalStateException("Filter '" + filter.getName() +
                    "' has wrong input parameters. " +
                    "SQL '" + sqlParameters + "' , filter '" + parameters + "'");
        }
    }
}
