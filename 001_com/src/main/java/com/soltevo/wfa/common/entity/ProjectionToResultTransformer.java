/*
 * Converts a five-column search projection into a SearchResult, in the order from
 * getReturnedAttributes. A version value may arrive as a Version or as a String.
 */
package com.soltevo.wfa.common.entity;

import java.util.List;

import org.hibernate.transform.ResultTransformer;

/**
 * Parses Hibernate search query results to SearchResult objects
 */
public class ProjectionToResultTransformer implements ResultTransformer {

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        Version version = null;
        if (tuple[4] != null && tuple[4] instanceof Version) {
            version = (Version) tuple[4];
        }
        // The id goes through String.valueOf (7 becomes "7"); the type comes from aliases[2], not
        // the tuple; the version is a Version's "x.y.z" or the raw String, which may be null.
        return new SearchResult(String.valueOf(tuple[0]),(String) tuple[1], aliases[2], (String) tuple[3], version == null ? (String) tuple[4] : version.getVersionString());
    }

    @Override
    public List transformList(List collection) {
        // Returns the list unchanged; transformTuple does all the work.
        return collection;
    }
}
