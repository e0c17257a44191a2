/*
 * Holds an AutoSupport schedule for XML and JSON exchange: an on/off flag, a day of the week and
 * an hour. Lombok generates accessors, equals, hashCode, toString and both constructors, and JAXB
 * reads the fields directly.
 */
package com.soltevo.wfa.rs.system.model.asup;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlType(name = "scheduler")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "scheduler")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AsupScheduler {

    @XmlElement(name = "enabled")
    @JsonProperty(value = "enabled")
    @ApiModelProperty(value="Determines whether AutoSupport scheduler is enabled or not.")
    private boolean isEnabled;

    @XmlElement(name = "week-day")
    @JsonProperty(value = "week-day")
    @NotNull
    @ApiModelProperty("Day of the week. Possible values")
    private WeekDay weekDay;

    /**
     * With field access, JAXB still maps this unannotated field, as an element named hour.
     */
    private int hour;

    @XmlEnum
    public enum WeekDay{
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
    }
}
