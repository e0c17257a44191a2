/*
 * Builds zip backups of the WFA databases, and every public entry point funnels into the private
 * four-argument backup. That method dumps the selected databases to a SQL file in a fresh
 * temporary directory. It then copies workflow help and the POSH and Perl toolkit trees, minus the
 * bundled files, beside the dump. For comprehensive backups it also adds a config_backup file of
 * CLI option values and the keystore. The staging directory is zipped into the downloads folder or
 * a given folder and then deleted.
 */
package com.soltevo.wfa.backupandrestore;

import com.soltevo.wfa.common.EarUtils;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.io.TemporaryDirectoryUtils;
import com.soltevo.wfa.common.io.Zip;
import com.soltevo.wfa.upgrade.UpgradeUtils;
import com.soltevo.wfa.util.SqlShell;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.TransactionTimeout;

@Stateless
public class DbBackuperImpl implements DbBackuper {
    /**
     * Launcher chosen by operating system; executeWFACliCommand runs it once per configuration
     * flag.
     */
    private static final String WFA_CMD_PATH = ExecutionUtils.getBinDir() + File.separator + ((SystemUtils.IS_OS_WINDOWS) ? "wfa.cmd" : "wfa");
    private static final String CONFIG_BACKUP_FILE_NAME = "config_backup";
    private static final String KEYSTORE_FILE_PATH = ExecutionUtils.getJBossHome() + "/standalone/configuration/keystore/" + "wfa.keystore";
    /**
     * Joins flag and value on each config_backup line; the restorer splits on the same character,
     * regex-escaped.
     */
    private static final String CONFIG_SEPARATOR = "|";

    /**
     * Matched against each entry's bare name at every level of the toolkit copy, so a matching
     * directory is skipped together with its contents.
     */
    private static final List<String> WFA_PRECANNED_FILES_TO_SKIP = Arrays.asList("WFA", "WFAWrapper", "Devart.Data.MySql", "WFAUtil.pm", "WFAUtil.html",
        "WFAWrapper.pl");

