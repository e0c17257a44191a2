/*
 * Checks that BackupUtil.getBackupVersions reads the version rows from the SQL dump inside a
 * backup zip and refuses archives that cannot be read that way. The backup helper writes a zip
 * holding one entry with the given SQL text.
 */
package com.soltevo.wfa.backupandrestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupUtilTest {

    @TempDir
    Path dir;

    /**
     * The entry name decides whether the archive counts as holding the dump; the SQL is written as
     * UTF-8.
     */
    private File backup(String name, String entry, String sql) throws IOException {
        File file = dir.resolve(name).toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(sql.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    @Test
    void readsTheVersionRowsOfTheGlobalConfigInsert() throws IOException {
        // The dump holds version rows in several tables, but only the global_config insert is
        // expected to count.
        File file = backup("WFA_V5.0.1.0.0_B1_1.zip", DbBackuper.BACKUP_SQL_FILE_NAME,
                "USE `wfa`;\n"
                + "INSERT INTO `pack` VALUES (1,'version','9.9.9.9.9');\n"
                + "INSERT INTO `global_config` VALUES\n(1,'asup.enabled','false'),\n(2,'version','5.0.1.0.0'),\n"
                + "(3,'version.kulfi','5.1.0.1.0_kulfi'),\n(4,'site','');\n"
                + "INSERT INTO `job` VALUES\n(1,'version','1.0.0.0.0');\n");

        // Of the four global_config rows, only the key version and the key starting with version.
        // are kept; asup.enabled and site are dropped, and so are the version rows of pack and
        // job.
        Map<String, String> expected = new HashMap<>();
        expected.put("version", "5.0.1.0.0");
        expected.put("version.kulfi", "5.1.0.1.0_kulfi");
        assertEquals(expected, BackupUtil.getBackupVersions(file));
    }

    @Test
    void refusesArchivesWithoutTheDumpAndOtherFormats() throws IOException {
        // A valid zip whose single entry is not DbBackuper.BACKUP_SQL_FILE_NAME.
        File noDump = backup("other.zip", "readme.txt", "-");
        assertThrows(BackupAndRestoreException.class, () -> BackupUtil.getBackupVersions(noDump));
        // Nothing is ever written to this .tar path, so the call has to fail with
        // BackupAndRestoreException, not with an I/O or other exception.
        File tar = dir.resolve("backup.tar").toFile();
        assertThrows(BackupAndRestoreException.class, () -> BackupUtil.getBackupVersions(tar));
    }
}
