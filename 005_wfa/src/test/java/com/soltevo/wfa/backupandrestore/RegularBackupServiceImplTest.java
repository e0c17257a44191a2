/*
 * Checks that RegularBackupServiceImpl.verifyMaxNumOfBackups keeps only the five newest .zip and
 * .gz files in a directory and leaves every other file untouched.
 */
package com.soltevo.wfa.backupandrestore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegularBackupServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void keepsTheFiveNewestZipAndGzBackupsAndLeavesOtherFiles() throws IOException {
        long now = System.currentTimeMillis();
        String[] names = { "b0.zip", "b1.gz", "b2.zip", "b3.zip", "b4.gz", "b5.zip", "b6.zip", "notes.txt", "old.ZIP" };
        for (int i = 0; i < names.length; i++) {
            File file = dir.resolve(names[i]).toFile();
            file.createNewFile();
            // Each file is one second newer than the one before, so b0 is the oldest backup and b6
            // the newest.
            file.setLastModified(now - 1000000L + i * 1000L);
        }
        // notes.txt is made the oldest file of all, showing that age alone does not get a file
        // deleted.
        dir.resolve("notes.txt").toFile().setLastModified(now - 9000000L);

        new RegularBackupServiceImpl().verifyMaxNumOfBackups(dir.toFile());

        Set<String> left = new TreeSet<>(Arrays.asList(dir.toFile().list()));
        // Seven backups minus the five newest leaves b0 and b1 deleted; old.ZIP stays, so its
        // upper-case extension is not taken as a backup.
        assertEquals(new TreeSet<>(Arrays.asList("b2.zip", "b3.zip", "b4.gz", "b5.zip", "b6.zip", "notes.txt", "old.ZIP")), left);
    }
}
