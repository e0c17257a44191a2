package com.soltevo.wfa.backupandrestore;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.io.SevenZipWrapper;
import com.soltevo.wfa.common.io.Zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Utilities for backing up / restoring the WFA database
 */
public class BackupUtil {
    private static final Logger logger = Logger.getLogger(BackupUtil.class);

    private static final String GLOBAL_CONFIG_TABLE = "global_config";
    private static final Pattern tableRowPattern = Pattern.compile("\\((.*?)\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Read the versions from the provided backup file
     * 
     * @param backupFile
     * @return Map of version information. Empty if the information could not be read
     */
    public static Map<String, String> getBackupVersions(File backupFile) {
        Map<String, String> map = new HashMap<String, String>();

        final File backupSqlFile = uncompressBackupFile(backupFile);

        // read the mysql dump
        try (FileInputStream inputStream = new FileInputStream(backupSqlFile)) {
            try (Scanner scanner = new Scanner(inputStream)) {
                final String regEx = new StringBuilder("^INSERT(\\s+)INTO(\\s+)\\`").append(GLOBAL_CONFIG_TABLE).append("\\`.*$").toString();

                String line;
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();

                    if (line.matches(regEx)) {
                        // The MariaDB dump tool writes each row of the INSERT on a line of its own
                        while (!line.trim().endsWith(";") && scanner.hasNextLine()) {
                            line += scanner.nextLine();
                        }
                        final Matcher matcher = tableRowPattern.matcher(line);
                        while (matcher.find()) {
                            String entry = line.substring(matcher.start() + 1, matcher.end() - 1);

                            String[] strArray = entry.split("\\,");
                            if (strArray[1].matches("'version.*")) {
                                map.put(strArray[1].replace("'", ""), strArray[2].replace("'", ""));
                            }
                        }
                        break;
                    }
                }

            }
        } catch (IOException e) {
            throw new BackupAndRestoreException(String.format("Failed to read version of provided backup file '%s'", backupFile.getName()), e);

        } finally {
            deleteUncompressedFile(backupFile, backupSqlFile);
        }

        return map;
    }

    /**
     * Unzip either a .7z or a .zip file, return the resulting backup sql file.
     * 
     * @param backupFile
     * @return the extracted backup sql file
     */
    static File uncompressBackupFile(File backupFile) {
        final File backupSqlFile;
        final String lowerCaseBackupFileName = backupFile.getName().toLowerCase();
        if (lowerCaseBackupFileName.endsWith(".7z")) {
            backupSqlFile = extractFromSevenZipAsup(backupFile);
        } else if (lowerCaseBackupFileName.endsWith(".zip")) {
            backupSqlFile = extractFromZip(backupFile);
        } else {
            throw new BackupAndRestoreException("Could not unzip " + StringUtils.singleQuote(backupFile.getName()) + ". Archive format not supported.");
        }
        return backupSqlFile;
    }

    private static File extractFromSevenZipAsup(File backupFile) {

        // Extract next to the archive into "<archive name>.dir", replacing any existing directory
        final File targetDir = new File(backupFile.getParent(), backupFile.getName() + ".dir");
        if (targetDir.exists()) {
            final boolean deleted = FileUtils.deleteQuietly(targetDir);
            if (!deleted) {
                logger.warn("Failed to delete extraction target directory: " + targetDir);
            }
        }
        if (!targetDir.mkdirs()) {
            throw new BackupAndRestoreException("Failed creating target directory: " + targetDir.getAbsolutePath());
        }

        final SevenZipWrapper sevenZipWrapper = new SevenZipWrapper(backupFile);
        sevenZipWrapper.extract("backup.sql", targetDir);

        return new File(targetDir, "backup.sql");
    }

    private static File extractFromZip(File backupZipFile) {
        final File targetDir = ExecutionUtils.createTempDirectory();

        int numberOfExtractedFiles = 0;
        logger.info("About to unzip '" + backupZipFile.getName() + "' to '" + targetDir.getPath() + "' ...");

        try {
            numberOfExtractedFiles = Zip.fromZip(backupZipFile.getAbsolutePath(), targetDir);
        } catch (IOException e) {
            throw new BackupAndRestoreException("Could not unzip '" + backupZipFile.getName() + "'", e);
        }

        if (0 == numberOfExtractedFiles) {
            throw new BackupAndRestoreException("Could not unzip '" + backupZipFile.getName() + "'");
        }

        final File backupSqlFile = new File(targetDir, DbBackuper.BACKUP_SQL_FILE_NAME);

        if (!backupSqlFile.exists()) {
            throw new BackupAndRestoreException("Could not extract '" + DbBackuper.BACKUP_SQL_FILE_NAME + "' from '" + backupZipFile.getName() + "'.");
        }

        logger.info("Finished unzipping '" + backupZipFile.getName() + "' to '" + backupSqlFile.getPath());
        return backupSqlFile;
    }

    /**
     * Delete the uncompressed backup file/folder
     * 
     * @param backupFile
     *            the original, compressed backup file
     * @param backupSqlFile
     *            the uncompressed sql backup file contained in an archive provided in backupFile
     */
    static void deleteUncompressedFile(File backupFile, File backupSqlFile) {
        final String lowerCaseBackupFileName = backupFile.getName().toLowerCase();
        if (lowerCaseBackupFileName.endsWith(".7z") || lowerCaseBackupFileName.endsWith(".zip")) {
            // The directory where the archive was extracted in is the "temp dir" which holds the sql file
            FileUtils.deleteQuietly(backupSqlFile.getParentFile());
        } else {
            FileUtils.deleteQuietly(backupSqlFile);
        }
    }
}
