package com.soltevo.wfa.common.service;

import javax.ejb.Local;

/**
 * The ServiceManager manages the lifecycle of the WfaServices.
 */
@Local
public interface ServiceManager
{
    /**
     * Stops or starts every WfaService bean as one group.
     */
    void stop();
    void start();
}
