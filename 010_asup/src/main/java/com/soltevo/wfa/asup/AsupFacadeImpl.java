/*
 * Stateless entry point for AutoSupport. Settings pass straight through to AsupConfigurationDao,
 * while sending and downloading both build an AsupMessage that takes the next sequence number from
 * that DAO. Rescheduling keeps at most one persisted AsupJob in step with the settings, creating,
 * updating or stopping it depending on whether a weekly schedule is wanted. Sending picks the
 * sender from the configured protocol. Downloading validates first, then copies the message
 * attachment into the download directory under a unique name.
 */
package com.soltevo.wfa.asup;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.common.EarUtils;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.io.FileUtils;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.DailyJobSchedule;
import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobScheduleInfo;
import com.soltevo.wfa.job.model.WeekDay;
import com.soltevo.wfa.mail.MailConfiguration;
import com.soltevo.wfa.ui.ValidationFacade;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * Session Bean implementing the {@link AsupFacade} interface.
 * ejb-lite.
 */
@Stateless
@Interceptors(ExceptionLoggingInterceptor.class)
public class AsupFacadeImpl implements AsupFacade {

    @EJB
    private AsupConfigurationDao asupDao;

    @EJB
    private ValidationFacade validationFacade;

    @EJB
    private JobsDao jobsDao;

    /** {@inheritDoc} */
    @Override
    public AsupConfigurationDto getAsupConfiguration() {
        return asupDao.getAsupConfiguration();
    }

    /** {@inheritDoc} */
    @Override
    public void setAsupConfiguration(AsupConfigurationDto configuration) {
        asupDao.setAsupConfiguration(configuration);
    }

    @Override
    public void reschedule(AsupConfigurationDto configuration) {
        // Throws AsupException when more than one AsupJob is stored, before anything is changed.
        JobConfiguration currentScheduledJob = getCurrentScheduledJob();
        // The persisted schedule is passed on, so getJobSchedule edits that same object in place
        // instead of replacing it.
        DailyJobSchedule currentJobSchedule = currentScheduledJob != null ? (DailyJobSchedule) (Object) currentScheduledJob.getScheduleInfo() : null;
        DailyJobSchedule jobSchedule = getJobSchedule(configuration, currentJobSchedule);

        // Four cases: no schedule wanted and a job exists stops the job; no schedule and no job
        // does nothing; a schedule wanted with no job saves a new AsupJob; a schedule wanted with
        // an existing job updates it.
        if (jobSchedule == null) {
            if (currentScheduledJob != null) {
                jobsDao.stopRecurringJob(currentScheduledJob);
            }
        } else {
            if (currentScheduledJob == null) {
                currentScheduledJob = new AsupJob();
                currentScheduledJob.setScheduleInfo((JobScheduleInfo) (Object) jobSchedule);
                jobsDao.saveJobAndScheduleExecutionIfNeeded(currentScheduledJob, null);
            } else {
                currentScheduledJob.setScheduleInfo((JobScheduleInfo) (Object) jobSchedule);
                jobsDao.updateJob(currentScheduledJob);
            }
        }
    }

    @Override
    public String getAsupDestination(String protocol) {
        return EarUtils.getAsupDestination(protocol);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Runs without a transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void sendNow(AsupConfigurationDto asupConfiguration, MailConfiguration mailConfig) {
        // The sequence number is taken from the DAO before the sender runs.
        AsupMessage asupMessage = createAsupMessage(asupConfiguration);
        // The sender comes from the configured protocol, so the configuration must carry a
        // non-null protocol.
        AsupMessageSender sender = asupConfiguration.getProtocol().getSender();

        sender.send(asupConfiguration, mailConfig, asupMessage);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Runs without a transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public String download(AsupConfigurationDto configDto) {
        // Validation runs before any message or sequence number is created.
        validationFacade.validateConfiguration();

        AsupMessage asupMessage = createAsupMessage(configDto);
        // The 7z attachment is built by this call, because AsupMessage creates it on first
        // request.
        File attachmentFile = asupMessage.getMessageAttachmentFile();

        try {
            File downloadDirectory = ExecutionUtils.getDownloadDir();
            // File.createTempFile adds a generated part between prefix and suffix, giving a unique
            // .7z name in the download directory; only the bare name is returned to the caller.
            File downloadFile = File.createTempFile("wfa_autosupport_", ".7z", downloadDirectory);
            FileUtils.copyFile(attachmentFile, downloadFile);

            return downloadFile.getName();
        } catch (IOException e) {
            throw new AsupException("Failed copying '" + attachmentFile.getAbsolutePath() + "' to download folder", e);
        }

    }

    /**
     * Get proper job schedule configuration according to current AutoSupport configuration.
     *   On disabled configuration, returns null (=> no shedule).
     * @param configuration Current AutoSupport configuration.
     * @param jobSchedule Currently persisted job schedule.
     * @return Job schedule to update the persistent schedule to.
     */
    protected DailyJobSchedule getJobSchedule(AsupConfigurationDto configuration, DailyJobSchedule jobSchedule) {
        // Either flag off yields null, which reschedule treats as a request to stop any existing
        // job.
        if (!configuration.isEnabled() || !configuration.isWeeklyScheduleEnabled()) {
            return null;
        }

        // A schedule is created only when none is persisted; otherwise the persisted object is
        // changed and returned.
        if (jobSchedule == null) {
            jobSchedule = new DailyJobSchedule();
        }

        jobSchedule.setHour(configuration.getHour());
        // The day list is replaced by the single configured day, so with hour 3 the job runs at
        // hour 3 on that one day each week, and any previously stored days are dropped.
        jobSchedule.setDays(new WeekDay[] { configuration.getWeekDay() });

        return jobSchedule;
    }

    /**
     * Get the persistent AutoSupport job configuration.
     * @return The persistent AutoSupport job configuration.
     */
    protected JobConfiguration getCurrentScheduledJob() {
        List<AsupJob> jobConfigs = jobsDao.getJobConfigurationsByType(AsupJob.class);

        if (jobConfigs.size() > 1) {
            throw new AsupException("Found multiple AutoSupport job configurations, only one is allowed");
        }

        // Zero stored jobs yields null, one yields that job; more were rejected above.
        return jobConfigs.isEmpty() ? null : jobConfigs.get(0);
    }

    protected void setJobsDao(JobsDao jobsDao) {
        this.jobsDao = jobsDao;
    }

    public void setAsupDao(AsupConfigurationDao asupDao) {
        this.asupDao = asupDao;
    }

    /**
     * Each message gets the next persisted sequence number and the current time as its sent time.
     */
    private AsupMessage createAsupMessage(AsupConfigurationDto configDto) {
        return new AsupMessage(configDto, asupDao.getNextMessageSequenceNumber(), new Date());
    }
}
