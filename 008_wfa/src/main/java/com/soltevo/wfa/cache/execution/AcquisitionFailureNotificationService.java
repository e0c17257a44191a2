package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Timeout;
import javax.ejb.Timer;

public interface AcquisitionFailureNotificationService extends WfaService {
    /**
     * The container calls this when one of this bean's timers expires.
     */
    @Timeout
    void notifyUponAcquisitionFailures(Timer timer);
}
