/*
 * Contract for building Filter objects from a DictionaryEntry: either a bundle of query variants
 * at once, or one filter from Criteria.
 */
package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Filter;

public interface FilterQueryCalculator {
    FilterQueryBuilderResults getFilterQueries(DictionaryEntry dictEntity);

    Filter getCriteriaFilter(Criteria criteria, DictionaryEntry dictEntity);
}
