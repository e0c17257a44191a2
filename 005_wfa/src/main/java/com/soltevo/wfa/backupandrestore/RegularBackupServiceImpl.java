/*
 * Runs a database backup once a day on an EJB calendar timer and then trims the backups directory
 * to a fixed number of archives. start registers a non-persistent calendar timer tagged with an
 * info string, and stop cancels the timers that carry that tag. On each expiry the container calls
 * performBackup. It makes sure the backups directory exists, asks dbBackuper to write a backup
 * there, and then prunes the directory. Pruning sorts the .zip and .gz files by last-modified time
 * and deletes the oldest until MAX_BACKUP_FILES remain.
 */
package com.soltevo.wfa.backupandrestore;

import com.soltevo.wfa.common.io.ExecutionUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.ScheduleExpression;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.log4j.Logger;

/**
 * The DB backup service is used as a regular backup for the DB.
 */
@Stateless
public class RegularBackupServiceImpl implements RegularBackupService {

    private static final Logger logger = Logger.getLogger(RegularBackupServiceImpl.class);

    /**
     * This is a static field, so a value set through setMaxBackupFiles applies to all instances of
     * this bean and to every later pruning run.
     */
    private static int MAX_BACKUP_FILES = 5;

    /** Info identifying the timer related to this service. */
    private static final String REGULAR_BACKUP_SERVICE = "REGULAR_BACKUP_SERVICE";
    /**
     * Each instance fills in its own expression in the constructor, and start hands it to the
     * timer service.
     */
    private ScheduleExpression schedule = new ScheduleExpression();

    @Resource
    private TimerService timerService;

    @EJB
    private DbBackuper dbBackuper;

    /** Constructor. */
    public RegularBackupServiceImpl() {
        // Only the hour and day of week are set, so the other ScheduleExpression fields keep their
        // defaults (second 0, minute 0, any day of month, any month). The timer therefore fires at
        // 02:00:00 server time every day.
        schedule.hour(2);
        schedule.dayOfWeek("*");
    }

    @SuppressWarnings("unchecked")
    public void start() {
        logger.info("Starting a timer to wake up each day at 2:00");
        // stop later matches on the info string in the TimerConfig. Passing false makes the timer
        // non-persistent, so it does not survive a server restart and start has to be called again
        // after one.
        timerService.createCalendarTimer(schedule, new TimerConfig(REGULAR_BACKUP_SERVICE, false));
    }

    /** {@inheritDoc} */
    public void stop() {
        logger.info("Trying to stop timer...");
        boolean stopped = false;
        // Every timer carrying the tag is cancelled, not just the first one, so repeated start
        // calls are all undone. The stopped flag only records whether at least one timer matched.
        for (Object obj : timerService.getTimers()) {
            Timer timer = (Timer)obj;
            if (REGULAR_BACKUP_SERVICE.equals(timer.getInfo())) {
                timer.cancel();
                logger.info("Timer stopped");
                stopped = true;
            }
        }

        if (!stopped) {
            logger.warn("Could not stop timer");
        }
    }

    /**
     * Backs up the DB into the backups directory and removes the oldest backups beyond the limit.
     * @param timer
     */
    @Override
    @Timeout
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void performBackup(Timer timer) {
        // The timer argument is not read; every expiry does the same work.
        logger.debug("Timer triggered");

        File backupsDir = getBackupsDir();
        // mkdir creates only the last path element, so the directory two levels above the JBoss
        // home must already exist.
        if (!backupsDir.exists()) {
            backupsDir.mkdir();
        }
        String folderLocation = backupsDir.getPath();

        dbBackuper.backup(false, null, folderLocation);
        // This runs after the backup. If the backup produced a .zip or .gz file, that file counts
        // toward the limit and is kept, because it has the newest modification time.
        verifyMaxNumOfBackups(backupsDir);
    }

