/*
 * Sends email and SNMP notices around each workflow job run by wrapping the job method as an
 * @AroundInvoke interceptor. notifyAboutWorkflowExecution reads the job execution id from the JMS
 * message and sends a start or resume notice. It then lets the job run and sends a complete or
 * partially successful notice, or, when the job throws, a pause, abort or failure notice before
 * rethrowing. Each notifyOn method gathers the job's user plus the approver users and LDAP groups
 * of the workflow's categories, hands them to a send method that filters addresses by each
 * recipient's preference flags and builds the text, and then sends the SNMP notice on its own. A
 * MailException and any SNMP exception are logged rather than passed on, and the collaborators are
 * filled lazily by initDao unless a setter supplied them first.
 */
package com.soltevo.wfa.engine.job.notification;

import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.mail.MailException;
import com.soltevo.wfa.common.mail.MailService;
import com.soltevo.wfa.common.mail.MailServiceImpl;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.engine.job.notification.snmp.WorkflowExecutionNetappGenericMibNotifier;
import com.soltevo.wfa.engine.job.notification.snmp.WorkflowExecutionSnmpNotifier;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.job.backend.JobAbortedException;
import com.soltevo.wfa.job.backend.JobPausedException;
import com.soltevo.wfa.job.backend.JobWaitingException;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.mail.MailConfiguration;
import com.soltevo.wfa.mail.MailDao;
import com.soltevo.wfa.users.User;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.jms.ObjectMessage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Keeps its collaborators in instance fields that last across intercepted calls; every recipient
 * set, address list and message text is built fresh for each invocation.
 */
public class WorkflowExecutionNotifierInterceptor {

    private static final Logger LOGGER = Logger.getLogger(WorkflowExecutionNotifierInterceptor.class);

    /**
     * These start null and are set by initDao on the first intercepted call, or earlier by the
     * setters; the notify and send paths read them without null checks, so initDao has to run
     * first.
     */
    private JobsDao jobsDao;
    private MailDao mailDao;
    private WorkflowExecutionSnmpNotifier snmpNotifier;
    private GlobalConfigDao globalConfigDao;
    private CategoryDao categoryDao;
    private WorkflowMonitoringDao monitoringDao;

    /**
     * Chooses which preference flag gates each recipient in getEmailAddressesToSendNotification;
     * several constants share a flag there.
     */
    private enum WorkflowNotificationType {
        START, COMPLETE, PAUSE, RESUME, ABORT, FAIL, PARTIALLY_SUCCESSFUL
    };

    /**
     * Path and query prefix of the approve-or-reject link; the job execution id is appended
     * directly after the equals sign.
     */
    private static final String APPROVAL_PORTAL_URL = "/approval-portal/approval.jsf?executionId=";

