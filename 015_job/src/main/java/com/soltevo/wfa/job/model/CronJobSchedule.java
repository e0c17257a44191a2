package com.soltevo.wfa.job.model;

import com.soltevo.wfa.common.WfaException;

import java.text.ParseException;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

import org.quartz.CronExpression;

/**
 * A named schedule of recurring workflow executions, given by the six Quartz cron fields (seconds,
 * minutes, hours, day of month, month, day of week). The parsed expression is not stored: it is
 * rebuilt from the fields when first asked for after a load.
 */
@NamedQueries({
        @NamedQuery(name = CronJobSchedule.GET_ALL_CRON_SCHEDULES,
                query = "SELECT cs FROM CronJobSchedule AS cs"),
        @NamedQuery(name = CronJobSchedule.GET_CRON_SCHEDULE_BY_NAME,
                query = "SELECT cs FROM CronJobSchedule AS cs WHERE cs.scheduleName = :scheduleName")
})
@Entity
public class CronJobSchedule extends JobScheduleInfo {

    public static final String GET_ALL_CRON_SCHEDULES = "GET_ALL_CRON_SCHEDULES";
    public static final String GET_CRON_SCHEDULE_BY_NAME = "GET_CRON_SCHEDULE_BY_NAME";

    private String scheduleName;
    private String description;
    private String seconds;
    private String minutes;
    private String hours;
    private String daysOfMonth;
    private String months;
    private String daysOfWeek;
    private String updatedBy;
    private Date updatedOn;

    private transient CronExpression cronExpression;

    public CronJobSchedule() {
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDaysOfMonth() {
        return daysOfMonth;
    }

    public void setDaysOfMonth(String daysOfMonth) {
        this.daysOfMonth = daysOfMonth;
    }

    public String getMonths() {
        return months;
    }

    public void setMonths(String months) {
        this.months = months;
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public CronExpression getCronExpression() {
        if (cronExpression == null) {
            // Same field order as ScheduleAssociationDaoImpl validates before saving.
            try {
                cronExpression = new CronExpression(seconds + " " + minutes + " " + hours + " " + daysOfMonth + " "
                        + months + " " + daysOfWeek);
            } catch (ParseException e) {
                throw new WfaException("Cron expression is not valid. " + e.getMessage(), e);
            }
        }
        return cronExpression;
    }

    /**
     * Not void, so the parsed expression is no bean property: GraniteDS' AMF carries the six cron
     * fields of a schedule and leaves out the Quartz object derived from them, which it could not rebuild.
     */
    public CronJobSchedule setCronExpression(CronExpression cronExpression) {
        this.cronExpression = cronExpression;
        return this;
    }

    @Override
    public long getNextExecutionTime() {
        // The first trigger time after now. An expression that never fires again gives 0, which
        // the scheduler reads as "no further run".
        Date next = getCronExpression().getNextValidTimeAfter(new Date());
        return next == null ? 0 : next.getTime();
    }

    @Override
    public boolean shouldRescheduleIfMissed() {
        return true;
    }

    @Override
    public boolean shouldScheduleNextAfterExecution() {
        return true;
    }

    @Override
    public String getName() {
        return "Cron";
    }

    @Override
    public String toString() {
        return "CronJobSchedule{" +
                "scheduleName='" + scheduleName + '\'' +
                ", cron='" + seconds + " " + minutes + " " + hours + " " + daysOfMonth + " " + months + " " + daysOfWeek + '\'' +
                "} " + super.toString();
    }
}
