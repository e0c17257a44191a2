package com.soltevo.wfa.backupandrestore;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Timeout;
import javax.ejb.Timer;

/**
 * Responsible for executing the regular backup of the WFA configuration database.
 */
public interface RegularBackupService extends WfaService {
    /**
     * Performs a scheduled backup
     */
    @Timeout
    void performBackup(Timer timer);
}
