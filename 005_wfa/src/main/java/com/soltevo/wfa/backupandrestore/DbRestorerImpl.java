/*
 * Restores an archive made by the backuper. It extracts the SQL dump, drops every cache database,
 * flushes tables, imports the dump, and then replaces workflow help and toolkit modules from the
 * extracted directory. The comprehensive variant also replays each config_backup line as a CLI
 * option and copies the keystore back. A SystemIdHandler reads its state before anything changes
 * and is returned to the caller. The finally block removes the extracted files and clears the
 * second-level entity cache whether or not the restore succeeded, and callers need the architect
 * role.
 */
package com.soltevo.wfa.backupandrestore;

import com.soltevo.wfa.common.EntityManagerUtils;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.upgrade.UpgradeUtils;
import com.soltevo.wfa.util.SqlShell;

import java.io.File;
import java.io.IOException;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

@Stateless
@RolesAllowed({ "architect" })
public class DbRestorerImpl implements DbRestorer {

    private static final Logger LOGGER = Logger.getLogger(DbRestorerImpl.class);

    private static final String WFA_KEYSTORE_FILE_NAME = "wfa.keystore";
    private static final String KEYSTORE_DIR_PATH = ExecutionUtils.getJBossHome() + "/standalone/configuration/keystore/";
    private static final String WFA_CMD_PATH = ExecutionUtils.getBinDir() + File.separator + ((SystemUtils.IS_OS_WINDOWS) ? "wfa.cmd" : "wfa");
    // Value of this flag is a Perl path, or "default", and gets special handling during replay.
    private static final String CUSTOM_PERL_KEY = "-C";
    // Lines with this flag are skipped and never replayed.
    private static final String HTTP_ENABLED_DEPRECATED = "-H";
    private static final String CONFIG_BACKUP_FILE_NAME = "config_backup";
    private static final String CUSTOM_PERL_DEFAULT_VALUE = "default";
    // Escaped because String.split takes a regex; an unescaped "|" matches the empty string and
    // would split between every character.
    private static final String CONFIG_SEPARATOR = "\\|";

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;





    @Override
    public SystemIdHandler restore(File backupZipFile) {
        return this.restore(backupZipFile, false);
    }

    @Override
    public SystemIdHandler comprehensiveRestore(File backupZipFile) {
        return this.restore(backupZipFile, true);
    }

    private SystemIdHandler restore(final File backupZipFile, boolean comprehensive
            )   {
        SystemIdHandler systemIdHandler = new SystemIdHandler();
        // Must run before the import replaces the database, so the handler holds pre-restore
        // state.
        systemIdHandler.readBeforeRestoringOldDb();

        final File backupSqlFile;

        // Extraction happens outside the try, so if it fails nothing is dropped and the finally
        // cleanup does not run.
        backupSqlFile = BackupUtil.uncompressBackupFile(backupZipFile);
        
        try {

            // Cache databases are dropped before the import, so afterwards only those created by
            // the dump exist.
            dropCacheDatabases();

            // Runs FLUSH TABLES on its own short-lived connection before the external import
            // starts.
            forceImplicitCommit();

            importUncompressedBackupFile(backupSqlFile);
            // The parent of backup.sql is the extraction root that holds workflow-help, toolkit,
            // config_backup and the keystore.
            restoreHelpContent(backupSqlFile.getParent());
            restoreToolkits(backupSqlFile.getParent());

            if (comprehensive) {
                
                File configBackupFile = new File(backupSqlFile.getParent(), CONFIG_BACKUP_FILE_NAME);
                if (configBackupFile.exists()) {
                   LOGGER.info("About to restore configuration options ...");
                    String configString = FileUtils.readFileToString(configBackupFile);
                    // One "flag|value" line per option as written by the backuper; split drops a
                    // trailing empty line.
                    String[] configCmdParameters = configString.split("\n");
                    for (String configCmdParameter : configCmdParameters) {
                        String[] cmd = configCmdParameter.split(CONFIG_SEPARATOR);
                        if (cmd[0].equals(CUSTOM_PERL_KEY)) {
                            // Quotes are removed only for the existence check; cmd[1] keeps them
                            // when it is passed to the CLI.
                            String path = cmd[1].replace("\"", "");
                            if (path == null || path.equals(CUSTOM_PERL_DEFAULT_VALUE)) {
                                // if perl is set to default then we dont have to do anything
                            } else {
                                File perlPathFile = new File(path);
                                // if the perl location in the config_backup file is invalid we should NOT try to restore this configuration
                                if (perlPathFile.exists()) {
                                    // Halves the doubled backslashes written on Windows backups,
                                    // e.g. C:\\Perl becomes C:\Perl.
                                    cmd[1] = cmd[1].replace("\\\\", "\\");
                                } else {
                                    // A Perl path that does not exist on this system is not
                                    // applied, and replay moves on to the next line.
                                    continue;
                                }
                            }
                        } else if (cmd[0].equals(HTTP_ENABLED_DEPRECATED)) {
                            continue;
                        }
                        LOGGER.debug("Restoring configuration option: " + cmd[0] + "...");

                        // Flag and value are passed as one argument, e.g. "-T=<value>".
                        String output = ExecutionUtils.executeCliCommand(new String[] { WFA_CMD_PATH, cmd[0] + "=" + cmd[1] });
                        if (output.contains("ERROR")) {
                            // Stops at the first failing option, so later lines are not applied;
                            // the catch below rewraps this as a configuration failure.
                            throw new BackupAndRestoreException("Failed to restore configuration from " + backupZipFile.getName(), new Throwable(output));
                        }

                    }
                }               
                
                File keystoreFile = new File(backupSqlFile.getParent(), WFA_KEYSTORE_FILE_NAME);
                if (keystoreFile.exists()) {
                    LOGGER.info("About to restore keystore file ...");
                    // Copies the keystore into the keystore directory, overwriting any existing
                    // wfa.keystore there.
                    FileUtils.copyFileToDirectory(keystoreFile, new File(KEYSTORE_DIR_PATH));
                }
            }

        } catch (IOException e) {
            throw new BackupAndRestoreException("Failed to restore keystore from '" + backupZipFile.getName() + "'", e);

        } catch (Exception e) {
            throw new BackupAndRestoreException("Failed to restore configuration from '" + backupZipFile.getName() + "'", e);
        } finally {
            // Removes the extraction directory and clears cached entities so that state loaded
            // before the import is not served afterwards.
            BackupUtil.deleteUncompressedFile(backupZipFile, backupSqlFile);
            clear2ndLevelCache();
            LOGGER.info("Successfully restored WFA backup from file : " + backupZipFile.getName());
        }
        return systemIdHandler;
    }

