package com.soltevo.wfa.rs;

import java.lang.reflect.Method;

import javax.ejb.Local;

/** Interface for REST API call logger
 * 
 */
@Local
public interface RestApiStats {

    /**
     * Records one call of the given resource method. The implementation ignores null.
     */
    void logRestApiCall(Method method);
}
