/*
 * Runs on a recurring container timer and warns by SNMP trap and email when a data source's
 * acquisition jobs keep failing or hang, then sends an all-clear once a later job succeeds. Each
 * timer tick loads every data source. Where no warning is on record, it checks for a run of failed
 * finished jobs and for jobs running too long. Where a warning is on record, it only looks for a
 * newer successful job. A per-job-configuration notification record stores the issued flag that
 * switches between these two paths, and it is only updated when every enabled channel delivered.
 */
package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.cache.job.CacheJob;
import com.soltevo.wfa.cache.job.CacheJobDao;
import com.soltevo.wfa.cache.job.JobConfigurationNotification;
import com.soltevo.wfa.common.DateUtils;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.mail.MailService;
import com.soltevo.wfa.common.mail.MailServiceImpl;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.SnmpConfiguration;
import com.soltevo.wfa.common.persistence.SnmpDao;
import com.soltevo.wfa.common.snmp.SnmpNotificationSender;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.job.model.RecurringJobSchedule;
import com.soltevo.wfa.mail.MailConfiguration;
import com.soltevo.wfa.mail.MailDao;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import org.apache.log4j.Logger;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Stateless bean, so an instance may be pooled and reused; its DAO fields stay set between timer
 * calls once filled.
 */
@Stateless
public class AcquisitionFailureNotificationServiceImpl implements AcquisitionFailureNotificationService {

    private static final Logger logger = Logger.getLogger(AcquisitionFailureNotificationServiceImpl.class);
    /**
     * 30 * 60 * 1000 = 1,800,000 ms between timer expirations.
     */
    private static final long CHECKUP_INTERVAL = 30 * 60 * 1000; // 30 minutes in milliseconds
    /**
     * Timer info tag; stop() finds the timer by comparing this value with Timer.getInfo().
     */
    private static final String ACQUISITION_FAILURE_NOTIFICATION_SERVICE = "ACQUISITION_FAILURE_NOTIFICATION_SERVICE";

    /**
     * Container-injected; the other collaborators below are either set through the setters or
     * looked up lazily by initDaos().
     */
    @Resource
    private TimerService timerService;
    private CacheJobDao cacheJobDao;
    private GlobalConfigDao globalConfigDao;
    private SnmpDao snmpDao;
    private SnmpNotificationSender snmpNotificationSender;
    private UsersDao usersDao;
    private DataSourceInfoDao dataSourceInfoDao;
    private DataProviderTypeDao dataProviderTypeDao;
    private MailDao mailDao;


    /**
     * Fills only the fields that are still null, so a DAO passed through a setter is kept and not
     * replaced by the looked-up bean. Must run before any DAO is used; the timer callback calls it
     * first.
     */
    private void initDaos() {
        if (cacheJobDao == null) {
            cacheJobDao = (CacheJobDao) SessionUtil.getEjbByInterface(CacheJobDao.class);
        }
        if (globalConfigDao == null) {
            globalConfigDao = (GlobalConfigDao) SessionUtil.getEjbByInterface(GlobalConfigDao.class);
        }
        if (snmpDao == null) {
            snmpDao = (SnmpDao) SessionUtil.getEjbByInterface(SnmpDao.class);
        }
        if (snmpNotificationSender == null) {
            snmpNotificationSender = (SnmpNotificationSender) SessionUtil.getEjbByInterface(SnmpNotificationSender.class);
        }
        if (usersDao == null) {
            usersDao = (UsersDao) SessionUtil.getEjbByInterface(UsersDao.class);
        }
        if (dataSourceInfoDao == null) {
            dataSourceInfoDao = (DataSourceInfoDao) SessionUtil.getEjbByInterface(DataSourceInfoDao.class);
        }
        if (dataProviderTypeDao == null) {
            dataProviderTypeDao = (DataProviderTypeDao) SessionUtil.getEjbByInterface(DataProviderTypeDao.class);
        }
        if (mailDao == null) {
            mailDao = (MailDao) SessionUtil.getEjbByInterface(MailDao.class);
        }
    }

