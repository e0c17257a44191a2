package com.soltevo.wfa.common.service;

import javax.ejb.Local;

/**
 * Local EJB view, so callers must run in the same application as the bean.
 */
@Local
public interface SilentServiceManager {

    /**
     * Tries to start the {@link WfaService}
     * If the start() operation throws an exception it is caught and logged
     * @param wfaService Any service that implements {@link WfaService}
     */
    void start(WfaService wfaService);

    /**
     * Tries to stop the {@link WfaService}
     * If the stop() operation throws an exception it is caught and logged
     * @param wfaService Any service that implements {@link WfaService}
     */
    void stop(WfaService wfaService);
}