    /**
     * Wraps the job call so that notices are sent both before and after it runs. The intercepted
     * method's own result or exception reaches the caller unchanged, unless a notifier throws
     * something other than a MailException.
     */
    @AroundInvoke
    public Object notifyAboutWorkflowExecution(InvocationContext ctx) throws Exception {

        // Must come before any DAO use below; on later calls it does nothing for fields that are
        // already set.
        initDao();

        // The intercepted method's first argument is taken to be a JMS ObjectMessage whose payload
        // is the Integer job execution id; any other argument type fails the cast, and a null
        // payload fails the unboxing, before any notice is sent.
        ObjectMessage message = (ObjectMessage) ctx.getParameters()[0];
        int jobExecutionId = (Integer) message.getObject();
        JobExecution jobExecution = jobsDao.getJobExecutionById(jobExecutionId);
        // The job configuration is cast to WorkflowJob, so this interceptor only suits workflow
        // jobs; the user read here may be null, which the SNMP paths report as UNKNOWN.
        WorkflowJob workflowJob = (WorkflowJob) jobExecution.getJobConfiguration();
        User user = workflowJob.getUser();

        // The start and resume notices sit inside this try, so an exception they throw, other than
        // the MailException they catch themselves, is handled by the catch below as though the job
        // had thrown it.
        try {

            // Checked before the job runs, so a job that jobsDao reports as resuming gets a resume
            // notice instead of a second start notice.
            if (jobsDao.isJobResuming(jobExecutionId)) {
                notifyOnWorkflowResume(workflowJob, jobExecutionId, user);
            } else {
                notifyOnWorkflowStart(workflowJob, jobExecutionId, user);
            }

            // Runs the intercepted job; its return value is handed back unchanged after the end
            // notice.
            Object obj = ctx.proceed();

            // Read only after the job has returned normally, so it reflects the finished run; a
            // partial success replaces the complete notice rather than adding to it.
            if (jobsDao.isWorkflowPartiallySuccessful(jobExecutionId)) {
                notifyOnWorkflowPartiallySuccessful(workflowJob, jobExecutionId, user);
            } else {
                notifyOnWorkflowComplete(workflowJob, jobExecutionId, user);
            }

            return obj;

        } catch (Exception e) {

            try {
                // Pause is matched on the exception itself only, while abort below is searched for
                // anywhere in the cause chain by indexOfType, so a JobAbortedException wrapped in
                // another exception still gets an abort notice. Since the pause test runs first, a
                // JobPausedException wins even if it wraps an abort.
                if (e instanceof JobPausedException) {
                    notifyOnWorkflowPause(workflowJob, jobExecutionId, user);
                } else if (ExceptionUtils.indexOfType(e, JobAbortedException.class) != -1) {

                    notifyOnWorkflowAbortion(workflowJob, jobExecutionId, user);
                } else if (e instanceof JobWaitingException) {
                    // in case of JobWaitingException don't send
                    // notifications
                    throw e;
                } else {
                    // Every remaining exception, runtime failures included, is reported as a
                    // failure, with the exception passed along so the mail can show its root cause
                    // message.
                    notifyOnWorkflowFailure(workflowJob, jobExecutionId, user, e);
                }
            } catch (MailException mailException) {
                // Keeps a mail failure from taking the place of the job's exception, which is
                // rethrown next.
                logMailError(mailException);
            }

            // Rethrows the job's exception after the notice, so the caller still sees the pause,
            // abort or failure.
            throw e;
        }
    }

    /**
     * Sends the resume notice by mail and then by SNMP. The two channels are independent, so
     * disabled or failing mail still lets the SNMP notice go out.
     */
    private void notifyOnWorkflowResume(WorkflowJob workflowJob, int jobExecutionId, User user) {
        mail: try {
            // Leaving the mail block here skips only the mail, so when mail is disabled the SNMP
            // notice below is still sent. The same holds in every notifyOn method.
            if (!isMailConfigurationEnabled()) {
                break mail;
            }

            // Looks up the workflow's categories as seen by this user; an empty result leaves the
            // job's user as the only recipient.
            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob.getWorkflowId(),
                    user);

            // LinkedHashSet keeps insertion order, so the job's user comes first, and it drops a
            // recipient equal to one already added when the same approver belongs to several
            // categories.
            Set<User> usersToNotify = new LinkedHashSet<>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<>();

            // The job's user is added before any approvers and before any preference filtering;
            // whether that user actually gets mail is decided later from their flags.
            usersToNotify.add(user);

            for (Category category : categories) { // add approvers of the same
                // category

                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }
            // getMailService runs only after the enabled check above, which it depends on because
            // it reads the configuration without a null check. Its argument is built even if the
            // address list later turns out empty.
            sendEmailNotificationOnExecutionResume(getMailService(), usersToNotify, groupsToNotify, workflowJob,
                    jobExecutionId);
        } catch (MailException me) {
            // Only MailException is caught; any other exception from the category lookups leaves
            // this method before the SNMP notice is tried.
            logMailError(me);
        }

