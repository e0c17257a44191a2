/*
 * Lists the states a job can be in, and getInTitleCase turns a constant such as
 * PARTIALLY_SUCCESSFUL into the display text "Partially Successful".
 */
package com.soltevo.wfa.job.model;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.WordUtils;

@XmlType(name="jobStatusEnum")
public enum JobStatus {
    SCHEDULED,
    PENDING,
    EXECUTING,
    COMPLETED,
    FAILED,
    ABORTING,
    CANCELED,
    OBSOLETE,
    PAUSED,
    PLANNING,
    PARTIALLY_SUCCESSFUL;

    public String getInTitleCase() {
        return WordUtils.capitalizeFully(name().replace('_', ' '));
    }

}