    /**
     * Restores the custom modules in the toolkit. If none exist then do nothing.
     * 
     * @param toolkitParentDir
     *            The parent of the toolkit dir as specified in the backup file.
     */
    private void restoreToolkits(String toolkitParentDir) {

        // Basic validation before proceeding to an expensive validation
        // 1 - does the backup has any toolkit?
        final File toolkitDir = new File(toolkitParentDir, "toolkit");
        // Without a toolkit directory in the backup, the current toolkits are left untouched.
        if (!toolkitDir.exists()) {
            return;
        }

        final File poshDirInDar = new File(toolkitParentDir, "toolkit/POSH/Modules");
        final File perlDirInDar = new File(toolkitParentDir, "toolkit/perl");

        // Entries at the same index form a source and destination pair: index 0 is POSH and index
        // 1 is Perl.
        final File[] srcDirArr = new File[2];
        final File[] destDirArr = new File[2];
        srcDirArr[0] = poshDirInDar;
        destDirArr[0] = ExecutionUtils.getPOSHToolkitDir();
        srcDirArr[1] = perlDirInDar;
        destDirArr[1] = ExecutionUtils.getPerlToolkitDir();

        // Uses the project's FileUtils, not Commons IO, and reports failure by returning false
        // instead of throwing.
        final boolean isCopySuccessful = com.soltevo.wfa.common.io.FileUtils.safeDirCopy(srcDirArr, destDirArr);

        if (!isCopySuccessful) {
            throw new BackupAndRestoreException("Failed to restore toolkits");
        }
    }

    /**
     * Replaces the current workflow help content with the one contained in the backup, if any.
     * 
     * @param helpContentDirName
     *            The parent of the workflow-help dir as specified in the backup file.
     */
    private void restoreHelpContent(String helpContentDirName) {
        try {
            // The help directory is emptied first, so a backup without workflow-help leaves it
            // empty.
            FileUtils.cleanDirectory(ExecutionUtils.getWorkflowHelpDir());
        } catch (IOException ioe) {
            throw new WorkflowHelpRestoreException("Failed to cleanup existing help content directory.", ioe);
        }

        final File workflowHelpDir = new File(helpContentDirName, "workflow-help");
        if (!workflowHelpDir.exists()) {
            return;
        }

        try {
            FileUtils.copyDirectory(workflowHelpDir, ExecutionUtils.getWorkflowHelpDir());
        } catch (IOException ioe) {
            throw new WorkflowHelpRestoreException("Failed to restore the help content from the backup.", ioe);
        }

    }

    private void forceImplicitCommit() {
        try (final SqlShell sqlShell = new SqlShell(dataSource, true)) {
            sqlShell.execute("FLUSH TABLES;");
        }
    }

    /**
     * @param backupSqlFile
     *            Uncompressed sql file to import into the database.
     */
    private void importUncompressedBackupFile(final File backupSqlFile) {
        LOGGER.info("About to restore database from: '" + backupSqlFile.getName() + "' ...");
        ExecutionUtils.importSqlFile(backupSqlFile);
        LOGGER.info("Database restored from: '" + backupSqlFile.getName() + "'");
    }

    /**
     * Queries the list of cache databases and drops them all.
     */
    private void dropCacheDatabases() {
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {

            for (String cacheDatabaseName : UpgradeUtils.getCacheDatabasesList(sqlShell)) {
                // The name from the cache database listing is concatenated into the call inside
                // single quotes.
                sqlShell.execute("call wfa_proc.DROP_DATABASE('" + cacheDatabaseName + "')");
            }
        }
    }


    protected void clear2ndLevelCache() {
        // Runs from the finally block after every restore attempt that got past extraction.
        EntityManagerUtils.clear2ndLevelCache();
    }
}
