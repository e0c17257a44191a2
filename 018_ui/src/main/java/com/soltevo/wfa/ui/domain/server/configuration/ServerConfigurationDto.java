/*
 * Carries the full set of server settings between the UI and the beans that store them. Lombok
 * generates getters, setters, equals, hashCode, toString, an empty constructor and an
 * all-arguments constructor. The all-arguments constructor takes its parameters in the order the
 * fields are declared below.
 */
package com.soltevo.wfa.ui.domain.server.configuration;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.common.entity.OntapProtocol;
import com.soltevo.wfa.common.persistence.SnmpConfiguration;
import com.soltevo.wfa.common.syslog.SyslogConfiguration;
import com.soltevo.wfa.engine.job.WorkflowJobConfig;
import com.soltevo.wfa.engine.reservations.ReservationConfiguration;
import com.soltevo.wfa.ldap.LdapConfigurationDto;
import com.soltevo.wfa.mail.MailConfiguration;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor

public class ServerConfigurationDto {

    private LdapConfigurationDto ldap;
    private AsupConfigurationDto asup;
    private MailConfiguration mail;
    private SnmpConfiguration snmp;
    private ReservationConfiguration reservation;
    private WorkflowJobConfig workflowJobConfig;
    private SyslogConfiguration syslogConfiguration;
    /**
     * With the no-args constructor these primitive booleans start as false.
     */
    private boolean initialSetup;
    private boolean logViewerEnabled;
    
    /**
     * These fields are public and also get Lombok accessors; if never set, the int fields stay 0
     * and enabledSchemes and ontapConnectionProtocol stay null.
     */
    public Set<String> enabledSchemes;
    public OntapProtocol ontapConnectionProtocol;
    public int obsoleteInterval;
    public int finderMaxResults;
    public int cacheJobExecutionMaxRecords;
    public int workflowJobExecutionMaxRecords;
    public int acquisitionNotificationThreshold;
    public int acquisitionNotificationIntervalFactor;    

}
