/*
 * Stores recurring-execution associations and cron schedules through the container-managed JPA
 * EntityManager, and keeps the job side in step through JobsDao. Whenever an association is
 * modified, suspended or removed, or a schedule's timing fields change, the SCHEDULED, PENDING or
 * PLANNING executions of the linked job configuration are cancelled first, and only then is the
 * configuration repointed or the entity changed. Resuming works the other way and asks JobsDao to
 * schedule the next execution. Cron schedules are checked by building a Quartz CronExpression from
 * their six fields, and every save stamps the update time and the caller's name.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.SessionContextUtil;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobScheduleInfo;
import com.soltevo.wfa.job.model.ScheduleAssociation;
import com.soltevo.wfa.job.model.ScheduleAssociationStatus;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.quartz.CronExpression;

@Stateless
public class ScheduleAssociationDaoImpl implements ScheduleAssociationDao {

    /**
     * Shared by every method; entities loaded through it stay managed for the rest of the
     * container transaction.
     */
    @PersistenceContext(unitName = "wfa-job-management")
    private EntityManager entityManager;

    /**
     * Read only to find the caller principal for the updatedBy stamps.
     */
    @Resource
    private SessionContext ctx;

    /**
     * Handles the job-side work: cancelling executions, updating job configurations and scheduling
     * the next execution.
     */
    @EJB
    private JobsDao jobsDao;

    private Logger logger = Logger.getLogger(ScheduleAssociationDaoImpl.class);

    /**
     * Read through getSingleResultAndCast, so each association is expected to have exactly one job
     * configuration row.
     */
    private static final String GET_JOB_CONFIGURATION_BY_ASSOCIATION =
        "SELECT JC.* FROM wfa.job_configuration AS JC WHERE schedule_association_id = :associationId";
    /**
     * The native COUNT comes back as a BigInteger, which countAssociationsUsingSchedule narrows to
     * int.
     */
    private static final String GET_ASSOCIATION_COUNT_BY_SCHEDULE_ID =
        "SELECT COUNT(SA.id) FROM wfa.schedule_association AS SA LEFT JOIN wfa.job_schedule_info AS S "
            + "ON SA.schedule_id = S.id WHERE S.id = :scheduleId";
    /**
     * The three statuses counted here are the executions that cancelJobExecutionsForAssociation
     * cancels; executions in any other status are left alone.
     */
    private static final String GET_SCHEDULED_OR_PENDING_JOBS_BY_CONFIGURATION =
        "SELECT je.* FROM wfa.job_execution je JOIN wfa.job_configuration jc ON "
            + "je.job_configuration_id = jc.id WHERE (je.status = \'SCHEDULED\' OR je.status = \'PENDING\' OR je.status = \'PLANNING\') AND jc.id = :jobConfigurationId";
    /** The job configurations of removed recurring executions keep their schedule; they let it go with it. */
    private static final String DETACH_JOB_CONFIGURATIONS_FROM_SCHEDULE =
        "UPDATE wfa.job_configuration SET job_schedule_info_id = NULL WHERE job_schedule_info_id = :scheduleId";

    @Override
    public int saveScheduleAssociation(ScheduleAssociation scheduleAssociation) {
        // An id of 0 marks an association that has never been stored, so it is persisted; any
        // other id is treated as an existing row.
        if (scheduleAssociation.getId() == 0) {
            //Creating new association
            logger.debug("Creating workflow schedule association " + scheduleAssociation.toString());
            setUpdateTimeAndUserForAssociation(scheduleAssociation);
            entityManager.persist(scheduleAssociation);
        } else {
            //Modifying existing association
            logger.debug("Updating Schedule Association " + scheduleAssociation.toString());
            // Cancelling comes before the job configuration is repointed, so executions already
            // planned under the old schedule do not survive the change.
            cancelJobExecutionsForAssociation(scheduleAssociation, "Recurring workflow execution modified. Cancelling job.");
            //Update the job config with the modified job schedule info
            JobConfiguration jobConfiguration = getJobConfigurationByAssociationId(scheduleAssociation.getId());
            JobScheduleInfo newSchedule = scheduleAssociation.getScheduleInfo();
            jobConfiguration.setScheduleInfo(newSchedule);
            jobsDao.updateJob(jobConfiguration);
            //Save association into DB
            setUpdateTimeAndUserForAssociation(scheduleAssociation);
            // The managed copy returned by merge is not kept, so the id returned below is read
            // from the caller's instance.
            entityManager.merge(scheduleAssociation);
        }
        return scheduleAssociation.getId();

    }

    @Override
    public void removeScheduleAssociation(int scheduleAssociationId) {
        ScheduleAssociation scheduleAssociation = getScheduleAssociationById(scheduleAssociationId);
        logger.debug("Cancelling job executions for schedule association     " + scheduleAssociation.toString());
        //Cancel all scheduled and pending executions of this schedule association
        cancelJobExecutionsForAssociation(scheduleAssociation, "Recurring workflow execution deleted. Cancelling job.");
        //Remove schedule association
        logger.debug("Deleting the association " + scheduleAssociation);
        // The entity came from find in this transaction, so it is managed, which remove requires.
        entityManager.remove(scheduleAssociation);
    }

    @Override
    public void suspendScheduleAssociation(int scheduleAssociationId) {
        logger.debug("Suspend association with Id: " + scheduleAssociationId);
        ScheduleAssociation scheduleAssociation = getScheduleAssociationById(scheduleAssociationId);
        //Check if the association is already suspended
        if (scheduleAssociation.getStatus() == ScheduleAssociationStatus.SUSPENDED) {
            // A second suspend is rejected rather than cancelling executions again.
            throw new WfaException("Recurring schedule status is already 'SUSPENDED'");
        }
        //Cancel any scheduled and pending executions of this schedule association
        logger.debug("Cancelling job executions for schedule association " + scheduleAssociation.toString());
        cancelJobExecutionsForAssociation(scheduleAssociation, "Recurring workflow execution suspended. Cancelling job.");
        //Suspend the association
        setUpdateTimeAndUserForAssociation(scheduleAssociation);
        // No merge is needed: the association is managed, so the status and stamp changes are
        // written when the transaction flushes.
        scheduleAssociation.setStatus(ScheduleAssociationStatus.SUSPENDED);
    }

    @Override
    public void resumeScheduleAssociation(int scheduleAssociationId) {
        logger.debug("Resume association with Id: " + scheduleAssociationId);
        ScheduleAssociation scheduleAssociation = getScheduleAssociationById(scheduleAssociationId);
        //Check if the association is already active
        if (scheduleAssociation.getStatus() == ScheduleAssociationStatus.ACTIVE) {
            // A second resume is rejected, so it does not schedule a second execution.
            throw new WfaException("Recurring schedule status is already 'ACTIVE'");
        }
        //Schedule job execution for the next triggering time
        int jobId = jobsDao.scheduleNextJobExecution(getJobConfigurationByAssociationId(scheduleAssociationId).getId());
        logger.debug("Created an execution with id " + jobId + " for the schedule association " + scheduleAssociation.toString());
        //Resume association
        setUpdateTimeAndUserForAssociation(scheduleAssociation);
        scheduleAssociation.setStatus(ScheduleAssociationStatus.ACTIVE);
    }

    @Override
    public ScheduleAssociation getScheduleAssociationById(int id) {
        // Returns null when no association has this id.
        return entityManager.find(ScheduleAssociation.class, id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ScheduleAssociation> getAllAssociations() {
        Query query = entityManager.createNamedQuery("GET_ALL_ASSOCIATIONS");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ScheduleAssociation> getAllActiveAssociations() {
        Query query = entityManager.createNamedQuery("GET_ALL_ACTIVE_ASSOCIATIONS");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ScheduleAssociation> getAllAssociationsByScheduleId(int scheduleId) {
        Query query = entityManager.createNamedQuery("GET_ASSOCIATIONS_BY_SCHEDULE_ID");
        query.setParameter("scheduleId", scheduleId);
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ScheduleAssociation> getAllScheduleAssociationsByWorkflowId(int workflowId) {
        Query query = entityManager.createNamedQuery("GET_ASSOCIATIONS_BY_WORKFLOW_ID");
        query.setParameter("workflowId", workflowId);
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public int saveCronSchedule(CronJobSchedule cronJobSchedule) {
        boolean cronScheduleModified = false;
        // Schedule names must be unique, so a match found here is only allowed when it is the
        // schedule being saved.
        CronJobSchedule cronJobScheduleWithSameName = getScheduleByName(cronJobSchedule.getScheduleName());
        if (cronJobScheduleWithSameName != null) {
            //A cron schedule with the same name exists in the database
            //If schedule ID is not set, then this is a new schedule. This is not allowed, since we have already
            //Checked for an existing schedule with the same name.
            //If the schedule ID is not 0, then check if they are corresponding to the same schedule.
            //If it is disimilar, then throw an exception
            if (cronJobSchedule.getId() == 0 ||  //This is a new schedule
                (cronJobSchedule.getId() != 0   &&
                    cronJobSchedule.getId() != cronJobScheduleWithSameName.getId())) {
                throw new WfaException("Schedule with the specified name " +
                    cronJobSchedule.getScheduleName() + " already exists");
            }
        }
        //Validate cron expression
        try {
            CronExpression cronExpression = validateAndCreateCronExpression(cronJobSchedule);
            //Set the cronExpression object of the CronJobSchedule object
            cronJobSchedule.setCronExpression(cronExpression);
        } catch (ParseException exception) {
            // Quartz's parse message is kept in the WfaException so the caller can see which field
            // is wrong.
            throw new WfaException("Cron expression is not valid. " + exception.getMessage());
        }
        setUpdateTimeAndUserForSchedule(cronJobSchedule);
        //Merge the CronJobSchedule object to the persistence context and returns the entity and its generated ID if any
        if (cronJobSchedule.getId() == 0) {
            //This is a new object; entity is persisted
            entityManager.persist(cronJobSchedule);
            return cronJobSchedule.getId();
        } else {
            //Remove from the current session to avoid duplicate entity exception
            ((Session) entityManager.getDelegate()).evict(cronJobSchedule);
            CronJobSchedule cronJobScheduleFromDb = getScheduleById(cronJobSchedule.getId());

            // Only the six timing fields are compared, so a change to other fields, such as the
            // name, leaves existing executions untouched.
            if (!cronJobSchedule.getDaysOfMonth().equals(cronJobScheduleFromDb.getDaysOfMonth())
                || !cronJobSchedule.getDaysOfWeek().equals(cronJobScheduleFromDb.getDaysOfWeek())
                || !cronJobSchedule.getHours().equals(cronJobScheduleFromDb.getHours())
                || !cronJobSchedule.getMinutes().equals(cronJobScheduleFromDb.getMinutes())
                || !cronJobSchedule.getMonths().equals(cronJobScheduleFromDb.getMonths())
                || !cronJobSchedule.getSeconds().equals(cronJobScheduleFromDb.getSeconds())) {
                cronScheduleModified = true;
            }

            if (cronScheduleModified) {
                //If schedule is modified, then:
                //1. Cancel the existing job associations with the schedule
                //2. Update the existing job configuration with the new schedule
                List<ScheduleAssociation> scheduleAssociationList = getAllAssociationsByScheduleId(cronJobSchedule.getId());
                for (ScheduleAssociation scheduleAssociation : scheduleAssociationList) {
                    cancelJobExecutionsForAssociation(scheduleAssociation, "Schedule modified. Cancelling job ...");
                    //Update the existing job configuration with the new schedule
                    JobConfiguration jobConfiguration = getJobConfigurationByAssociationId(scheduleAssociation.getId());
                    // The configuration is given the caller's instance, so it points at the
                    // updated timing.
                    jobConfiguration.setScheduleInfo(cronJobSchedule);
                    jobsDao.updateJob(jobConfiguration);
                }
            }
            //This is an existing object; merge it to the persistence context
            entityManager.merge(cronJobSchedule);
            return cronJobSchedule.getId();
        }
    }

    /**
     * This method creates a cron expression from a cron schedule and validates it.
     * @param cronJobSchedule
     * @return the cron expression
     * @throws ParseException
     */
    private CronExpression validateAndCreateCronExpression(CronJobSchedule cronJobSchedule) throws ParseException {
        // The fields are joined with single spaces in Quartz order: seconds, minutes, hours, day
        // of month, month, day of week. For example 0, 30, 2, *, * and ? give "0 30 2 * * ?".
        StringBuffer cronExpressionString = new StringBuffer();
        cronExpressionString.append(cronJobSchedule.getSeconds()).append(" ").append(cronJobSchedule.getMinutes())
            .append(" ")
            .append(cronJobSchedule.getHours()).append(" ").append(cronJobSchedule.getDaysOfMonth()).append(" ")
            .append(cronJobSchedule.getMonths()).append(" ").append(cronJobSchedule.getDaysOfWeek());
        // The constructor throws ParseException on bad syntax, which saveCronSchedule turns into a
        // WfaException.
        return new CronExpression(cronExpressionString.toString());
    }

    @Override
    public void removeCronSchedule(int scheduleId) {
        List<ScheduleAssociation> scheduleAssociationList = getAllAssociationsByScheduleId(scheduleId);
        if (!scheduleAssociationList.isEmpty()) {
            // A schedule cannot be deleted while any association still uses it.
            throw new WfaException("The schedule is being used for recurring executions. "
                + "Please delete them before deleting the schedule.");
        }
        // Clears the schedule reference on every job configuration that still holds it, before the
        // schedule row is removed, so no configuration is left pointing at a deleted schedule.
        entityManager.createNativeQuery(DETACH_JOB_CONFIGURATIONS_FROM_SCHEDULE).setParameter("scheduleId", scheduleId).executeUpdate();
        CronJobSchedule jobSchedule = getScheduleById(scheduleId);
        //Remove job schedule
        entityManager.remove(jobSchedule);
    }

    @Override
    public List<CronJobSchedule> getAllCronSchedules() {
        Query query = entityManager.createNamedQuery("GET_ALL_CRON_SCHEDULES");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public CronJobSchedule getScheduleById(int id) {
        return entityManager.find(CronJobSchedule.class, id);
    }

    @Override
    public CronJobSchedule getScheduleByName(String scheduleName) {
        Query query = entityManager.createNamedQuery("GET_CRON_SCHEDULE_BY_NAME");
        query.setParameter("scheduleName", scheduleName);
        List<CronJobSchedule> scheduleList = HibernateUtils.getResultListAndCast(query);
        // Only the first match is used; null tells saveCronSchedule that the name is free.
        return scheduleList.isEmpty() ? null : scheduleList.get(0);
    }

    @Override
    public JobConfiguration getJobConfigurationByAssociationId(int scheduleAssociationId) {
        Query query = entityManager.createNativeQuery(GET_JOB_CONFIGURATION_BY_ASSOCIATION, JobConfiguration.class);
        query.setParameter("associationId", scheduleAssociationId);
        // Expects exactly one job configuration per association.
        return HibernateUtils.getSingleResultAndCast(query);
    }

    @Override
    public int countAssociationsUsingSchedule(int scheduleId) {
        Query query = entityManager.createNativeQuery(GET_ASSOCIATION_COUNT_BY_SCHEDULE_ID);
        query.setParameter("scheduleId", scheduleId);
        // A COUNT always returns one row, so taking element 0 is enough.
        return ((BigInteger) query.getResultList().get(0)).intValue();
    }

    @Override
    public List<Date> getExecutionTimes(int scheduleId, Date fromDate, Date toDate) {
        // Times returned lie strictly after fromDate and strictly before toDate.
        CronJobSchedule cronJobSchedule = getScheduleById(scheduleId);
        CronExpression cronExpression = cronJobSchedule.getCronExpression();
        List<Date> executionTimesList = new ArrayList<>();
        Date executionTime;
        // Example: hourly on the hour, fromDate 10:15, toDate 12:00. The first pass gets 11:00 and
        // adds it; the second gets 12:00, which is not before toDate, so it is not added and the
        // loop ends with [11:00].
        do {
            executionTime = cronExpression.getNextValidTimeAfter(fromDate);
            if (executionTime.before(toDate)) {
                executionTimesList.add(executionTime);
            }
            // Each pass searches from the last time found, so the results come out in ascending
            // order.
            fromDate = executionTime;
        } while (executionTime.before(toDate));
        return executionTimesList;
    }

    private void setUpdateTimeAndUserForSchedule(CronJobSchedule cronJobSchedule) {
        cronJobSchedule.setUpdatedOn(new Date());
        // With no caller principal, updatedBy is set to null.
        String userName = SessionContextUtil.getCallerPrincipal(ctx) == null ? null : SessionContextUtil.getCallerPrincipal(ctx).getName();
        cronJobSchedule.setUpdatedBy(userName);
    }

    private void setUpdateTimeAndUserForAssociation(ScheduleAssociation scheduleAssociation) {
        scheduleAssociation.setUpdatedOn(new Date());
        String userName = SessionContextUtil.getCallerPrincipal(ctx) == null ? null : SessionContextUtil.getCallerPrincipal(ctx).getName();
        scheduleAssociation.setUpdatedBy(userName);
    }

    private void cancelJobExecutionsForAssociation(ScheduleAssociation scheduleAssociation, String cancelMessage) {
        // The executions are found through the association's job configuration, not through the
        // association itself.
        JobConfiguration jobConfiguration = getJobConfigurationByAssociationId(scheduleAssociation.getId());
        logger.debug("Cancelling job executions from job configuration " + jobConfiguration.toString());
        // Mapped straight to JobExecution entities, so only their ids are needed for the cancel
        // calls below.
        Query query = entityManager.createNativeQuery(GET_SCHEDULED_OR_PENDING_JOBS_BY_CONFIGURATION, JobExecution.class);
        query.setParameter("jobConfigurationId", jobConfiguration.getId());
        List<JobExecution> jobExecutionList = HibernateUtils.getResultListAndCast(query);
        for (JobExecution jobExecution : jobExecutionList) {
            // Each execution is cancelled separately through JobsDao with the same message.
            jobsDao.cancelJobExecution(jobExecution.getId(), cancelMessage);
        }

    }

}
