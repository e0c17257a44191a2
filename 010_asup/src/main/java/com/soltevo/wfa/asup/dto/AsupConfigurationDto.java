package com.soltevo.wfa.asup.dto;

import com.soltevo.wfa.job.model.WeekDay;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AutoSupport settings and the facts about this system that a message carries.
 * The all-args constructor follows the field order, which its positional callers rely on.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AsupConfigurationDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;
    private AsupProtocol protocol;
    private String destination;
    private String sendersMail;
    private AsupContent content;
    private WeekDay weekDay;
    private int hour;
    private boolean weeklyScheduleEnabled;
    private String systemId;
    private String os;
    private String hostName;
    private String site;
    private String company;
    private String proxyHost;
    private String proxyPort;
    private String domainName;
    private boolean systemInitiated;
    private boolean haConfigured;
    private String url;
}
