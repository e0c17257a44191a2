package com.soltevo.wfa.common.persistence;

import java.util.List;

import javax.persistence.Query;

/**
 * Utility methods that run a query and cast its results to the caller's type.
 */

public class HibernateUtils {

    /**
     * Returns a result list for a given query and casts the results to the caller's type
     * @param query the query to be executed
     * @return the list of results
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getResultListAndCast(Query query) {
        // The cast is unchecked: a wrong T shows up as ClassCastException only where the caller
        // uses an element.
        return query.getResultList();
    }

    /**
     * Perform a query that returns a single result and casts it to the caller's type
     *
     * @param query The query to be executed
     * @return The query result
     */
    @SuppressWarnings("unchecked")
	public static <T> T getSingleResultAndCast(Query query) {
        // Under JPA, getSingleResult throws NoResultException for zero rows and
        // NonUniqueResultException for more than one.
        return (T) query.getSingleResult();
    }
}
