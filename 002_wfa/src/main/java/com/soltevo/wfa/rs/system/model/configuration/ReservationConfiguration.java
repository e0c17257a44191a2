/*
 * Holds reservation settings as a plain bean that JAXB and Jackson map under the same element and
 * property names, with Lombok supplying accessors, equality and both constructors.
 */
package com.soltevo.wfa.rs.system.model.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "reservation_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "reservationConfiguration")
public class ReservationConfiguration {
    
    /**
     * With XmlAccessType.FIELD, JAXB binds these fields directly, so a field can be renamed
     * without changing its XML or JSON name as long as both annotation values stay the same.
     */
    @XmlElement(name = "enable")
    @JsonProperty(value = "enable")
    private boolean enable;
    
    @XmlElement(name = "reservationExpirationInHours")
    @JsonProperty(value = "reservationExpirationInHours")
    private int reservationExpirationInHours;
    
    @XmlElement(name = "failedReservationExpirationInDays")
    @JsonProperty(value = "failedReservationExpirationInDays")
    private int failedReservationExpirationInDays;
    
}
