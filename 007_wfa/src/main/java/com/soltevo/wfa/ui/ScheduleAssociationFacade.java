package com.soltevo.wfa.ui;

import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.ScheduleAssociation;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;
import org.w3c.dom.Document;

@RemoteDestination
@Local
public interface ScheduleAssociationFacade {
    /**
     * get all workflow schedule associations
     */
    List<ScheduleAssociation> getAllScheduleAssociations();

    /**
     * get schedule association by association id
     * @param associationId schedule association id
     * @return ScheduleAssociation
     */
    ScheduleAssociation getScheduleAssociationById(int associationId);

    /**
     * save the schedule association
     * @param scheduleAssociation the schedule association to be saved
     * @return the database id of the saved schedule association
     */
    int saveScheduleAssociation(ScheduleAssociation scheduleAssociation);

    /**
     * delete the schedule association
     * @param associationId the id of the association to be removed
     */
    void deleteScheduleAssociation(int associationId);

    /**
     * get associations using cron schedule id
     * @param scheduleId
     * @return list of ScheduleAssociations
     */
    List<ScheduleAssociation> getAssociationsUsingWorkflowSchedule(int scheduleId);

    /**
     * suspend the association
     * @param associationId
     */
    void suspendScheduleAssociation(int associationId);

    /**
     * resume the association
     * @param associationId
     */
    void resumeScheduleAssociation(int associationId);

    /**
     * get all workflow schedules
     * @return the list of cron job schedulers from db
     */
    List<CronJobSchedule> getAllWorkflowSchedules();

    /**
     * get cron job schedule by id
     * @param scheduleId cron job schedule id
     * @return cron job schedule
     */
    CronJobSchedule getWorkflowScheduleById(int scheduleId);

    /**
     * save the cron job schedule
     * @param schedule the cron job schedule to be saved
     * @return int DB id of the cron job schedule
     */
    int saveWorkflowSchedule(CronJobSchedule schedule);

    /**
     * delete the schedule
     * @param scheduleId id of delete schedule
     */
    void deleteWorkflowSchedule(int scheduleId);

    /**
     * Return the execution times of the given schedule within the given time range.
     * @param fromDate time to start from
     * @param toDate time to finish at
     */
    List<Date> getExecutionTimes(int scheduleId, Date fromDate, Date toDate);

    /**
     * get schedules as XML document
     */
    Document getAllSchedulesXML();

    /**
     * get associations as XML document
     */
    Document getAllAssociationsXML();
}
