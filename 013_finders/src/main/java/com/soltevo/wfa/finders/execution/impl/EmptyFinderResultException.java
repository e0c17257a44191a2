/*
 * Exception signalling that a finder produced no rows, carrying the names of the filters that came
 * back empty and building its message from them. Being an application exception with rollback =
 * false, the container does not mark the transaction for rollback and hands it to the caller
 * unwrapped.
 */
package com.soltevo.wfa.finders.execution.impl;

import com.soltevo.wfa.common.WfaException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = false)
public class EmptyFinderResultException extends WfaException {

    private List<String> noResultFilters = new ArrayList<>();

    public EmptyFinderResultException(String message, List<String> noResultFilters) {
        super(message);
        this.noResultFilters = noResultFilters;
    }

    @Override
    public String getMessage() {

        StringBuilder stringBuilder = new StringBuilder();

        // An empty list means every filter had rows and only the join produced none; otherwise the
        // names follow the heading one per line, e.g. [a, b] gives the heading, then a, a line
        // break, then b, with no trailing break.
        if (noResultFilters.isEmpty())  {
            stringBuilder.append("Each individual filter found results, but no results were found during the aggregation of filters");
        }
        else {
            stringBuilder.append("No results were found. The following filters have returned empty results:\n");

            Iterator<String> iterator = noResultFilters.iterator();
            while (iterator.hasNext()) {
                stringBuilder.append(iterator.next());
                if (iterator.hasNext()) {
                    stringBuilder.append("\n");
                }
            }
        }

        return stringBuilder.toString();
    }
}
