package com.soltevo.wfa.asup;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.mail.MailConfiguration;

import javax.ejb.Local;

/**
 * AutoSupport functionality interface.
 */
@Local
public interface AsupFacade {

    /**
     * @return Current {@link AsupConfigurationDto AutoSupport settings}.
     */
    public AsupConfigurationDto getAsupConfiguration();

    /**
     * Sets the given {@link AsupConfigurationDto AutoSupport settings}.
     * 
     * @param configuration {@link AsupConfigurationDto AutoSupport settings} to store.
     */
    public void setAsupConfiguration(AsupConfigurationDto configuration);

    /**
     * Send the AutoSupport message immediately.
     *
     * @param asupConfiguration A new {@link AsupConfigurationDto} to use.
     * @param mailConfiguration {@link MailConfiguration} for sending the message.
     */
    public void sendNow(AsupConfigurationDto asupConfiguration, MailConfiguration mailConfiguration);

    /**
     * Create an AutoSupport message and store it for download.
     * @param asupConfigurationDto A new {@link AsupConfigurationDto} to use.
     * @return Name of the download file.
     */
    public String download(AsupConfigurationDto asupConfigurationDto);

    /**
     * Reconstruct the scheduled job for sending AutoSupport messages according to the given {@link AsupConfigurationDto configuration}.
     * If the given configuration is disabled, the job will be removed.
     *
     * @param configuration The configuration to use as a base for re-scheduling.
     */
    public void reschedule(AsupConfigurationDto configuration);

    /**
     * Get the destination of the given protocol from system configuration files.
     * @param protocolName Name of the AutoSupport exposed protocol.
     * @return Destination of the AutoSupport protocol.
     */
    String getAsupDestination(String protocolName);

}
