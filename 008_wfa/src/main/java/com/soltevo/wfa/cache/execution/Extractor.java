package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.cache.model.CacheTable;

import java.io.File;

/**
 * Extraction interface
 */
public interface Extractor extends AutoCloseable {
    
    /**
     * Declared without checked exceptions, so try-with-resources callers need no catch.
     */
    public void close();

    public void preProcess();

    /**
     * extraction method.
     * @param cacheTable the cache table.
     * @return the file.
     */
    public File extract(CacheTable cacheTable);
     
}
