package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.common.WfaException;

/**
 * A failure while building the cache database or acquiring data into it.
 */
public class CacheException extends WfaException {

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