    protected File getBackupsDir() {
        File jbossDir = ExecutionUtils.getJBossHome();
        // If the JBoss home has fewer than two parent levels, getParentFile returns null and the
        // next call throws a NullPointerException. Example: a home of /opt/wfa/jboss/server gives
        // /opt/wfa, so backups go to /opt/wfa/WFA-Backups.
        File grandFatherOfJbossDir = jbossDir.getParentFile().getParentFile();
        String backupsPath = grandFatherOfJbossDir.getAbsolutePath() + System.getProperty("file.separator") + "WFA-Backups";
        return new File(backupsPath);
    }

    /**
     * Only the .zip and .gz entries directly in the directory are counted or deleted; all other
     * files are left alone.
     */
    void verifyMaxNumOfBackups(File backupDirsFile) {

        /** accepts zip and gz files */
        class BackupFileFilter implements FileFilter {

            @Override
            public boolean accept(File pathname) {
                // The suffix match is case-sensitive, so a name ending in .ZIP is neither counted
                // nor deleted.
                return pathname.getName().endsWith(".zip") || pathname.getName().endsWith(".gz");
            }
        }

        //First, find all zip and gz files
        File[] files = backupDirsFile.listFiles(new BackupFileFilter());

        // listFiles returns null when the path is not a readable directory, and then nothing is
        // pruned.
        if (files != null) {
            int currentBackupsSize = files.length;

            /** local class to hold the backup files, ordered by last modification */
            class BackupFile implements Comparable<BackupFile> {

                private File file;

                BackupFile(File file) {
                    this.file = file;
                }

                /** {@inheritDoc} */
                @Override
                public int compareTo(BackupFile o) {
                    // The sign of the long difference is taken instead of casting it to int,
                    // because the cast could flip the order. For example, a delta of 3,000,000,000
                    // ms cast to int is -1,294,967,296.
                    long delta = file.lastModified() - o.file.lastModified();
                    return (delta < 0)
                           ? -1
                           : (((delta > 0)
                              ? 1
                              : 0));
                }

                /** {@inheritDoc} */
                @Override
                public boolean equals(Object obj) {
                    if (obj == this) {
                        return true;
                    }

                    // Two wrappers are equal whenever their modification times match, even if they
                    // wrap different files. hashCode hashes the same time, which keeps it
                    // consistent with equals.
                    if ((null != obj) && (obj instanceof BackupFile)) {
                        return this.compareTo((BackupFile)obj) == 0;
                    }
                    return false;
                }

                /** {@inheritDoc} */
                @Override
                public int hashCode() {
                    // Multiplying by 31 does not change which objects share a hash.
                    int result = Long.valueOf(file.lastModified()).hashCode();
                    return 31 * result;
                }
            }

            //If we don't have too many backup files, no need to delete any
            if (currentBackupsSize > MAX_BACKUP_FILES) {
                BackupFile[] backupFiles = new BackupFile[files.length];

                //Create array with all backup files
                for (int i = 0; i < files.length; i++) {
                    backupFiles[i] = new BackupFile(files[i]);
                }

                //Sort array by dates in an ascending order
                Arrays.sort(backupFiles);

                // Index 0 is the oldest after the ascending sort. Example: with a limit of 5 and 8
                // archives, indexes 0 to 2 are deleted and the 5 newest are kept.
                int numOfBakupFilesToDelete = backupFiles.length - MAX_BACKUP_FILES;
                for (int i = 0; i < numOfBakupFilesToDelete; i++) {
                    backupFiles[i].file.delete();
                }
            }
        }
    }

    /**
     * Writes the shared static limit through an instance, so the new value affects every instance.
     */
    void setMaxBackupFiles(int maxBackupFiles) {
        this.MAX_BACKUP_FILES = maxBackupFiles;
    }

    /**
     * Replaces the container-injected backuper with the one passed in.
     */
    public void setDbBackuper(DbBackuper dbBackuper) {
        this.dbBackuper = dbBackuper;
    }
}
