package com.soltevo.wfa.asup.providers;

import com.soltevo.wfa.asup.AsupException;
import com.soltevo.wfa.common.io.SevenZipWrapper;
import com.soltevo.wfa.common.io.TemporaryDirectoryUtils;

import java.io.File;
import java.io.IOException;

/**
 * This is a simple class for creating and archiving a temporary file.
 */
public class BaseAsupDataProvider {
    /**
     * Moves the file into a fresh sibling folder under the name it should carry inside the
     * archive, then adds it from there.
     */
    void renameFileAndArchive(SevenZipWrapper sevenZipWrapper, File file, String fileNameInArchive) {
        File tempFolder = createTemporaryFolder(file);

        try {
            File renamedBackupFile = new File(tempFolder, fileNameInArchive);
            // When renameTo returns false, the file stays at its old path and stays outside the
            // folder that the finally block removes.
            if (!file.renameTo(renamedBackupFile)) {
                throw new AsupException("Failed renaming validation report '" + file + "' to '" + renamedBackupFile + "'");
            }

            sevenZipWrapper.addFile(renamedBackupFile);
        } finally {
            // This runs whether adding to the archive succeeded or failed, so the folder never
            // outlives this call.
            TemporaryDirectoryUtils.delete(tempFolder);
        }
    }

    File createTemporaryFile() {
        try {
            // Checked IOException is rewrapped as the unchecked AsupException so callers need no
            // throws clause.
            return TemporaryDirectoryUtils.createTempFile("asup", ".temp");
        } catch (IOException e) {
            throw new AsupException("Failed creating a temporary file", e);
        }
    }

    /**
     * Creates a folder next to the given file, in which the file is stored under its name within the archive.
     * 
     * @param backupFile
     *            the original backup file.
     * @return the created folder.
     */
    File createTemporaryFolder(File backupFile) {
        // For "/tmp/asup1.temp" the folder is "/tmp/asup1.temp.dir". mkdirs returns false if it
        // already exists, so a leftover folder makes this throw.
        File tempFolder = new File(backupFile.getAbsolutePath() + ".dir");
        if (!tempFolder.mkdirs()) {
            throw new AsupException("Failed to create temporary folder '" + tempFolder + "'");
        }
        return tempFolder;
    }
}
