/*
 * Collects the server's settings from several injected data-access and facade beans into one
 * ServerConfigurationDto, and writes such a DTO back to those beans. The constructor fills the
 * @EJB fields itself, so an instance made with plain new can be used at once.
 * getServerConfiguration reads each section in turn. saveServerConfiguration writes the sections
 * back in a fixed order, and along the way reschedules ASUP and restarts the syslog service.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.asup.AsupFacade;
import com.soltevo.wfa.cache.job.CacheJobExecutor;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.setup.SetupDao;
import com.soltevo.wfa.common.syslog.SyslogDao;
import com.soltevo.wfa.common.syslog.SyslogService;
import com.soltevo.wfa.engine.job.WorkflowJobsFacade;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.ldap.LdapUsersDao;
import com.soltevo.wfa.ui.domain.server.configuration.ServerConfigurationDto;

import javax.ejb.EJB;

public class ServerConfigurationPojo {

    @EJB
    private LdapUsersDao ldapUsersDao;
    @EJB
    private AsupFacade asupFacade;
    @EJB
    private ServerMailFacade mailFacade;
    @EJB
    private ServerSnmpFacade snmpFacade;
    @EJB
    private ReservationsDao reservationDao;
    @EJB
    private WorkflowJobsFacade workflowJobsFacade;
    @EJB
    private CacheJobExecutor cacheJobExecutor;
    @EJB
    private SyslogDao syslogDao;
    @EJB
    private SyslogService syslogService;
    @EJB
    private SetupDao setupDao;
    @EJB
    private ExecutionFacade executionFacade;
    @EJB
    private GlobalConfigDao globalConfigDao;

    public ServerConfigurationPojo() {
        SessionUtil.injectDependencies(this);
    }

    /**
     * The Lombok all-args constructor of ServerConfigurationDto is positional, so these arguments
     * must follow its field order; swapping two of the int settings would still compile but store
     * each value in the other's field.
     */
    public ServerConfigurationDto getServerConfiguration() {
        return new ServerConfigurationDto(
            ldapUsersDao.getLdapConfigurationDto(),
            asupFacade.getAsupConfiguration(),
            mailFacade.getMailConfiguration(),
            snmpFacade.getSnmpConfiguration(),
            reservationDao.getConfiguration(),
            workflowJobsFacade.getWorkflowJobConfig(),
            syslogDao.getSyslogConfiguration(),
            setupDao.isInitialSetup(),
            executionFacade.isLogViewerEnabled(),
            globalConfigDao.getEnabledSchemes(),
            globalConfigDao.getOntapConnectionProtocol(),
            globalConfigDao.getObsoleteInterval(),
            globalConfigDao.getFinderMaxResults(),
            globalConfigDao.getCacheJobExecutionMaxRecords(),
            globalConfigDao.getWorkflowJobExecutionMaxRecords(),
            globalConfigDao.getAcquisitionNotificationThreshold(),
            globalConfigDao.getAcquisitionNotificationIntervalFactor()
            );

    }

    /**
     * Passes each DTO section back to the bean it was read from in getServerConfiguration;
     * logViewerEnabled is the one value read there and not written here.
     */
    public void saveServerConfiguration(ServerConfigurationDto serverConfig) {
        ldapUsersDao.setLdapConfigurationDto(serverConfig.getLdap());
        asupFacade.setAsupConfiguration(serverConfig.getAsup());
        // The ASUP settings are stored first and then handed to reschedule, so the schedule is
        // rebuilt from the values just saved.
        asupFacade.reschedule(serverConfig.getAsup());
        mailFacade.saveMailConfiguration(serverConfig.getMail());
        snmpFacade.saveSnmpConfiguration(serverConfig.getSnmp());
        reservationDao.saveConfiguration(serverConfig.getReservation());
        workflowJobsFacade.setWorkflowJobConfig(serverConfig.getWorkflowJobConfig());
        setupDao.setIsInitialSetup(serverConfig.isInitialSetup());
        updateSyslog(serverConfig);
        globalConfigDao.setEnabledSchemes(serverConfig.getEnabledSchemes());
        globalConfigDao.setOntapConnectionProtocol(serverConfig.getOntapConnectionProtocol());
        globalConfigDao.setObsoleteInterval(serverConfig.getObsoleteInterval());
        globalConfigDao.setFinderMaxResults(serverConfig.getFinderMaxResults());
        globalConfigDao.setCacheJobExecutionMaxRecords(serverConfig.getCacheJobExecutionMaxRecords());
        globalConfigDao.setWorkflowJobExecutionMaxRecords(serverConfig.getWorkflowJobExecutionMaxRecords());
        globalConfigDao.setAcquisitionNotificationThreshold(serverConfig.getAcquisitionNotificationThreshold());
        globalConfigDao.setAcquisitionNotificationIntervalFactor(serverConfig.getAcquisitionNotificationIntervalFactor());
    }
    

    /**
     * Stores the syslog settings before calling start, so the service starts with the new
     * configuration in place.
     */
    protected void updateSyslog(ServerConfigurationDto serverConfig) {
        syslogDao.setSyslogConfiguration(serverConfig.getSyslogConfiguration());
        syslogService.start();
    }
}
