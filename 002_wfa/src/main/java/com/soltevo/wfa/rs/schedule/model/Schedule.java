/*
 * Converts a schedule between the stored CronJobSchedule and its XML or JSON form, and checks its
 * cron fields. The constructor copies the stored fields, and validate joins the six fields in
 * Quartz order and rejects any blank field or an unparsable result. toDb builds a new stored
 * schedule without calling validate, so a caller that needs checked fields must call validate
 * first.
 */
package com.soltevo.wfa.rs.schedule.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.job.model.CronJobSchedule;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;
import org.quartz.CronExpression;

/**
 * REST model of a schedule: a name and the six Quartz cron fields (seconds, minutes, hours, day
 * of month, month, day of week). JSON output leaves out every null field.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "schedule")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@NoArgsConstructor
public class Schedule {

    @XmlAttribute
    @ApiModelProperty("Schedule Id.")
    private Integer id;

    @XmlElement
    @ApiModelProperty("Name of the schedule.")
    private String name;

    @XmlElement
    @ApiModelProperty("Description of the schedule.")
    private String description;

    @XmlElement
    @ApiModelProperty("Seconds field of the cron expression.")
    private String seconds;

    @XmlElement
    @ApiModelProperty("Minutes field of the cron expression.")
    private String minutes;

    @XmlElement
    @ApiModelProperty("Hours field of the cron expression.")
    private String hours;

    @XmlElement
    @ApiModelProperty("Day-of-month field of the cron expression.")
    private String daysOfMonth;

    @XmlElement
    @ApiModelProperty("Month field of the cron expression.")
    private String months;

    @XmlElement
    @ApiModelProperty("Day-of-week field of the cron expression.")
    private String daysOfWeek;

    /**
     * Neither conversion sets this field, so it stays null unless a caller sets it, and it then
     * drops out of JSON. The updatedBy and updatedAt fields below behave the same way.
     */
    @XmlElement
    @ApiModelProperty("Number of schedule instances that use the schedule.")
    private Integer associationCount;

    @XmlElement
    private String updatedBy;

    @XmlElement
    private Long updatedAt;

    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    /**
     * Copies only the id, name, description and cron fields; the association count and update
     * stamps stay null.
     */
    public Schedule(CronJobSchedule cronJobSchedule) {
        this.id = cronJobSchedule.getId();
        this.name = cronJobSchedule.getScheduleName();
        this.description = cronJobSchedule.getDescription();
        this.seconds = cronJobSchedule.getSeconds();
        this.minutes = cronJobSchedule.getMinutes();
        this.hours = cronJobSchedule.getHours();
        this.daysOfMonth = cronJobSchedule.getDaysOfMonth();
        this.months = cronJobSchedule.getMonths();
        this.daysOfWeek = cronJobSchedule.getDaysOfWeek();
    }

    /**
     * Rejects a schedule whose cron fields are missing or do not form a Quartz cron expression.
     */
    public void validate() {
        // The array order is the Quartz field order and becomes the order of the joined
        // expression, so reordering the array changes what gets validated.
        String[] fields = {seconds, minutes, hours, daysOfMonth, months, daysOfWeek};
        for (String field : fields) {
            // Stops at the first null or whitespace-only field and throws one message that names
            // all six fields.
            if (field == null || field.trim().isEmpty()) {
                throw new InvalidInputException("seconds, minutes, hours, daysOfMonth, months and daysOfWeek "
                        + "should be specified.");
            }
        }
        // For example, seconds "0", minutes "30", hours "2", daysOfMonth "?", months "*" and
        // daysOfWeek "MON-FRI" join to "0 30 2 ? * MON-FRI", which Quartz accepts. Quartz also
        // expects "?" in one of the two day fields.
        String expression = String.join(" ", fields);
        if (!CronExpression.isValidExpression(expression)) {
            throw new InvalidInputException("Cron expression '" + expression + "' is not valid.");
        }
    }

    public CronJobSchedule toDb() {
        CronJobSchedule cronJobSchedule = new CronJobSchedule();
        // A schedule without an id, such as one in a create request, maps to 0 instead of failing
        // when the null is unboxed.
        cronJobSchedule.setId(id == null ? 0 : id);
        cronJobSchedule.setScheduleName(name);
        cronJobSchedule.setDescription(description);
        cronJobSchedule.setSeconds(seconds);
        cronJobSchedule.setMinutes(minutes);
        cronJobSchedule.setHours(hours);
        cronJobSchedule.setDaysOfMonth(daysOfMonth);
        cronJobSchedule.setMonths(months);
        cronJobSchedule.setDaysOfWeek(daysOfWeek);
        return cronJobSchedule;
    }
}