        try {
            // A null user is sent to SNMP as UNKNOWN instead of failing.
            String userName = user != null ? user.getName() : "UNKNOWN";
            snmpNotifier.sendSnmpNotificationOnExecutionResume(userName, workflowJob, jobExecutionId);
        } catch (Exception e) {
            // Every Exception from the SNMP notifier is logged here, so the SNMP channel cannot
            // interrupt the job or the flow that called this method.
            LOGGER.error("Failed sending SNMP notification", e);
        }

    }

    /**
     * Gathers recipients and orders the two channels exactly as the resume path does, then sends
     * the abort mail and the SNMP abort notice.
     */
    private void notifyOnWorkflowAbortion(WorkflowJob workflowJob, int jobExecutionId, User user) {
        mail: try {
            if (!isMailConfigurationEnabled()) {
                break mail;
            }

            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob.getWorkflowId(),
                    user);
            Set<User> usersToNotify = new LinkedHashSet<>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<>();

            usersToNotify.add(user);

            for (Category category : categories) { // add approvers of the same
                // category
                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }
            // The abort mail is gated by each recipient's failed flag, as ABORT shares that flag
            // in the address lookup.
            sendEmailNotificationOnExecutionAbortion(getMailService(), usersToNotify, groupsToNotify, workflowJob,
                    jobExecutionId);
        } catch (MailException me) {
            logMailError(me);
        }

        try {
            String userName = user != null ? user.getName() : "UNKNOWN";
            snmpNotifier.sendSnmpNotificationOnExecutionAbortion(userName, workflowJob, jobExecutionId);
        } catch (Exception e) {
            LOGGER.error("Failed sending SNMP notification", e);
        }
    }

    /**
     * Passes the job's exception to both channels: the mail shows its root cause message and the
     * SNMP notifier receives the exception as is.
     */
    private void notifyOnWorkflowFailure(WorkflowJob workflowJob, int jobExecutionId, User user, Exception e) {
        mail: try {
            if (!isMailConfigurationEnabled()) {
                break mail;
            }

            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob.getWorkflowId(),
                    user);
            Set<User> usersToNotify = new LinkedHashSet<>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<>();

            usersToNotify.add(user);

            for (Category category : categories) { // add approvers of the same
                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }
            // The exception e is the job's own and is forwarded unchanged to the mail builder.
            sendEmailNotificationOnExecutionFailure(getMailService(), usersToNotify, groupsToNotify, workflowJob,
                    jobExecutionId, e);
        } catch (MailException me) {
            logMailError(me);
        }

        try {
            String userName = user != null ? user.getName() : "UNKNOWN";
            // The catch variable below is named e1 because e, the job's exception, is still in
            // scope and is passed to the notifier here.
            snmpNotifier.sendSnmpNotificationOnExecutionFailure(userName, workflowJob, jobExecutionId, e);
        } catch (Exception e1) {
            LOGGER.error("Failed sending SNMP notification", e1);
        }
    }

    /**
     * Reached only after a normal return when the job is flagged partially successful. Recipients
     * are gathered as for the other notices, and the mail goes to those with the failed flag set.
     */
    private void notifyOnWorkflowPartiallySuccessful(WorkflowJob workflowJob, int jobExecutionId, User user) {
        mail: try {
            if (!isMailConfigurationEnabled()) {
                break mail;
            }

            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob.getWorkflowId(),
                    user);

            Set<User> usersToNotify = new LinkedHashSet<>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<>();

            usersToNotify.add(user);

            for (Category category : categories) { // add approvers of the same
                // category

                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }
            // The mail for this case also lists the job's return parameters, like the complete
            // mail.
            sendEmailNotificationOnExecutionPartiallySuccessful(getMailService(), usersToNotify, groupsToNotify,
                    workflowJob, jobExecutionId);
        } catch (MailException me) {
            logMailError(me);
        }

        try {
            String userName = user != null ? user.getName() : "UNKNOWN";
            snmpNotifier.sendSnmpNotificationOnExecutionPartiallySuccessful(userName, workflowJob, jobExecutionId);
        } catch (Exception e1) {
            LOGGER.error("Failed sending SNMP notification", e1);
        }
    }

    /**
     * Reached after a normal return without the partial-success flag; mail goes to recipients with
     * the end flag set.
     */
    private void notifyOnWorkflowComplete(WorkflowJob workflowJob, int jobExecutionId, User user) {
        mail: try {
            if (!isMailConfigurationEnabled()) {
                break mail;
            }
            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob.getWorkflowId(),
                    user);
            Set<User> usersToNotify = new LinkedHashSet<>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<>();

            usersToNotify.add(user);

            for (Category category : categories) { // add approvers of the same
                // category
                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }
            // The complete mail adds the job's return parameters after the user inputs.
            sendEmailNotificationOnExecutionComplete(getMailService(), usersToNotify, groupsToNotify, workflowJob,
                    jobExecutionId);
        } catch (MailException me) {
            logMailError(me);
        }

        try {
            String userName = user != null ? user.getName() : "UNKNOWN";
            snmpNotifier.sendSnmpNotificationOnExecutionComplete(userName, workflowJob, jobExecutionId);
        } catch (Exception e) {
            LOGGER.error("Failed sending SNMP notification", e);
        }
    }

    /**
     * Called before the job runs, so its mail can list the user inputs but no results.
     */
    private void notifyOnWorkflowStart(WorkflowJob workflowJob, int jobExecutionId, User user) {
        mail: try {
            if (!isMailConfigurationEnabled()) {
                break mail;
            }

            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob.getWorkflowId(),
                    user);
            Set<User> usersToNotify = new LinkedHashSet<>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<>();

            usersToNotify.add(user);

            for (Category category : categories) { // add approvers of the same
                // category
                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }
            // Recipients are filtered by their start flag inside the send method.
            sendEmailNotificationOnExecutionStart(getMailService(), usersToNotify, groupsToNotify, workflowJob,
                    jobExecutionId);
        } catch (MailException me) {
            logMailError(me);
        }

        try {
            String userName = user != null ? user.getName() : "UNKNOWN";
            snmpNotifier.sendSnmpNotificationOnExecutionStart(userName, workflowJob, jobExecutionId);
        } catch (Exception e) {
            LOGGER.error("Failed sending SNMP notification", e);
        }
    }

    /**
     * Called when the job throws JobPausedException. The mail asks for approval and adds the
     * approval-point comment and an approve-or-reject link.
     */
    private void notifyOnWorkflowPause(WorkflowJob workflowJob, int jobExecutionId, User user) {
        mail: try {
            if (!isMailConfigurationEnabled()) {
                break mail;
            }
            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob.getWorkflowId(),
                    user);
            Set<User> usersToNotify = new LinkedHashSet<>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<>();

            // The requester is included as well as the approvers, so they also learn the job is
            // waiting, subject to their pause flag.
            usersToNotify.add(user);

            for (Category category : categories) { // add approvers of the same
                // category
                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }

            // The pause mail builder queries monitoringDao and globalConfigDao for the comment and
            // link, so both must be set by this point.
            sendEmailNotificationOnExecutionPause(getMailService(), usersToNotify, groupsToNotify, workflowJob,
                    jobExecutionId);
        } catch (MailException me) {
            logMailError(me);
        }

        try {
            String userName = user != null ? user.getName() : "UNKNOWN";
            snmpNotifier.sendSnmpNotificationOnExecutionPause(userName, workflowJob, jobExecutionId);
        } catch (Exception e) {
            LOGGER.error("Failed sending SNMP notification", e);
        }
    }

    private boolean canSendEmailToUser(User user) {
        // Null-safe: a null user gives false instead of an exception.
        return (user != null && user.isNotificationsEnabled());
    }

    private boolean canSendEmailToLdapGroup(LdapGroup group) {
        // Null-safe in the same way for groups.
        return (group != null && group.isNotificationsEnabled());
    }

    /**
     * Mail counts as enabled only when a configuration exists, is switched on and names a
     * non-empty server address. The configuration is read from mailDao on each call, so a change
     * takes effect at the next notice.
     */
    private boolean isMailConfigurationEnabled() {
        MailConfiguration mailConfiguration = mailDao.getMailConfiguration();

        return (mailConfiguration != null) && mailConfiguration.isEnabled()
                && (mailConfiguration.getServerAddress() != null) && (!mailConfiguration.getServerAddress().isEmpty());
    }

    /**
     * Keeps the recipients who want start notices and returns without building or sending anything
     * when none remain; otherwise it sends one mail to all addresses. For workflow Clone and job
     * 42 the subject reads: Execution of workflow Clone, job: 42 started.
     */
    private void sendEmailNotificationOnExecutionStart(MailService mailService, Set<User> users, Set<LdapGroup> groups,
            WorkflowJob workflowJob, int jobId) {
        // A new NotifierUtils is built for each mail from the shared DAOs; it supplies the
        // category, user-input and server URL parts of the text.
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);
        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups, WorkflowNotificationType.START);

        // Stops here when no recipient qualifies, so no text is built and no send is attempted.
        if(addresses.isEmpty()) {
            return;
        }        

        StringBuilder subject = new StringBuilder();

        subject.append("Execution of workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", ");
        subject.append("job: ");
        subject.append(jobId);
        subject.append(" started");

        StringBuilder message = new StringBuilder();
        message.append("Execution of Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");

        message.append(notifierUtils.getCategoryMessage(workflowJob));

        message.append(", by user '");
        // Reads the user from the job rather than from the recipient set, falling back to UNKNOWN
        // when there is none.
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' has started on ");
        // Stamps the time the mail is built, not the job's start time, in Date.toString form.
        message.append(new Date());
        message.append(".");
        message.append("\n");
        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        message.append(notifierUtils.getWfaUrl());

        // A single send covers all addresses; a MailException thrown here goes back to the
        // notifyOn caller, which logs it.
        mailService.send(addresses, subject.toString(), message.toString());
    }
    
    /**
     * Laid out like the start mail but with resumed wording; recipients are filtered by their
     * start flag, which RESUME shares.
     */
    private void sendEmailNotificationOnExecutionResume(MailService mailService, Set<User> users, Set<LdapGroup> groups,
        WorkflowJob workflowJob, int jobId) {
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);
        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups, WorkflowNotificationType.RESUME);

        if(addresses.isEmpty()) {
            return;
        }        

        StringBuilder subject = new StringBuilder();

        subject.append("Execution of workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", ");
        subject.append("job: ");
        subject.append(jobId);
        subject.append(" resumed");

        StringBuilder message = new StringBuilder();
        message.append("Execution of Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");

        message.append(notifierUtils.getCategoryMessage(workflowJob));

        message.append(", by user '");
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' has resumed on ");
        message.append(new Date());
        message.append(".");
        message.append("\n");
        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        message.append(notifierUtils.getWfaUrl());

        mailService.send(addresses, subject.toString(), message.toString());
    }

    /**
     * Differs from the other mails in subject and wording. It appends, in order, the user inputs,
     * the approval-point comment, the approve-or-reject link and the general server URL; the two
     * helper parts are empty strings when their data is missing.
     */
    private void sendEmailNotificationOnExecutionPause(MailService mailService, Set<User> users, Set<LdapGroup> groups,
            WorkflowJob workflowJob, int jobId) {
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);
        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups, WorkflowNotificationType.PAUSE);

        if(addresses.isEmpty()) {
            return;
        }

        StringBuilder subject = new StringBuilder();

        subject.append("Workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", ");
        subject.append("job: ");
        subject.append(jobId);
        subject.append(" is waiting for approval");

        StringBuilder message = new StringBuilder();

        message.append("Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");

        message.append(notifierUtils.getCategoryMessage(workflowJob));

        message.append(", executed by user '");
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' is waiting for approval since ");
        message.append(new Date());
        message.append(".");
        message.append("\n");
        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        // jobId serves as the execution id for the monitoring lookup.
        message.append(getApprovalPointCommentMessage(jobId));
        message.append(getWfaUrlForApprovalOrReject(jobId));
        message.append(notifierUtils.getWfaUrl());

        mailService.send(addresses, subject.toString(), message.toString());
    }

    /**
     * Filters by the end flag and lists the job's return parameters after the user inputs.
     */
    private void sendEmailNotificationOnExecutionComplete(MailService mailService, Set<User> users,
            Set<LdapGroup> groups, WorkflowJob workflowJob, int jobId) {

        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);
        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups,
                WorkflowNotificationType.COMPLETE);

        if(addresses.isEmpty()) {
            return;
        }

        StringBuilder subject = new StringBuilder();

        subject.append("Execution of workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", ");
        subject.append("job: ");
        subject.append(jobId);
        subject.append(" completed successfully");

        StringBuilder message = new StringBuilder();

        message.append("Execution of Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");

        message.append(notifierUtils.getCategoryMessage(workflowJob));

        message.append(", by user '");
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' has completed successfully on ");
        message.append(new Date());
        message.append(".");
        message.append("\n");
        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        // The return parameters are looked up by jobId through NotifierUtils.
        message.append(notifierUtils.getReturnParametersMessage(jobId));
        message.append(notifierUtils.getWfaUrl());

        mailService.send(addresses, subject.toString(), message.toString());
    }

    /**
     * Filters by the failed flag and adds an error section holding the root cause message of the
     * job's exception.
     */
    private void sendEmailNotificationOnExecutionFailure(MailService mailService, Set<User> users,
            Set<LdapGroup> groups, WorkflowJob workflowJob, int jobId, Exception e) {
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);

        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups, WorkflowNotificationType.FAIL);

        if(addresses.isEmpty()) {
            return;
        }    
        
        // Computed only after the empty-address check, so no work is done for mails that will not
        // be sent. The fully qualified name is needed because ExceptionUtils is already imported
        // from commons-lang.
        String errorMessage = com.soltevo.wfa.common.ExceptionUtils.getRootCauseMessage(e);

        StringBuilder subject = new StringBuilder();
        subject.append("Execution of workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", ");
        subject.append("job: ");
        subject.append(jobId);
        subject.append(" failed");

        StringBuilder message = new StringBuilder();

        message.append("Execution of Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");

        message.append(notifierUtils.getCategoryMessage(workflowJob));

        message.append(", by user '");
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' has failed on ");
        message.append(new Date());
        message.append(".");
        message.append("\n");
        // A blank line and an Error message header set the cause apart from the summary line.
        message.append("\n");
        message.append("Error message:");
        message.append("\n");
        message.append(errorMessage);
        message.append("\n");

        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        message.append(notifierUtils.getWfaUrl());

        mailService.send(addresses, subject.toString(), message.toString());

    }

    /**
     * Gated by the failed flag, since PARTIALLY_SUCCESSFUL is grouped with ABORT and FAIL in the
     * address lookup, and lists return parameters like the complete mail.
     */
    private void sendEmailNotificationOnExecutionPartiallySuccessful(MailService mailService, Set<User> users,
            Set<LdapGroup> groups, WorkflowJob workflowJob, int jobId) {
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);

        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups,
                WorkflowNotificationType.PARTIALLY_SUCCESSFUL);

        if(addresses.isEmpty()) {
            return;
        }
        StringBuilder subject = new StringBuilder();
        subject.append("Execution of workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", ");
        subject.append("job: ");
        subject.append(jobId);
        subject.append(" is partially successful");

        StringBuilder message = new StringBuilder();

        message.append("Execution of Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");

        message.append(notifierUtils.getCategoryMessage(workflowJob));

        message.append(", by user '");
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' is partially successful on ");
        message.append(new Date());
        message.append(".");
        message.append("\n");
        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        message.append(notifierUtils.getReturnParametersMessage(jobId));
        message.append(notifierUtils.getWfaUrl());

        mailService.send(addresses, subject.toString(), message.toString());
    }

    /**
     * Filters by the failed flag; the abort mail carries no error text and puts a blank line
     * between the summary and the user inputs.
     */
    private void sendEmailNotificationOnExecutionAbortion(MailService mailService, Set<User> users, Set<LdapGroup> groups,
            WorkflowJob workflowJob, int jobId) {
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);

        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups, WorkflowNotificationType.ABORT);

        if(addresses.isEmpty()) {
            return;
        }             

        StringBuilder subject = new StringBuilder();

        subject.append("Execution of workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", ");
        subject.append("job: ");
        subject.append(jobId);
        subject.append(" aborted");

        StringBuilder message = new StringBuilder();
        message.append("Execution of Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");

        message.append(notifierUtils.getCategoryMessage(workflowJob));

        message.append(", by user '");
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' has aborted on ");
        message.append(new Date());
        message.append(".");
        message.append("\n");
        message.append("\n");
        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        message.append(notifierUtils.getWfaUrl());

        mailService.send(addresses, subject.toString(), message.toString());
    }

    /**
     * Builds the address list in two passes, users first and then groups. A recipient's addresses
     * are added only when NotifierUtils allows mail to them and the flag for this notice type is
     * set. The email field is split on commas, so one recipient can add several addresses, and
     * because the result is an ArrayList, an address reached through both a user and a group
     * appears twice.
     */
    private Collection<String> getEmailAddressesToSendNotification(Set<User> users, Set<LdapGroup> groups,
            WorkflowNotificationType notificationType) {
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);

        Collection<String> allAddresses = new ArrayList<String>();
        for (User user : users) {
            if (notifierUtils.canSendEmailToUser(user)) {
                // START and RESUME both read the start flag, while ABORT, FAIL and
                // PARTIALLY_SUCCESSFUL share the failed flag. For example, a user with only the
                // failed flag set gets abort, failure and partial-success mails and nothing else.
                switch (notificationType) {
                case START:
                    if(user.isNotifyExecutionStart()) {
                        Collection<String> addresses = StringUtils.splitValues(user.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;
                case RESUME:
                    if(user.isNotifyExecutionStart()) {
                        Collection<String> addresses = StringUtils.splitValues(user.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;                    
                case PAUSE:
                    if(user.isNotifyExecutionPaused()) {
                        Collection<String> addresses = StringUtils.splitValues(user.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;
                case COMPLETE:
                    if(user.isNotifyExecutionEnd()) {
                        Collection<String> addresses = StringUtils.splitValues(user.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;
                case ABORT:
                case FAIL:
                case PARTIALLY_SUCCESSFUL:        
                    if(user.isNotifyExecutionFailed()) {
                        Collection<String> addresses = StringUtils.splitValues(user.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;                    
                }
            }
        }
        
        // Groups follow the same flag mapping as users.
        for (LdapGroup group : groups) {
            if (notifierUtils.canSendEmailToLdapGroup(group)) {
                switch (notificationType) {
                case START:
                    if(group.isNotifyExecutionStart()) {
                        Collection<String> addresses = StringUtils.splitValues(group.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;
                case RESUME:
                    if(group.isNotifyExecutionStart()) {
                        Collection<String> addresses = StringUtils.splitValues(group.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;                    
                case PAUSE:
                    if(group.isNotifyExecutionPaused()) {
                        Collection<String> addresses = StringUtils.splitValues(group.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;
                case COMPLETE:
                    if(group.isNotifyExecutionEnd()) {
                        Collection<String> addresses = StringUtils.splitValues(group.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;
                case ABORT:
                case FAIL:
                case PARTIALLY_SUCCESSFUL:        
                    if(group.isNotifyExecutionFailed()) {
                        Collection<String> addresses = StringUtils.splitValues(group.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;
                }
            }
        }
        
        // May be empty, which each send method checks before building any text.
        return allAddresses;        
    }

    /**
     * Returns an empty string when there is no execution result, no last breakpoint, or an empty
     * comment; otherwise it returns a separator line, a heading and the comment, each ending in a
     * newline.
     */
    private String getApprovalPointCommentMessage(int workflowExecutionId) {
        WorkflowExecutionResult workflowExecutionResult = monitoringDao.getWorkflowExecutionResult(workflowExecutionId);

        StringBuilder sb = new StringBuilder();
        if (workflowExecutionResult == null) {
            return sb.toString();
        }

        if (workflowExecutionResult.getWorkflowExecutionStatus().getLastBreakpoint() == null) {
            return sb.toString();
        }

        String comment = workflowExecutionResult.getWorkflowExecutionStatus().getLastBreakpoint().getComment();

        if (comment == null || comment.isEmpty()) {
            return sb.toString();
        } else {

            sb.append("---------------------------------------------------------\n");
            sb.append("Approval Point comment is: \n");
            sb.append(comment);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Looks up each collaborator from the EJB container only while its field is null, so values
     * given through the setters before the first call are kept, and later calls reuse the first
     * lookups.
     */
    private void initDao() {
        if (jobsDao == null) {
            jobsDao = (JobsDao) SessionUtil.getEjbByInterface(JobsDao.class);
        }

        if (mailDao == null) {
            mailDao = (MailDao) SessionUtil.getEjbByInterface(MailDao.class);
        }

        if (snmpNotifier == null) {
            // Looked up by the WorkflowExecutionNetappGenericMibNotifier class but held as a
            // WorkflowExecutionSnmpNotifier, so setSnmpNotifier can supply any implementation of
            // that type.
            snmpNotifier = (WorkflowExecutionSnmpNotifier) SessionUtil
                    .getEjbByInterface(WorkflowExecutionNetappGenericMibNotifier.class);
        }

        if (globalConfigDao == null) {
            globalConfigDao = (GlobalConfigDao) SessionUtil.getEjbByInterface(GlobalConfigDao.class);
        }

        if (categoryDao == null) {
            categoryDao = (CategoryDao) SessionUtil.getEjbByInterface(CategoryDao.class);
        }

        if (monitoringDao == null) {
            monitoringDao = (WorkflowMonitoringDao) SessionUtil.getEjbByInterface(WorkflowMonitoringDao.class);
        }

    }

    /**
     * Logs the MailException's message and, on a second line, its cause's message when both the
     * cause and its message exist; no stack trace is logged.
     */
    private void logMailError(MailException e) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Failed to notify user by mail.\n");
        stringBuilder.append(e.getMessage());
        if (e.getCause() != null && e.getCause().getMessage() != null) {
            stringBuilder.append("\n");
            stringBuilder.append(e.getCause().getMessage());
        }
        LOGGER.error(stringBuilder.toString());
    }

    /**
     * Builds a new MailServiceImpl from the current configuration on each call. It does not check
     * the configuration for null, so callers must first pass isMailConfigurationEnabled; being
     * protected, it can be overridden to supply another MailService.
     */
    protected MailService getMailService() {        
        MailConfiguration mailConfiguration = mailDao.getMailConfiguration();
        return new MailServiceImpl(mailConfiguration.getServerAddress(), mailConfiguration.getSenderEmail(), 
                mailConfiguration.getUserName(), mailConfiguration.getPassword());
    }

    /**
     * Lets a caller supply collaborators directly; initDao leaves any field set here untouched.
     */
    public void setJobsDao(JobsDao jobsDao) {
        this.jobsDao = jobsDao;
    }

    public void setMailDao(MailDao mailDao) {
        this.mailDao = mailDao;
    }

    public void setCategoryDao(CategoryDao categoryDao) {
        this.categoryDao = categoryDao;
    }

    public void setSnmpNotifier(WorkflowExecutionSnmpNotifier snmpNotifier) {
        this.snmpNotifier = snmpNotifier;
    }

    public void setGlobalConfigDao(GlobalConfigDao globalConfigDao) {
        this.globalConfigDao = globalConfigDao;
    }

    public void setWorkflowMonitoringDao(WorkflowMonitoringDao monitoringDao) {
        this.monitoringDao = monitoringDao;
    }   

    /**
     * Builds the approve-or-reject line from the local host's IP address, the HTTPS port and the
     * approval portal path. Port 443 is left out as the HTTPS default, while port 8443 adds :8443
     * after the host address; job 42 ends the line with executionId=42.
     */
    private String getWfaUrlForApprovalOrReject(int jobExecutionId) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("-------------------------------------------------------\n");
            sb.append("To approve or reject: https://");
            sb.append(InetAddress.getLocalHost().getHostAddress());

            int serverPort = globalConfigDao.getHTTPSPort();
            if (serverPort != 443) {
                sb.append(":");
                sb.append(serverPort);
            }
            sb.append(APPROVAL_PORTAL_URL + jobExecutionId);
            sb.append("\n");

            return sb.toString();
        } catch (Exception e) {
            // Any failure here, whether from the host lookup or the port lookup, drops the link
            // and returns an empty string, so the pause mail is still sent; the warning mentions
            // only the host lookup.
            LOGGER.warn("Unable to get host IP address");
        }
        return "";
    }
}