    /**
     * Each call creates a further timer, so calling start twice gives two ticks per interval until
     * stop cancels them.
     */
    public void start() {
        logger.info("Starting a timer with interval of: " + CHECKUP_INTERVAL + " milliseconds");
        // Initial delay 0 makes the first check fire at once. The false flag in TimerConfig makes
        // the timer non-persistent, so it is not kept across a server restart and start must be
        // called again.
        timerService.createIntervalTimer(0, // start immediately,
                CHECKUP_INTERVAL,
                new TimerConfig(ACQUISITION_FAILURE_NOTIFICATION_SERVICE, false));
    }

    /**
     * Cancels every timer of this bean whose info matches the tag, so duplicates from repeated
     * start calls all go. Logs a warning when none matched.
     */
    public void stop() {
        logger.info("Trying to stop timer...");
        boolean stopped = false;
        // getTimers returns a raw collection here, hence the cast of each element.
        for (Object obj : timerService.getTimers()) {
            Timer timer = (Timer) obj;
            if (ACQUISITION_FAILURE_NOTIFICATION_SERVICE.equals(timer.getInfo())) {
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
     * Timer callback and the only entry point for the checks; everything below is reached from
     * here.
     */
    @Override
    @Timeout
    public void notifyUponAcquisitionFailures(Timer timer) {
        logger.debug("Timer triggered");
        initDaos();
        // Exits early when neither channel could deliver, which skips all the DAO queries for the
        // data sources.
        if (!isSnmpNotificationEnabled() && !isEmailNotificationEnabled()) {
            return;
        }
        List<DataSourceInfo> dataSources = dataSourceInfoDao.getAllDataSources();
        if (dataSources.size() == 0) {
            return;
        }
        // Each data source is handled on its own; its notification record may be null when nothing
        // has ever been stored for its job configuration.
        for (DataSourceInfo dataSourceInfo : dataSources) {
            JobConfigurationNotification jobConfigurationNotification =
                    cacheJobDao.getJobConfigurationNotificationByDataSourceId(dataSourceInfo.getId());

            // The cache job supplies the schedule and the data source name; the check and message
            // methods dereference it without a null check.
            CacheJob cacheJob = cacheJobDao.getCacheJobByDataSourceId(dataSourceInfo.getId());
            // A stored issued flag means a warning is outstanding, so only recovery is looked for
            // and no new warning is raised. Otherwise both failure checks run, and both may send a
            // message in the same tick.
            if (jobConfigurationNotification != null && jobConfigurationNotification.isNotificationIssued()) {
                clearNotification(dataSourceInfo, jobConfigurationNotification, cacheJob);
            } else if (jobConfigurationNotification == null || !jobConfigurationNotification.isNotificationIssued()) {
                checkSequentialFailures(dataSourceInfo, jobConfigurationNotification, cacheJob);
                checkUnfinishedAcquisitions(dataSourceInfo, jobConfigurationNotification, cacheJob);
            }
        }
    }

    /**
     * True only when SNMP is enabled overall and acquisition-failure traps are switched on; the
     * configuration is fetched once per flag.
     */
    private boolean isSnmpNotificationEnabled() {
        return snmpDao.getSnmpConfiguration().enable
                && snmpDao.getSnmpConfiguration().notifyOnAcquisitionFailure;
    }

    /**
     * Email counts as enabled only if SMTP is on and at least one admin or architect has both
     * notification flags set, the same filter getUsersToNotify applies.
     */
    private boolean isEmailNotificationEnabled() {
        // Boolean.parseBoolean gives false for a missing value or anything but "true" in any case,
        // so email then stays off.
        if (!Boolean.parseBoolean(globalConfigDao.getValue("smtp.enabled"))) {
            return false;
        }
        List<User> admins = usersDao.getAllUsersOfType(UserRoleType.Admin);
        for (User admin : admins) {
            if (admin.isNotificationsEnabled() && admin.isNotifyAcquisitionFailed()) {
                return true;
            }
        }
        List<User> architects = usersDao.getAllUsersOfType(UserRoleType.Architect);
        for (User architect : architects) {
            if (architect.isNotificationsEnabled() && architect.isNotifyAcquisitionFailed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raises a warning when the last N finished acquisitions of a data source contain no COMPLETED
     * job, N coming from the threshold setting.
     */
    private void checkSequentialFailures(DataSourceInfo dataSourceInfo,
                                         JobConfigurationNotification jobConfigurationNotification,
                                         CacheJob cacheJob) {
        // The setting must parse as an integer; Integer.parseInt throws on a missing or
        // non-numeric value and the tick ends there.
        int numOfLastJobs = Integer.parseInt(globalConfigDao.getValue("acquisition.notification.threshold"));
        if (numOfLastJobs == 0) {
            return; // Sequential failures notification disabled
        }

        // Long schedules lower the threshold to 1. For example, threshold 3 with a 60-minute
        // interval looks at 3 jobs, but with a 720-minute (12 h) interval it looks at only the
        // last job.
        if (numOfLastJobs != 1) {
            int intervalInMinutes = ((RecurringJobSchedule) cacheJob.getScheduleInfo()).getIntervalInMinutes();
            if (intervalInMinutes >= 12 * 60) { // 12 hours in minutes
                numOfLastJobs = 1;
            }
        }

        // Element 0 of this list is later reported as the most recent failed job, so the DAO's
        // ordering decides which job the message names.
        List<JobExecution> finishedAcquisitionJobsPerDataSource = cacheJobDao.getFinishedAcquisitionJobs(dataSourceInfo.getId(),
                numOfLastJobs);
        // With threshold 3 and only 2 finished jobs so far, nothing is decided yet and no warning
        // is sent.
        if (finishedAcquisitionJobsPerDataSource == null || finishedAcquisitionJobsPerDataSource.size() < numOfLastJobs) {
            return; // not enough jobs yet to determine  sequential failures
        }
        // A single COMPLETED job among the fetched ones clears the data source. The loop keeps
        // going after a hit, which does not change the result.
        boolean success = false;
        for (JobExecution jobExecution : finishedAcquisitionJobsPerDataSource) { // check if there is at least one completed acquisition
            if (jobExecution.getStatus().equals(JobStatus.COMPLETED)) {
                success = true;
            }
        }
        if (!success) { // none of the recent acquisitions for this data source completed
            notifyUponSequentialFailures(numOfLastJobs, dataSourceInfo, finishedAcquisitionJobsPerDataSource.get(0), jobConfigurationNotification, cacheJob);
        }
    }

    /**
     * Warns when a job has run longer than the schedule interval times a configured factor and no
     * successful job started after it.
     */
    private void checkUnfinishedAcquisitions(DataSourceInfo dataSourceInfo, JobConfigurationNotification jobConfigurationNotification, CacheJob cacheJob) {
        // A factor of 0 turns this check off; like the threshold, the value must parse as an
        // integer.
        int intervalFactor = Integer.parseInt(globalConfigDao.getValue("acquisition.notification.interval.factor"));
        if (intervalFactor == 0) {
            return; // Unfinished jobs notification disabled
        }
        // Same 12-hour rule as the threshold: a factor other than 1 drops to 1 for intervals of
        // 720 minutes or more.
        int intervalInMinutes = ((RecurringJobSchedule) cacheJob.getScheduleInfo()).getIntervalInMinutes();
        if (intervalFactor != 1 && intervalInMinutes >= 12 * 60) { // 12 hours in minutes
            intervalFactor = 1;
        }
        // Age limit in minutes. For example, factor 2 with a 30-minute interval gives 60; factor 3
        // with a 720-minute interval gives 720.
        intervalInMinutes = intervalFactor * intervalInMinutes;
        // Element 0 is treated below as the latest unfinished job, so the DAO's ordering matters
        // here as well.
        List<JobExecution> unfinishedAcquisitionJobsPerDataSource = cacheJobDao.getUnfinishedAcquisitionJobs(dataSourceInfo.getId(), intervalInMinutes);
        if (unfinishedAcquisitionJobsPerDataSource.size() == 0) {
            return;
        }
        // notify only if no successful job started after the latest unfinished one
        JobExecution lastSuccessfulJob = cacheJobDao.getLastSuccessfulAcquisitionJobByDataSourceId(dataSourceInfo.getId());
        JobExecution lastUnfinishedJob = unfinishedAcquisitionJobsPerDataSource.get(0);
        // && binds before ||, so this reads: no successful job at all, or the last success started
        // earlier than the latest unfinished job.
        if (lastSuccessfulJob != null && lastSuccessfulJob.getStartTime() < lastUnfinishedJob.getStartTime() || lastSuccessfulJob == null) {
            notifyUponUnfinishedAcquisitions(intervalInMinutes, dataSourceInfo, lastUnfinishedJob, jobConfigurationNotification, cacheJob);
        }
    }

    /**
     * Builds the sequential-failure text around the job in element 0 and hands it to notify with
     * that job's status.
     */
    private void notifyUponSequentialFailures(int numOfLastJobs,
                                              DataSourceInfo dataSourceInfo,
                                              JobExecution lastJob,
                                              JobConfigurationNotification jobConfigurationNotification,
                                              CacheJob cacheJob) {
        String message = buildErrorMessageUponSequentialFailures(numOfLastJobs, dataSourceInfo, cacheJob, lastJob);
        notify(message, cacheJob, jobConfigurationNotification, lastJob.getStatus());
    }

    /**
     * Builds the unfinished-job text, quoting the already multiplied age limit in minutes, and
     * passes the job's current status.
     */
    private void notifyUponUnfinishedAcquisitions(int intervalInMinutes,
                                                  DataSourceInfo dataSourceInfo,
                                                  JobExecution unfinishedJob,
                                                  JobConfigurationNotification jobConfigurationNotification,
                                                  CacheJob cacheJob) {
        String message = buildErrorMessageUponUnfinishedAcquisition(intervalInMinutes, dataSourceInfo, cacheJob, unfinishedJob);
        notify(message, cacheJob, jobConfigurationNotification, unfinishedJob.getStatus());
    }

    /**
     * Sends on every enabled channel and then records the outcome. The caller's status chooses the
     * email subject and the stored flag.
     */
    private void notify(String message,
                        CacheJob cacheJob,
                        JobConfigurationNotification jobConfigurationNotification,
                        JobStatus status) {
        // Checked again because the configuration and user flags may have changed since the start
        // of the tick.
        if (!isSnmpNotificationEnabled() && !isEmailNotificationEnabled()) {
            return;
        }
        // Both channels are always attempted. A disabled channel reports success, so only a failed
        // send on an enabled one blocks the update.
        boolean snmpSuccess = notifySnmpIfRequired(message);
        boolean emailSuccess = notifyEmailIfRequired(message, status);

        // The record is only written when every enabled channel succeeded, so a failed delivery
        // leaves the flag unchanged and the same check fires again on the next tick.
        if (snmpSuccess && emailSuccess) {
            // The first warning for a job configuration creates the record and links it to the
            // cache job before saving.
            if (jobConfigurationNotification == null) {
                jobConfigurationNotification = new JobConfigurationNotification();
                jobConfigurationNotification.setJobConfiguration(cacheJob);
            }
            // A non-COMPLETED status marks the warning as issued. The all-clear passes a COMPLETED
            // status, which resets the flag and puts the data source back on the failure checks.
            boolean notificationIssued = !status.equals(JobStatus.COMPLETED);
            jobConfigurationNotification.setNotificationIssued(notificationIssued);
            cacheJobDao.updateJobConfigurationNotification(jobConfigurationNotification, notificationIssued);
        }
    }

    /**
     * Returns true when SNMP is off, so notify treats a disabled channel as delivered.
     */
    private boolean notifySnmpIfRequired(String message) {
        if (!isSnmpNotificationEnabled()) {
            return true;
        }
        return sendSnmpNotification(message);
    }

    /**
     * Adds a link line that points at this server to the message, then mails it with a subject
     * that ends in the job status.
     */
    private boolean notifyEmailIfRequired(String message, JobStatus status) {
        if (!isEmailNotificationEnabled()) {
            return true;
        }
        // getServerIp returns an empty string when the local address cannot be resolved, and the
        // link is then built without a host.
        String serverIp = getServerIp();
        String serverPort = getServerPort();
        try {
            message += "\nReview the acquisition jobs details under the \"Data Sources\" section at https://" + serverIp;
        } catch (Exception e) {
            logger.warn("Unable to get host IP address");
        }
        if (!serverPort.equals("443")) {
            message += ":" + serverPort;
        }
        // The status is rendered through its toString, for example the enum name of a failed or
        // completed job.
        String subject = "WFA Data Source Acquisition: " + status;
        return sendEmailNotification(subject, message);
    }

    /**
     * The wording depends on the count: more than 1 gives the plural "sequential" form that names
     * the most recent job, and 1 gives the singular form.
     */
    private String buildErrorMessageUponSequentialFailures(int numOfLastJobs,
                                                           DataSourceInfo dataSourceInfo,
                                                           CacheJob cacheJob,
                                                           JobExecution lastJob) {
        DataProviderType dataProviderType = dataProviderTypeDao.getDataProviderTypeByDataSourceId(dataSourceInfo.getId());
        ConnectionDetails connectionDetails = dataSourceInfoDao.getConnectionDetailsByDataSourceId(dataSourceInfo.getId());
        StringBuilder builder = new StringBuilder();
        if (numOfLastJobs > 1) {
            builder.append(numOfLastJobs).append(" sequential acquisition jobs have failed.\n");
            builder.append("The most recent failed job has id '").append(lastJob.getId()).append("'");
        } else {
            builder.append(numOfLastJobs).append(" acquisition job has failed.\n");
            builder.append("The failed job has id '").append(lastJob.getId()).append("'");
        }
        builder.append(" and was for data source '").append(cacheJob.getDataSourceName()).append("'");
        builder.append(" of type '").append(dataProviderType.getName()).append("'");
        builder.append(" with scheme '").append(dataProviderType.getScheme().getName()).append("'.\n");
        // Start and end times are stored as epoch milliseconds and formatted by DateUtils; a
        // finished job is expected to carry both.
        builder.append("The job started at '").append(DateUtils.format(lastJob.getStartTime().longValue())).append("'");
        builder.append(" and ended at '").append(DateUtils.format(lastJob.getEndTime().longValue())).append("'.\n");
        builder.append("The job failed with the error message: '").append(lastJob.getMessage()).append("'.\n");
        builder.append("The job attempted to acquire from host: '").append(connectionDetails.getIp());
        builder.append("' on port: '").append(connectionDetails.getPort()).append("'.\n");
        return builder.toString();
    }

    /**
     * Reports the age limit and the job's current status instead of an end time, because the job
     * has not finished.
     */
    private String buildErrorMessageUponUnfinishedAcquisition(int intervalInMinutes,
                                                              DataSourceInfo dataSourceInfo,
                                                              CacheJob cacheJob,
                                                              JobExecution unfinishedJob) {
        DataProviderType dataProviderType = dataProviderTypeDao.getDataProviderTypeByDataSourceId(dataSourceInfo.getId());
        ConnectionDetails connectionDetails = dataSourceInfoDao.getConnectionDetailsByDataSourceId(dataSourceInfo.getId());
        StringBuilder builder = new StringBuilder();
        builder.append("An acquisition job has started but has not finished for the last ").
                append(intervalInMinutes).append(" minutes.\n");
        builder.append("The job has id '").append(unfinishedJob.getId()).append("'");
        builder.append(" and was for data source '").append(cacheJob.getDataSourceName()).append("'");
        builder.append(" of type '").append(dataProviderType.getName()).append("'");
        builder.append(" with scheme '").append(dataProviderType.getScheme().getName()).append("'.\n");
        builder.append("The job started at '").append(DateUtils.format(unfinishedJob.getStartTime().longValue())).append("'");
        builder.append(" and its current status is '").append(unfinishedJob.getStatus()).append("'.\n");
        builder.append("The job attempted to acquire from host: '").append(connectionDetails.getIp());
        builder.append("' on port: '").append(connectionDetails.getPort()).append("'.\n");
        return builder.toString();
    }


    /**
     * Sends the all-clear only when the last successful job ended after the warning record was
     * last updated, so a success from before the warning does not clear it.
     */
    private void clearNotification(DataSourceInfo dataSourceInfo,
                                   JobConfigurationNotification jobConfigurationNotification,
                                   CacheJob cacheJob) {
        JobExecution lastSuccessfulJob = cacheJobDao.getLastSuccessfulAcquisitionJobByDataSourceId(dataSourceInfo.getId());

        // lastSuccessfulJob is null while no acquisition job of this data source has completed successfully
        if (lastSuccessfulJob != null && lastSuccessfulJob.getEndTime() > jobConfigurationNotification.getUpdatedOn().getTime()) {
            // The COMPLETED status of this job makes notify store the flag as not issued.
            String message = buildClearNotificationMessage(dataSourceInfo, cacheJob, lastSuccessfulJob);
            notify(message, cacheJob, jobConfigurationNotification, lastSuccessfulJob.getStatus());
        }
    }

    /**
     * Same layout as the failure messages, but with the host the job acquired from successfully.
     */
    private String buildClearNotificationMessage(DataSourceInfo dataSourceInfo, CacheJob cacheJob, JobExecution successfulJob) {
        DataProviderType dataProviderType = dataProviderTypeDao.getDataProviderTypeByDataSourceId(dataSourceInfo.getId());
        ConnectionDetails connectionDetails = dataSourceInfoDao.getConnectionDetailsByDataSourceId(dataSourceInfo.getId());

        StringBuilder builder = new StringBuilder();
        builder.append("An acquisition job has finished successfully.\n");
        builder.append("The job has id '").append(successfulJob.getId()).append("'");
        builder.append(" and was for data source '").append(cacheJob.getDataSourceName()).append("'");
        builder.append(" of type '").append(dataProviderType.getName()).append("'");
        builder.append(" with scheme '").append(dataProviderType.getScheme().getName()).append("'.\n");
        builder.append("The job started at '").append(DateUtils.format(successfulJob.getStartTime().longValue())).append("'");
        builder.append(" and ended at '").append(DateUtils.format(successfulJob.getEndTime().longValue())).append("'.\n");
        builder.append("The job has acquired from host: '").append(connectionDetails.getIp());
        builder.append("' on port: '").append(connectionDetails.getPort()).append("'.\n");
        return builder.toString();
    }


    /**
     * Admins come first, then architects; each is chosen when both the general notification flag
     * and the acquisition-failure flag are set.
     */
    private List<User> getUsersToNotify() {
        // Each user is fetched fresh from the DAO on every call, so changed flags take effect on
        // the next message.
        List<User> usersToNotify = new ArrayList<User>();
        for (User admin : usersDao.getAllUsersOfType(UserRoleType.Admin)) {
            if (admin.isNotificationsEnabled() && admin.isNotifyAcquisitionFailed()) {
                usersToNotify.add(admin);
            }
        }
        for (User architect : usersDao.getAllUsersOfType(UserRoleType.Architect)) {
            if (architect.isNotificationsEnabled() && architect.isNotifyAcquisitionFailed()) {
                usersToNotify.add(architect);
            }
        }
        return usersToNotify;
    }

    /**
     * Reports false when building or sending the trap throws; the exception is logged with the
     * configured management host and port.
     */
    private boolean sendSnmpNotification(String message) {
        boolean success = false;
        SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
        try {
            PDUv1 notification = new PDUv1();
            notification.setType(-92);
            notification.setEnterprise(new OID(".1.3.6.1.4.1.789.1.1.12.0"));
            notification.setGenericTrap(6);
            notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.1.1.12.0.2"), new OctetString(message)));
            // The destination is read from the SNMP configuration loaded at the start of this
            // method.
            snmpNotificationSender.sendNotification(snmpConfiguration.managementHost, snmpConfiguration.managementPort, notification);
            success = true;
        } catch (Exception e) {
            logger.error("Failed to send SNMP. Host: " + snmpConfiguration.managementHost + ", port: " + snmpConfiguration.managementPort + ". Check SNMP configuration.", e);
        }
        return success;
    }

    /**
     * Returns true if at least one user was mailed successfully; a failure for one user is logged
     * and the loop goes on to the rest.
     */
    private boolean sendEmailNotification(String subject, String message) {
        boolean success = false;
        MailConfiguration mailConfiguration = mailDao.getMailConfiguration();
        // If no user qualifies, nothing is sent and the result is false, which stops notify from
        // updating the record.
        for (User user : getUsersToNotify()) {
            try {
                // A user's email field may hold several comma-separated addresses, and they all go
                // in one send.
                Collection<String> addresses = StringUtils.splitValues(user.getEmail(), ",");
                getMailService().send(addresses, subject, message);
                success = true;
            } catch (Exception e) {
                logger.error("Failed to send email to " + user.getEmail() + ". Email server: " + mailConfiguration.getServerAddress() + ". Check email configuration.", e);
            }
        }
        return success;
    }

    /**
     * Builds a new mail client from the stored mail configuration on each call, so changes to the
     * SMTP settings apply to the next email.
     */
    protected MailService getMailService() {
        MailConfiguration mailConfiguration = mailDao.getMailConfiguration();
        return new MailServiceImpl(mailConfiguration.getServerAddress(),
                mailConfiguration.getSenderEmail(),
                mailConfiguration.getUserName(),
                mailConfiguration.getPassword());
    }


    /**
     * Uses the local host's address for the link in emails; any lookup failure is logged and gives
     * an empty string.
     */
    protected String getServerIp() {
        String serverIp = "";
        try {
            serverIp = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            logger.warn("Unable to get host IP address");
        }
        return serverIp;
    }

    /**
     * Reads the https.port system property, which defaults to "443", the port that
     * notifyEmailIfRequired leaves out of the link.
     */
    protected String getServerPort() {
        return System.getProperty("https.port", "443");
    }


    /**
     * Setters let the DAOs and the sender be supplied directly; a field set here is not
     * overwritten by initDaos().
     */
    public void setCacheJobDao(CacheJobDao cacheJobDao) {
        this.cacheJobDao = cacheJobDao;
    }

    public void setDataProviderTypeDao(DataProviderTypeDao dataProviderTypeDao) {
        this.dataProviderTypeDao = dataProviderTypeDao;
    }

    public void setDataSourceInfoDao(DataSourceInfoDao dataSourceInfoDao) {
        this.dataSourceInfoDao = dataSourceInfoDao;
    }

    public void setGlobalConfigDao(GlobalConfigDao globalConfigDao) {
        this.globalConfigDao = globalConfigDao;
    }

    public void setMailDao(MailDao mailDao) {
        this.mailDao = mailDao;
    }

    public void setSnmpDao(SnmpDao snmpDao) {
        this.snmpDao = snmpDao;
    }

    public void setSnmpNotificationSender(SnmpNotificationSender snmpNotificationSender) {
        this.snmpNotificationSender = snmpNotificationSender;
    }

    public void setUsersDao(UsersDao usersDao) {
        this.usersDao = usersDao;
    }

}
