package com.soltevo.wfa.asup.dto;

import com.soltevo.wfa.asup.AsupMessageSender;
import com.soltevo.wfa.asup.senders.EmailSender;
import com.soltevo.wfa.asup.senders.HttpSender;
import com.soltevo.wfa.common.EarUtils;

/**
 * Encapsulates the endpoint methods of sending an autosupport.
 */
public enum AsupProtocol {
    /**
     * Sending by http.
     */
    HTTP(EarUtils.getAsupDestination("HTTP"), new HttpSender()),
    
    /**
     * Sending by https.
     */
    HTTPS(EarUtils.getAsupDestination("HTTPS"), new HttpSender()),
    
    /**
     * Sending by smtp.
     */
    SMTP(EarUtils.getAsupDestination("SMTP"), new EmailSender());
    
    /**
     * Both values are fixed when the enum class initializes. Each destination is read once through
     * EarUtils, and each constant keeps its own sender instance, so HTTP and HTTPS do not share an
     * HttpSender.
     */
    private String defaultDestination;
    /**
     * Enum constants are serialized by name only, so neither field is ever written out.
     */
    private transient AsupMessageSender sender;

    AsupProtocol(String defaultDestination, AsupMessageSender sender) {
        this.defaultDestination = defaultDestination;
        this.sender = sender;
    }

    /**
     * @return the default destination.
     */
    public String getDefaultDestination() {
        return defaultDestination;
    }

    /**
     * @return the helper to send a message.
     */
    public AsupMessageSender getSender() {
        return sender;
    }
}
