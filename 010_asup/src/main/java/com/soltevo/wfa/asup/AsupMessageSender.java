package com.soltevo.wfa.asup;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.mail.MailConfiguration;

/**
 * Interface for sending an AutoSupport message.
 */
public interface AsupMessageSender {

    /**
     * In case file transmission is used, name of the attachment file (a.k.a. body part).
     */
    public static final String FILE_NAME = "body.7z";

    /**
     * Sends the AutoSupport message to the given destination with given {@link MailConfiguration}.
     * 
     * @param config Configuration parameters.
     * @param mailConfiguration The {@link MailConfiguration}.
     * @param message The attachment file as {@link AsupMessage}.
     */
    public void send(AsupConfigurationDto config, MailConfiguration mailConfiguration, AsupMessage message);

}
