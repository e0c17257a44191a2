package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.util.SqlShell;

import java.util.List;

import javax.ejb.Local;

/**
 * Derives a filter's returned attributes by describing its query. Unlike the other DAOs, it does
 * not extend BaseEntityDao.
 */
@Local
public interface RestrictedFilterDao {
    /**
     * Replaces the filter's returned attributes with the described column names.
     */
    void recalculateFilterReturnedAttributes(Filter filter);
    /**
     * Opens and closes its own shell on the restricted data source.
     */
    List<String> getReturnedAttributes(Filter filter);

    /**
     * Gets {@link com.soltevo.wfa.finders.model.filter.Filter#getReturnedAttributes()} of the given input ONLY by
     * executing a {@link SqlShell#describeQuery(String)} on it
     *
     * Note: Does not assume or include any previous values in {@link com.soltevo.wfa.finders.model.filter.Filter#getReturnedAttributes()}!
     * @param localSqlShell shell of local datasource
     * @return the candidate attributes for {@link com.soltevo.wfa.finders.model.filter.Filter#setReturnedAttributes(Set)}
     */
    List<String> getReturnedAttributes(Filter filter, SqlShell localSqlShell);
}
