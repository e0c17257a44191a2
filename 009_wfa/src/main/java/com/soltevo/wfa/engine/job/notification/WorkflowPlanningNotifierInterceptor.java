/*
 * Wraps an intercepted planning call: it reads a job execution id from the JMS ObjectMessage
 * argument, loads that execution and its WorkflowJob, sends a start notice, proceeds with the
 * call, and then sends a completion notice when the execution's phase is one of three listed
 * phases. If anything in that sequence throws, the exception is handed to PlanningFailureNotifier
 * together with this interceptor, and the original exception is rethrown. Each of the three notify
 * methods uses two channels. One is email to the requesting user and to approver users and LDAP
 * groups of the workflow's categories who opted in. The other is SNMP, whose errors are only
 * logged.
 */
package com.soltevo.wfa.engine.job.notification;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.mail.MailException;
import com.soltevo.wfa.common.mail.MailService;
import com.soltevo.wfa.common.mail.MailServiceImpl;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.engine.job.WorkflowJobExecution;
import com.soltevo.wfa.engine.job.notification.snmp.WorkflowExecutionNetappGenericMibNotifier;
import com.soltevo.wfa.engine.job.notification.snmp.WorkflowExecutionSnmpNotifier;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.mail.MailConfiguration;
import com.soltevo.wfa.mail.MailDao;
import com.soltevo.wfa.users.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;

/**
 * Send notification on workflow planning start, complete and failure
 *
 */
public class WorkflowPlanningNotifierInterceptor {

    private static final Logger LOGGER = Logger.getLogger(WorkflowPlanningNotifierInterceptor.class);

    /**
     * Collaborators shared by every invocation on this instance; the setters can fill them, and
     * initDao looks up only those still null.
     */
    private JobsDao jobsDao;
    private MailDao mailDao;
    private WorkflowExecutionSnmpNotifier snmpNotifier;
    private GlobalConfigDao globalConfigDao;
    private CategoryDao categoryDao;
    private WorkflowMonitoringDao monitoringDao;
    private PlanningFailureNotifier planningFailureNotifier;

    /**
     * The switch in getEmailAddressesToSendNotification applies the same isNotifyExecutionPlanning
     * check for all three kinds, so the kind does not change who is addressed.
     */
    private enum WorkflowNotificationType {
        PLANNING_START,
        PLANNING_COMPLETE,
        PLANNING_FAILED
    }

    /**
     * Control order is fixed: lookups, then loading the job, then the start notice, then
     * proceed(), then the completion notice. A throw from the start notice, from proceed() or from
     * the completion notice all lead to the same failure path.
     */
    @AroundInvoke
    public Object notifyAboutWorkflowPlanning(InvocationContext ctx) throws Exception {

        // This must run first, because jobsDao is used right below and the notify methods depend
        // on the other fields.
        initDao();

        // The first intercepted parameter must be an ObjectMessage whose payload is an Integer id;
        // any other type fails with ClassCastException, and a null payload fails on unboxing,
        // before any notice is sent.
        ObjectMessage message = (ObjectMessage) ctx.getParameters()[0];
        int jobExecutionId = (Integer) message.getObject();
        JobExecution jobExecution = jobsDao.getJobExecutionById(jobExecutionId);
        // The loaded configuration is assumed to be a WorkflowJob, and below the execution is
        // assumed to be a WorkflowJobExecution; both are plain casts.
        WorkflowJob workflowJob = (WorkflowJob) jobExecution.getJobConfiguration();
        User user = workflowJob.getUser();

        // The start notice sits inside the try, so a non-mail failure while collecting recipients
        // (for example from categoryDao) is treated as a planning failure and proceed() is
        // skipped.
        try {
            // notify on planning start
            notifyOnPlanningStart(workflowJob, jobExecutionId, user);

            Object obj = ctx.proceed();

            // notify on planning complete
            Phase jobExecutionPhase = ((WorkflowJobExecution) jobExecution).getPhase();
            // The phase is read from the execution object loaded above. The completion notice goes
            // out only for the three listed phases; every other phase returns the result silently.
            switch (jobExecutionPhase) {
            case PLANNING:
            case PENDING_PLANNING:
            case PENDING_EXECUTION:
                notifyOnPlanningComplete(workflowJob, jobExecutionId, user);
                break;
            default:
                break;
            }

            return obj;
        }
        // notify on planning failure
        catch (Exception e) {
            try {
                // Passing this gives the failure notifier access to this instance, including the
                // package-private notifyOnPlanningFailure below.
                planningFailureNotifier.notifyOnPlanningFailure(workflowJob, jobExecutionId, user, e, this);
            } catch (MailException mailException) {
                logMailError(mailException);
            }

            // The caller still sees the exception, so notification never hides a planning failure.
            throw e;
        }
    }

