package com.soltevo.wfa.asup;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;

import javax.ejb.Local;

/**
 * Data access object for AutoSupport {@link AsupConfigurationDto}
 */
@Local
public interface AsupConfigurationDao {

    /**
     * Get the {@link AsupConfigurationDto} from database.
     * @return The {@link AsupConfigurationDto} from database.
     */
    public abstract AsupConfigurationDto getAsupConfiguration();

    /**
     * Sets the values of the {@link AsupConfigurationDto} parameter to database.
     * @param configuration {@link AsupConfigurationDto} configuration with new values to store to database.
     */
    public abstract void setAsupConfiguration(AsupConfigurationDto configuration);

    /**
     * @return next message sequence number to send in AutoSupport message header (current number will be increased in database).
     */
    public abstract int getNextMessageSequenceNumber();

}
