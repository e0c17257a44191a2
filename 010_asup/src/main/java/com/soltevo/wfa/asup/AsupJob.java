package com.soltevo.wfa.asup;

import com.soltevo.wfa.job.model.JobConfiguration;

import javax.persistence.Entity;

/**
 * JobConfiguration representing an AutoSupport weekly job configuration.
 */
@Entity
public class AsupJob extends JobConfiguration {

    /**
     * Must match the MDB's destination activation property, which reads this constant.
     */
    public static final String EXECUTION_QUEUE_NAME = "queue/AsupQueue";

    /**
     * Empty constructor for JPA.
     */
    public AsupJob() {
    }

    @Override
    public String getName() {
        return "Send recurring AutoSupport message";
    }

    @Override
    public String getQueueName() {
        return EXECUTION_QUEUE_NAME;
    }
}
