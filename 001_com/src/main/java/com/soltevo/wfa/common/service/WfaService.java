/*
 * Two-method lifecycle contract, start and stop, neither taking arguments or returning values.
 */
package com.soltevo.wfa.common.service;

public interface WfaService {
    void start();
    void stop();
}
