package com.soltevo.wfa.backupandrestore;

import java.io.File;

import javax.ejb.Local;

/**
 * This class is responsible to backup the databases
 */
@Local
public interface DbBackuper {
    /** Name used by dumpDatabasesToTempFile */
    public static final String BACKUP_SQL_FILE_NAME = "backup.sql";

    /**
     * Dumps the database into a temporary backup.sql file. The backup directory is a temporary directory
     * 
     * @param configurationOnly
     *            when true, only the WFA configuration database is backed up. When false, all databases are backed up.
     */
    public File dumpDatabasesToTempFile(boolean configurationOnly, String fileName);

    /**
     * Dumps the database into a zipped backup file in the download directory. The backup zip will contain:
     * <ul>
     * <li>backup.sql</li>
     * <li>workflow-help copied from workflow-help folder under @ExecutionUtils.getWorkflowHelpDir</li>
     * </ul>
     * 
     * @param configurationOnly
     *            when true, only the WFA configuration database is backed up. When false, all databases are backed up.
     * @param fileName
     *            name of zip file
     * @param downloadsFolder
     *            location where zip file should be saved
     * @return zip file
     */
    public File backup(boolean configurationOnly, String fileName, String downloadsFolder);

    /**
     * Dumps the database into a zipped backup file in the download directory. The backup zip will contain:
     * <ul>
     * <li>backup.sql</li>
     * <li>workflow-help copied from workflow-help folder</li>
     * </ul>
     * 
     * @param configurationOnly
     *            when true, only the WFA configuration database is backed up. When false, all databases are backed up.
     * 
     * @return zip file
     */
    public File backup(boolean configurationOnly);

    /**
     * Dumps the database into a zipped backup file in the download directory. The backup zip will contain:
     * <ul>
     * <li>backup.sql</li>
     * <li>configuration options backup file</li>
     * <li>wfa.keystore</li>
     * <li>workflow-help copied from workflow-help folder</li>
     * <li>custom POSH Modules</li>
     * <li>custom perl Modules</li>
     * </ul>
     * 
     * @return zip file
     */
    public File comprehensiveBackup();

}