    /**
     * Used only to open the SqlShell that lists the databases to dump.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    private static final Logger logger = Logger.getLogger(DbBackuperImpl.class);

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @Override
    public File backup(boolean configurationOnly) {
        // Null name and folder make createZipFilePath fall back to a generated name and the
        // default download directory.
        return backup(configurationOnly, null, null);
    }

    @TransactionTimeout(value = 15, unit = TimeUnit.MINUTES)
    @Override
    public File backup(final boolean configurationOnly, String backupFile, String downloadsFolder) {
        return backup(false, configurationOnly, backupFile, downloadsFolder);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @TransactionTimeout(value = 15, unit = TimeUnit.MINUTES)
    public File comprehensiveBackup() {
        // configurationOnly is false here, so a comprehensive backup always dumps all databases,
        // not just configuration.
        return backup(true, false, null, null);
    }

    private File backup(boolean comprehensive, final boolean configurationOnly, String backupFile, String downloadsFolder) {
        final File backupFileDir;
        final File zippedFile;
        File backupFileDatabases;

        // The dump goes to a new temp directory that also becomes the staging directory for
        // everything zipped; its name, backup.sql, is what extractFromZip looks for on restore.
        backupFileDatabases = dumpDatabasesToTempFile(configurationOnly, BACKUP_SQL_FILE_NAME);
        backupFileDir = backupFileDatabases.getParentFile();

        zippedFile = createZipFilePath(backupFile, downloadsFolder);

        try {
            // Copies the workflow-help directory itself under the staging root, where
            // restoreHelpContent looks for "workflow-help".
            FileUtils.copyDirectoryToDirectory(ExecutionUtils.getWorkflowHelpDir(), backupFileDir);

            final File poshRootDir = ExecutionUtils.getPOSHToolkitDir();
            final File perlRootDir = ExecutionUtils.getPerlToolkitDir();

            final FileFilter excludeWFAFilesFilter = new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    final String name = pathname.getName();
                    return !WFA_PRECANNED_FILES_TO_SKIP.contains(name);
                }
            };
            // These destination paths are the same relative paths that restoreToolkits reads back.
            FileUtils.copyDirectory(poshRootDir, new File(backupFileDir, "toolkit/POSH/Modules"), excludeWFAFilesFilter);
            FileUtils.copyDirectory(perlRootDir, new File(backupFileDir, "toolkit/perl"), excludeWFAFilesFilter);

            // backup configuration options and keystore
            if (comprehensive) {
                logger.info("About to backup configuration options ...");
                StringBuilder sb = new StringBuilder();
                // Each flag is a separate CLI call, and output containing "ERROR" aborts the whole
                // backup.
                String dbAccess = executeWFACliCommand("-D");
                sb.append("-D" + CONFIG_SEPARATOR + dbAccess.trim());
                sb.append("\n");
                String passwd = executeWFACliCommand("-P");
                sb.append("-P" + CONFIG_SEPARATOR + passwd.trim());
                sb.append("\n");
                String trans = executeWFACliCommand("-T");
                sb.append("-T" + CONFIG_SEPARATOR + trans.trim());
                sb.append("\n");
                String sessionTimeout = executeWFACliCommand("-S");
                sb.append("-S" + CONFIG_SEPARATOR + sessionTimeout.trim());
                sb.append("\n");
                String key = executeWFACliCommand("-K");
                // Strips the "Key:" label from the output so only the value is stored.
                sb.append("-K" + CONFIG_SEPARATOR + key.replace("Key:", "").trim());
                sb.append("\n");
                String customPerl = executeWFACliCommand("-C");
                if (SystemUtils.IS_OS_WINDOWS) {
                    // Doubles each backslash, e.g. C:\Perl is stored as C:\\Perl; the restorer
                    // halves them again before applying the option.
                    customPerl = customPerl.replace("\\", "\\\\"); //properly escape Windows path delimiters
                }
                sb.append("-C" + CONFIG_SEPARATOR + customPerl.trim());
                sb.append("\n");
                // Written as one "flag|value" line per option, e.g. "-S|<output of -S>", which is
                // the format DbRestorerImpl splits.
                FileUtils.writeStringToFile(new File(backupFileDir, CONFIG_BACKUP_FILE_NAME), sb.toString());

                FileUtils.copyFileToDirectory(new File(KEYSTORE_FILE_PATH), backupFileDir);
            }

            // Archives the staging directory with the dump, help, toolkits and any configuration
            // files into the computed zip path.
            Zip.toZip(backupFileDir.getPath(), zippedFile.getPath(), backupFileDir.getPath());

            // The finally block also deletes the directory quietly, so staging files are removed
            // on failure paths too; deleting an already-removed directory there has no effect.
            FileUtils.deleteDirectory(backupFileDir);
        } catch (IOException e) {
            throw new BackupAndRestoreException("Could not zip backup file.", e);
        } catch (Exception e) {
            throw new BackupAndRestoreException("Unable to perform backup.", e);
        } finally {
            FileUtils.deleteQuietly(backupFileDir);
        }
        logger.info("Finished database backup " + ((configurationOnly) ? " - no cache data" : " - with cache data."));
        return zippedFile;

    }

    @Override
    public File dumpDatabasesToTempFile(final boolean configurationOnly, String backupFileName) {
        // The SqlShell serves only to list the databases and is closed when the method returns;
        // the dump itself runs through ExecutionUtils.
        try (final SqlShell sqlShell = new SqlShell(dataSource, true)) {

            final File backupFile = getDumpFile(backupFileName);

            // configurationOnly selects between the configuration database alone and all
            // databases.
            final Set<String> databaseNames = UpgradeUtils.getDatabasesList(sqlShell, configurationOnly);

            logger.info("About to dump databases: " + databaseNames + " ...");
            ExecutionUtils.dumpDatabases(backupFile, databaseNames.toArray(new String[databaseNames.size()]));

            return backupFile;
        }
    }

    private File createZipFilePath(String backupFile, String downloadsFolder) {
        final File folder;

        // A null or empty folder falls back to the default download directory.
        if (downloadsFolder != null && !downloadsFolder.isEmpty()) {
            folder = new File(downloadsFolder);
        } else {
            folder = ExecutionUtils.getDownloadDir();
        }

        if (backupFile == null || backupFile.isEmpty()) {
            // Generated name has the form WFA_V<ear version>_B<build number>_<timestamp>, and
            // ".zip" is appended below.
            backupFile = "WFA_V" + EarUtils.getEarVersion() + "_B" + EarUtils.getBuildNumber() + "_" + TemporaryDirectoryUtils.timeStamp();
        }

        return new File(folder, backupFile + ".zip");
    }

    /**
     * Each call creates a new temp directory; ".sql" is appended only when missing, so
     * "backup.sql" stays as it is and "nightly" becomes "nightly.sql".
     */
    private File getDumpFile(String fileName) {
        String tempFileName;

        tempFileName = fileName;
        // Fall back to a generated name
        if (tempFileName == null || fileName.isEmpty()) {
            tempFileName = "WFA_V" + EarUtils.getEarVersion() + "_B" + EarUtils.getBuildNumber() + "_" + TemporaryDirectoryUtils.timeStamp();
        }
        if (tempFileName.endsWith(".sql")) {
            return new File(ExecutionUtils.createTempDirectory(), tempFileName);
        } else {
            return new File(ExecutionUtils.createTempDirectory(), tempFileName + ".sql");
        }
    }

    private String executeWFACliCommand(String configParameter) throws Exception {
        String output = ExecutionUtils.executeCliCommand(new String[] { WFA_CMD_PATH, configParameter });
        // The check matches "ERROR" anywhere in the output, and the raw output is carried as the
        // exception's cause.
        if (output.contains("ERROR")) {
            throw new BackupAndRestoreException("Unable to perform backup, Failed to retrieve configuration options from system", new Throwable(output));
        }
        return output;

    }
}