    /**
     * Each lookup is guarded by a null check, so values set through the setters are kept, and the
     * container is queried only on the first invocation.
     */
    private void initDao() {

        if (jobsDao == null) {
            jobsDao = (JobsDao) SessionUtil.getEjbByInterface(JobsDao.class);
        }
        if (mailDao == null) {
            mailDao = (MailDao) SessionUtil.getEjbByInterface(MailDao.class);
        }
        if (snmpNotifier == null) {
            // The lookup uses the NetApp generic MIB implementation class as the key, and the
            // result is held under the WorkflowExecutionSnmpNotifier type.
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
            monitoringDao = (WorkflowMonitoringDao) SessionUtil
                    .getEjbByInterface(WorkflowMonitoringDao.class);
        }
        if (planningFailureNotifier == null) {
            planningFailureNotifier = (PlanningFailureNotifier) SessionUtil
                    .getEjbByInterface(PlanningFailureNotifier.class);
        }

    }

    private void notifyOnPlanningStart(WorkflowJob workflowJob, int jobExecutionId, User user) {

        // send Email
        try {
            // Mail is sent only when configured; the SNMP notification below is sent either way.
            if (isMailConfigurationEnabled()) {

            // Categories are resolved for the workflow as seen by this user; their approvers
            // become extra recipients.
            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob
                    .getWorkflowId(), user);
            // LinkedHashSet keeps insertion order and stores equal entries once. A user who is
            // both the requester and an approver, or an approver in two categories, is therefore
            // listed once, with the requester first.
            Set<User> usersToNotify = new LinkedHashSet<User>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<LdapGroup>();

            usersToNotify.add(user);

            for (Category category : categories) {
                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }

            sendEmailNotificationOnPlanningStart(getMailService(), usersToNotify, groupsToNotify,
                    workflowJob, jobExecutionId);
            }
        } catch (MailException me) {
            logMailError(me);
        }

