/*
 * Binds one data source entry of the system support XML. Every field, the interval and times
 * included, is text written as given. Fields left null produce no element, so an unset product
 * version is skipped.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "data_sourceType", propOrder = {"name", "ip", "productType", "productVersion", "scheduleIntervalInMinutes", "lastSuccessfulCacheUpdate", "lastFailedCacheUpdate"})
@Data
public class DataSourceType {

    protected String name;

    protected String ip;

    @XmlElement(name = "product_type")
    protected String productType;

    @XmlElement(name = "product_version")
    protected String productVersion;

    @XmlElement(name = "schedule_interval_in_minutes")
    protected String scheduleIntervalInMinutes;

    // One entry can carry both this time and the failed time, taken from separate completed and
    // failed rows for the same source.
    @XmlElement(name = "last_successful_cache_update")
    protected String lastSuccessfulCacheUpdate;

    @XmlElement(name = "last_failed_cache_update")
    protected String lastFailedCacheUpdate;
}
