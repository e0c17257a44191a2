/*
 * Dumps the databases to a temporary file, scrubs the dump with DbDumpFileScrubber, then moves it
 * into the archive as backup.sql. The @EJB backuper is filled by the constructor, and the steps
 * run in a fixed order: the dump must be scrubbed before renameFileAndArchive moves the file away.
 */
package com.soltevo.wfa.asup.providers;

import com.soltevo.wfa.asup.AsupDataProvider;
import com.soltevo.wfa.asup.AsupException;
import com.soltevo.wfa.asup.AsupFileScrubber;
import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.asup.dto.AsupContent;
import com.soltevo.wfa.asup.scrubber.DbDumpFileScrubber;
import com.soltevo.wfa.backupandrestore.BackupAndRestoreException;
import com.soltevo.wfa.backupandrestore.DbBackuper;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.io.SevenZipWrapper;

import java.io.File;

import javax.ejb.EJB;

/**
 * This data provider dumps and archives database backups.
 */
public class DbBackupAsupDataProvider extends BaseAsupDataProvider implements AsupDataProvider {
    /**
     * Dependencies.
     */
    @EJB
    private DbBackuper dbBackuper;

    public DbBackupAsupDataProvider() {
        // Fills the @EJB field, so dbBackuper is set only once this call has run.
        SessionUtil.injectDependencies(this);
    }

    @Override
    public void writeDataToFile(AsupConfigurationDto configuration, SevenZipWrapper sevenZipWrapper) {
        // A configuration-only dump is requested only for CONFIGURATION_ONLY; both cache levels
        // get the full dump.
        File backupFile = dumpDatabasesToTemporaryFile(configuration.getContent() == AsupContent.CONFIGURATION_ONLY);
        getScrubber().scrubFile(backupFile);
        renameFileAndArchive(sevenZipWrapper, backupFile, "backup.sql");
    }

    private File dumpDatabasesToTemporaryFile(boolean configurationOnly) {
        try {
            return dbBackuper.dumpDatabasesToTempFile(configurationOnly, null);
        } catch (BackupAndRestoreException e) {
            // Backup failures are rethrown as AsupException, so the caller sees one exception
            // type.
            throw new AsupException("Failed dumping databases to temporary file", e);
        }
    }

    private AsupFileScrubber getScrubber() {
        return new DbDumpFileScrubber();
    }
}