        // send SNMP
        try {
            // SNMP still goes out when the job has no user; the name "UNKNOWN" is sent in its
            // place.
            String userName = user != null ? user.getName() : "UNKNOWN";
            snmpNotifier.sendSnmpNotificationOnPlanningStart(userName, workflowJob, jobExecutionId);
        } catch (Exception e) {
            // Any SNMP error is logged and swallowed, so it cannot turn a successful planning into
            // a failure.
            LOGGER.error("Failed sending SNMP notification", e);
        }

    }

    /**
     * Package-private rather than private. It mirrors the start and complete methods, but the SNMP
     * call also carries the planning exception e.
     */
    void notifyOnPlanningFailure(WorkflowJob workflowJob, int jobExecutionId, User user,
            Exception e) {

        // send Email
        try {
            if (isMailConfigurationEnabled()) {

            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob
                    .getWorkflowId(), user);
            Set<User> usersToNotify = new LinkedHashSet<User>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<LdapGroup>();

            usersToNotify.add(user);

            // Approver users and groups of every category are merged here, in the same way as for
            // the start notice.
            for (Category category : categories) {
                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }

            sendEmailNotificationOnPlanningFailure(getMailService(), usersToNotify, groupsToNotify,
                    workflowJob, jobExecutionId, e);
            }
        } catch (MailException me) {
            logMailError(me);
        }

        // send SNMP
        try {
            String userName = user != null ? user.getName() : "UNKNOWN";
            snmpNotifier.sendSnmpNotificationOnPlanningFailure(userName, workflowJob, jobExecutionId,
                    e);
        } catch (Exception e1) {
            LOGGER.error("Failed sending SNMP notification", e1);
        }

    }

    /**
     * Called only after proceed() returned normally and the phase check passed.
     */
    private void notifyOnPlanningComplete(WorkflowJob workflowJob, int jobExecutionId, User user) {

        // send Email
        try {
            if (isMailConfigurationEnabled()) {

            Set<Category> categories = categoryDao.getAllCategoriesByWorkflowIdForUser(workflowJob
                    .getWorkflowId(), user);
            Set<User> usersToNotify = new LinkedHashSet<User>();
            Set<LdapGroup> groupsToNotify = new LinkedHashSet<LdapGroup>();

            usersToNotify.add(user);

            for (Category category : categories) {
                List<User> approverUsers = categoryDao.getAllApproverUsersByCategory(category);
                List<LdapGroup> approverGroups = categoryDao.getAllApproverGroupsByCategory(category);

                usersToNotify.addAll(approverUsers);
                groupsToNotify.addAll(approverGroups);
            }

            sendEmailNotificationOnPlanningComplete(getMailService(), usersToNotify,
                    groupsToNotify, workflowJob, jobExecutionId);
            }
        } catch (MailException me) {
            logMailError(me);
        }

        // send SNMP
        try {
            String userName = user != null ? user.getName() : "UNKNOWN";
            snmpNotifier.sendSnmpNotificationOnPlanningComplete(userName, workflowJob, jobExecutionId);
        } catch (Exception e) {
            LOGGER.error("Failed sending SNMP notification", e);
        }

    }

    private boolean isMailConfigurationEnabled() {
        // The configuration is read again on every call, so changes take effect without a restart.
        MailConfiguration mailConfiguration = mailDao.getMailConfiguration();
        // a missing configuration, disabled flag or empty server address will not send a mail.
        return mailConfiguration != null && mailConfiguration.isEnabled() && mailConfiguration.getServerAddress() != null && !mailConfiguration.getServerAddress().isEmpty();
    }

    /**
     * Recipients are resolved before any text is built; an empty list returns early, and no mail
     * is sent.
     */
    private void sendEmailNotificationOnPlanningStart(MailService mailService, Set<User> users,
            Set<LdapGroup> groups, WorkflowJob workflowJob, int jobId) {
        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups,
                WorkflowNotificationType.PLANNING_START);
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);
        
        if (addresses.isEmpty()) {
            return;
        }

        // For a workflow named W and job 7, the subject becomes "Planning of workflow W, job: 7
        // started".
        StringBuilder subject = new StringBuilder();
        subject.append("Planning of workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", job: ");
        subject.append(jobId);
        subject.append(" started");

        StringBuilder message = new StringBuilder();
        message.append("Planning of Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");
        message.append(notifierUtils.getCategoryMessage(workflowJob));
        message.append(", by user '");
        // The body uses the job's own user rather than the user parameter; a null user gives
        // "UNKNOWN".
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' has started on ");
        // The timestamp is the moment the mail is built, written in Date.toString() format.
        message.append(new Date());
        message.append(".\n");
        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        message.append(notifierUtils.getWfaUrl());

        mailService.send(addresses, subject.toString(), message.toString());
    }

    private void sendEmailNotificationOnPlanningFailure(MailService mailService, Set<User> users,
            Set<LdapGroup> groups, WorkflowJob workflowJob, int jobId, Exception e) {
        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups,
                WorkflowNotificationType.PLANNING_FAILED);
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);

        if (addresses.isEmpty()) {
            return;
        }

        // Only the root-cause message from ExceptionUtils goes into the mail, under an "Error
        // message:" heading.
        String errorMessage = ExceptionUtils.getRootCauseMessage(e);

        StringBuilder subject = new StringBuilder();
        subject.append("Planning of workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", job: ");
        subject.append(jobId);
        subject.append(" failed");

        StringBuilder message = new StringBuilder();
        message.append("Planning of Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");
        message.append(notifierUtils.getCategoryMessage(workflowJob));
        message.append(", by user '");
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' has failed on ");
        message.append(new Date());
        message.append(".\n\nError message:\n");
        message.append(errorMessage);
        message.append("\n");
        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        message.append(notifierUtils.getWfaUrl());

        mailService.send(addresses, subject.toString(), message.toString());
    }

    /**
     * The complete notice differs from the start notice in its wording and in appending the job's
     * return parameters from NotifierUtils.
     */
    private void sendEmailNotificationOnPlanningComplete(MailService mailService, Set<User> users,
            Set<LdapGroup> groups, WorkflowJob workflowJob, int jobId) {
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);
        Collection<String> addresses = getEmailAddressesToSendNotification(users, groups,
                WorkflowNotificationType.PLANNING_COMPLETE);

        if (addresses.isEmpty()) {
            return;
        }

        StringBuilder subject = new StringBuilder();
        subject.append("Planning of workflow ");
        subject.append(workflowJob.getWorkflowName());
        subject.append(", job: ");
        subject.append(jobId);
        subject.append(" completed successfully");

        StringBuilder message = new StringBuilder();
        message.append("Planning of Workflow '");
        message.append(workflowJob.getWorkflowName());
        message.append("', with job id: '");
        message.append(jobId);
        message.append("'");
        message.append(notifierUtils.getCategoryMessage(workflowJob));
        message.append(", by user '");
        message.append(workflowJob.getUser() != null ? workflowJob.getUser().getName() : "UNKNOWN");
        message.append("' has completed successfully on ");
        message.append(new Date());
        message.append(".\n");
        message.append(notifierUtils.getUserInputsMessage(workflowJob));
        // Return parameters are looked up by jobId and placed between the user inputs and the WFA
        // link.
        message.append(notifierUtils.getReturnParametersMessage(jobId));
        message.append(notifierUtils.getWfaUrl());

        mailService.send(addresses, subject.toString(), message.toString());
    }

    /**
     * A user or group contributes addresses only if NotifierUtils allows mail to it and its
     * isNotifyExecutionPlanning flag is set.
     */
    private Collection<String> getEmailAddressesToSendNotification(Set<User> users,
            Set<LdapGroup> groups, WorkflowNotificationType notificationType) {
        // This is an ArrayList, so an address held by both a user and a group is listed twice.
        Collection<String> allAddresses = new ArrayList<String>();
        NotifierUtils notifierUtils = new NotifierUtils(globalConfigDao, categoryDao, monitoringDao);

        for (User user : users) {
            // Check if email can be send to the listed user.
            if (notifierUtils.canSendEmailToUser(user)) {
                // All three kinds reach the same branch; a new enum constant not listed here would
                // add no addresses.
                switch (notificationType) {
                case PLANNING_START:
                case PLANNING_COMPLETE:
                case PLANNING_FAILED:
                    if (user.isNotifyExecutionPlanning()) {
                        // The email field is split on commas, so one user entry can hold several
                        // addresses.
                        Collection<String> addresses = StringUtils.splitValues(user.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;
                }
            }
        }

        // Groups are handled after users, so the users' addresses come first in the result.
        for (LdapGroup group : groups) {
            // Check if email can be send to the listed group.
            if (notifierUtils.canSendEmailToLdapGroup(group)) {
                switch (notificationType) {
                case PLANNING_START:
                case PLANNING_COMPLETE:
                case PLANNING_FAILED:
                    if (group.isNotifyExecutionPlanning()) {
                        Collection<String> addresses = StringUtils.splitValues(group.getEmail(), ",");
                        allAddresses.addAll(addresses);
                    }
                    break;
                }
            }
        }

        return allAddresses;
    }

    /**
     * A new MailServiceImpl is built on each call from the configuration as it stands. Callers
     * reach this only after isMailConfigurationEnabled returned true.
     */
    protected MailService getMailService() {
        MailConfiguration mailConfiguration = mailDao.getMailConfiguration();
        return new MailServiceImpl(mailConfiguration.getServerAddress(), mailConfiguration.getSenderEmail(),
                mailConfiguration.getUserName(), mailConfiguration.getPassword());
    }

    /**
     * The log line holds the MailException message, plus its cause's message on a new line when
     * both are present.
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
     * The setters let a caller supply collaborators in advance; initDao then skips the lookup for
     * each field already set.
     */
    public void setJobsDao(JobsDao jobsDao) {
        this.jobsDao = jobsDao;
    }

    public void setMailDao(MailDao mailDao) {
        this.mailDao = mailDao;
    }

    public void setSnmpNotifier(WorkflowExecutionSnmpNotifier snmpNotifier) {
        this.snmpNotifier = snmpNotifier;
    }

    public void setGlobalConfigDao(GlobalConfigDao globalConfigDao) {
        this.globalConfigDao = globalConfigDao;
    }

    public void setCategoryDao(CategoryDao categoryDao) {
        this.categoryDao = categoryDao;
    }

    public void setMonitoringDao(WorkflowMonitoringDao monitoringDao) {
        this.monitoringDao = monitoringDao;
    }

    public void setPlanningFailureNotifier(PlanningFailureNotifier planningFailureNotifier) {
        this.planningFailureNotifier = planningFailureNotifier;
    }

}
