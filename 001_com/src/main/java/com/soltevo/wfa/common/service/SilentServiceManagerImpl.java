/*
 * Starts and stops a WfaService so that exceptions from its start or stop are logged rather than
 * passed to the caller. Each call first logs the service's interface name and then runs the
 * operation. On an exception, the warning carries the WfaException found inside it when there is
 * one, and otherwise the exception as caught.
 */
package com.soltevo.wfa.common.service;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.log4j.Logger;

/**
 * REQUIRES_NEW runs each start or stop in its own new container transaction, apart from any
 * transaction the caller holds.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class SilentServiceManagerImpl implements SilentServiceManager {

    private static final Logger LOGGER = Logger.getLogger(SilentServiceManagerImpl.class);

    @Override
    public void start(WfaService wfaService) {
        LOGGER.info("Starting Service: " + getServiceName(wfaService));
        try {
            wfaService.start();
        } catch (Exception e) {
            handleServiceFailure("starting", wfaService, e);
        }
    }

    @Override
    public void stop(WfaService wfaService) {
        LOGGER.info("Stopping Service: " + getServiceName(wfaService));
        try {
            wfaService.stop();
        } catch (Exception e) {
            handleServiceFailure("stopping", wfaService, e);
        }
    }

    /**
     * Get the interface name that represents the service.
     * All the wfa service interfaces should extend {@link WfaService}.
     * @param wfaService a service
     * @return name of the interface
     */
    private String getServiceName(WfaService wfaService) {
        // Only interfaces declared directly on the runtime class are scanned, and the first one
        // assignable to WfaService names the service. For example, a class implementing
        // FooService, where FooService extends WfaService, is logged as FooService.
        Class[] interfaces = wfaService.getClass().getInterfaces();
        for (Class anInterface : interfaces) {
            if (WfaService.class.isAssignableFrom(anInterface)) {
                return anInterface.getSimpleName();
            }
        }
        return "Unknown interface";
    }

    private void handleServiceFailure(String failedAction, WfaService wfaService, Exception e) {
        // Searches e for an enclosed WfaException; when one is found, it is logged in place of the
        // outer exception.
        Throwable encapsulatedException = ExceptionUtils.getEncapsulatedException(e, WfaException.class);
        if (encapsulatedException != null) {
            LOGGER.warn("Failed " + failedAction + " Service: " + getServiceName(wfaService), encapsulatedException);
        } else {
            LOGGER.warn("Failed " + failedAction + " Service: " + getServiceName(wfaService), e);
        }
    }
}
