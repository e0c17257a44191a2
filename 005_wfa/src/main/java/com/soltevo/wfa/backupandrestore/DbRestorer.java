package com.soltevo.wfa.backupandrestore;

import java.io.File;

import javax.ejb.Local;

/**
 * This class is responsible to restore the WFA DB and cache databases.
 *
 */
@Local
public interface DbRestorer {

    /**
     * This is resposible to restore the WFA database amd cache databases from its backup
     * 
     * @param backupZipFile
     * @return SystemIdHandler
     */
    public SystemIdHandler restore(File backupZipFile);
    /**
     * This is responsible to restore the WFA database and cache databases from its backup and
     * will restore also, configuration options and the certificates
     * 
     * @param backupZipFile
     * @return SystemIdHandler
     */
    public SystemIdHandler comprehensiveRestore(File backupZipFile);

}
