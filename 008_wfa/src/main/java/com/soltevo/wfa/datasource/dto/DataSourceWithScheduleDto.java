/*
 * Carries one data source row together with its schedule for display, with every value already
 * held as a String. It has no logic of its own; whoever fills it decides how numbers and times are
 * formatted.
 */
package com.soltevo.wfa.datasource.dto;

/**
 * A data source with its acquisition interval and the time and status of its last acquisition.
 */
public class DataSourceWithScheduleDto {
    private String name;
    private String ip;
    private String productType;
    private String productVersion;
    /**
     * Held as text rather than a number, so a caller that needs arithmetic must parse it and
     * handle a null or a non-numeric string.
     */
    private String intervalMinutes;
    /**
     * Time of the last acquisition, already turned into text by whoever fills the DTO.
     */
    private String lastAcqTime;
    private String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getIntervalMinutes() {
        return intervalMinutes;
    }

    public void setIntervalMinutes(String intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
    }

    public String getLastAcqTime() {
        return lastAcqTime;
    }

    public void setLastAcqTime(String lastAcqTime) {
        this.lastAcqTime = lastAcqTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
