/*
 * Thin EJB layer over ScheduleAssociationDao for cron schedules and their workflow associations.
 * Each CRUD, suspend/resume and execution-time method passes its arguments to one DAO call and
 * returns that call's result unchanged. The two XML methods load all schedules or all associations
 * and render them through static nested printers built with the same DAO. The schedule printer
 * queries the DAO once per row to count the associations that use that schedule.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.job.backend.ScheduleAssociationDao;
import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.ScheduleAssociation;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Stateless
public class ScheduleAssociationFacadeImpl implements ScheduleAssociationFacade {

    /**
     * The static nested printers cannot reach the bean's fields, so this DAO is handed to them
     * through their constructors.
     */
    @EJB
    ScheduleAssociationDao scheduleAssociationDao;

    @Override
    public List<ScheduleAssociation> getAllScheduleAssociations() {
        return scheduleAssociationDao.getAllAssociations();
    }

    @Override
    public ScheduleAssociation getScheduleAssociationById(int associationId) {
        return scheduleAssociationDao.getScheduleAssociationById(associationId);
    }

    @Override
    public int saveScheduleAssociation(ScheduleAssociation scheduleAssociation) {
        return scheduleAssociationDao.saveScheduleAssociation(scheduleAssociation);
    }

    @Override
    public void deleteScheduleAssociation(int associationId) {
        scheduleAssociationDao.removeScheduleAssociation(associationId);
    }

    @Override
    public List<ScheduleAssociation> getAssociationsUsingWorkflowSchedule(int scheduleId) {
        return scheduleAssociationDao.getAllAssociationsByScheduleId(scheduleId);
    }

    @Override
    public void suspendScheduleAssociation(int associationId) {
        scheduleAssociationDao.suspendScheduleAssociation(associationId);
    }

    @Override
    public void resumeScheduleAssociation(int associationId) {
        scheduleAssociationDao.resumeScheduleAssociation(associationId);
    }

    @Override
    public List<CronJobSchedule> getAllWorkflowSchedules() {
        return scheduleAssociationDao.getAllCronSchedules();
    }

    @Override
    public CronJobSchedule getWorkflowScheduleById(int scheduleId) {
        return scheduleAssociationDao.getScheduleById(scheduleId);
    }

    @Override
    public int saveWorkflowSchedule(CronJobSchedule schedule) {
        return scheduleAssociationDao.saveCronSchedule(schedule);
    }

    @Override
    public void deleteWorkflowSchedule(int scheduleId) {
        scheduleAssociationDao.removeCronSchedule(scheduleId);
    }

    @Override
    public List<Date> getExecutionTimes(int scheduleId, Date fromDate, Date toDate) {
        // The DAO works out the times within the range, including whether the bounds count.
        return scheduleAssociationDao.getExecutionTimes(scheduleId, fromDate, toDate);
    }

    /**
     * Renders associations. Each association's schedule info must be a CronJobSchedule, otherwise
     * the cast in addAttributes throws ClassCastException.
     */
    static class ScheduleAssociationXmlPrinter extends XmlPrinter<ScheduleAssociation> {
        private ScheduleAssociationDao scheduleAssociationDao;

        ScheduleAssociationXmlPrinter(ScheduleAssociationDao scheduleAssociationDao) {
            this.scheduleAssociationDao = scheduleAssociationDao;
        }

        @Override
        protected void addAttributes(Element row, ScheduleAssociation entity) {
            CronJobSchedule entityCronJobSchedule = (CronJobSchedule) entity.getScheduleInfo();
            row.setAttribute("id", String.valueOf(entity.getId()));
            // id and recurringId both carry the association id, and name and workflowName below
            // both carry the workflow name.
            row.setAttribute("recurringId", String.valueOf(entity.getId()));
            row.setAttribute("name", entity.getWorkflowName());
            row.setAttribute("workflowName", entity.getWorkflowName());
            // userInputs is the map's toString form, such as {volume=vol1} for a one-entry map.
            row.setAttribute("userInputs", entity.getUserInputsMap().toString());
            row.setAttribute("scheduleName", entityCronJobSchedule.getScheduleName());
            row.setAttribute("status", entity.getStatus().toString());
            // The next execution time is taken as epoch milliseconds, wrapped in a Date and
            // printed with Date.toString in the JVM's default time zone, while updatedAt goes
            // through formatTime, so the two attributes use different formats.
            Date nextExecution = new Date(entityCronJobSchedule.getNextExecutionTime());
            row.setAttribute("nextExecutionDate", nextExecution.toString());
            row.setAttribute("updatedAt", formatTime(entity.getUpdatedOn().getTime()));
            row.setAttribute("updatedBy", entity.getUpdatedBy());

        }
    }

    /**
     * Renders cron schedules; associationCount costs one DAO query for each schedule row.
     */
    static class ScheduleXmlPrinter extends XmlPrinter<CronJobSchedule> {
        private ScheduleAssociationDao scheduleAssociationDao;

        ScheduleXmlPrinter(ScheduleAssociationDao scheduleAssociationDao) {
            this.scheduleAssociationDao = scheduleAssociationDao;
        }
        @Override
        protected void addAttributes(Element row, CronJobSchedule entity) {
            row.setAttribute("id", String.valueOf(entity.getId()));
            row.setAttribute("name", entity.getScheduleName());
            row.setAttribute("description", entity.getDescription());
            row.setAttribute("associationCount", String.valueOf(scheduleAssociationDao.countAssociationsUsingSchedule(entity.getId())));
            row.setAttribute("updatedAt", formatTime(entity.getUpdatedOn().getTime()));
            row.setAttribute("updatedBy", entity.getUpdatedBy());
        }
    }


    @Override
    public Document getAllSchedulesXML() {
        // Loads every cron schedule and prints it, with no result limit.
        return new ScheduleXmlPrinter(scheduleAssociationDao).toXml(scheduleAssociationDao.getAllCronSchedules());
    }

    @Override
    public Document getAllAssociationsXML() {
        return new ScheduleAssociationXmlPrinter(scheduleAssociationDao).toXml(scheduleAssociationDao.getAllAssociations());
    }

}
