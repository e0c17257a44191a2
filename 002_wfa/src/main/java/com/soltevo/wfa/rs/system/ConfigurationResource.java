/*
 * Exposes WFA system settings as JAX-RS endpoints under /system/configurations, reading and
 * writing XML or JSON. Each endpoint converts between a REST representation class and the matching
 * domain configuration, then reads or writes it through one of the injected facades, DAOs or
 * services, which hold all the state. The mail and SNMP read endpoints return empty strings in
 * place of stored passwords, while the save and test endpoints pass on whatever passwords the
 * client sends. The SNMP save and test paths share one password-length rule chosen by the SNMP
 * version string. The combined other/advanced save writes many independent settings one after
 * another, and all but three endpoints are limited to the admin role.
 */
package com.soltevo.wfa.rs.system;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.SnmpConfiguration;
import com.soltevo.wfa.common.setup.SetupDao;
import com.soltevo.wfa.common.snmp.SnmpNotificationSenderImpl;
import com.soltevo.wfa.common.syslog.SyslogConfiguration;
import com.soltevo.wfa.common.syslog.SyslogDao;
import com.soltevo.wfa.common.syslog.SyslogService;
import com.soltevo.wfa.engine.job.WorkflowJobConfig;
import com.soltevo.wfa.engine.job.WorkflowJobsFacade;
import com.soltevo.wfa.engine.reservations.ReservationConfiguration;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.mail.MailConfiguration;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.system.model.configuration.AdvancedConfiguration;
import com.soltevo.wfa.rs.system.model.configuration.MailConfigurationRepresentation;
import com.soltevo.wfa.rs.system.model.configuration.OtherAndAdvancedConfiguration;
import com.soltevo.wfa.rs.system.model.configuration.OtherConfiguration;
import com.soltevo.wfa.rs.system.model.configuration.SnmpConfigurationRepresentation;
import com.soltevo.wfa.rs.system.model.configuration.SyslogConfigurationRepresentation;
import com.soltevo.wfa.ui.PackFacade;
import com.soltevo.wfa.ui.ServerMailFacade;
import com.soltevo.wfa.ui.ServerSnmpFacade;
import com.soltevo.wfa.ui.ServerUsersFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.links.AddLinks;

/**
 * Provides REST APIs related to WFA configuration.
 */
@Api(value = "ConfigurationResource", tags = {"System:Configuration"}, description = "Operations about WFA configurations")
@Path("/system/configurations")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@IgnoreApiStats
public class ConfigurationResource {
    // Facade for reading, storing and test-sending the mail settings, used only by the three /mail
    // endpoints.
    @EJB
    private ServerMailFacade mailFacade;
    // Facade behind the three /snmp endpoints; the password checks are done in this resource
    // before any save or test call reaches it.
    @EJB
    private ServerSnmpFacade snmpFacade;
    // Holds the syslog settings; saveSyslogConfiguration writes here first and only then calls
    // syslogService.start().
    @EJB
    private SyslogDao syslogDao;
    // Source and sink for the reservation part of the other/advanced settings.
    @EJB
    private ReservationsDao reservationsDao;
    // Shared store for most scalar settings read and written by the other_advanced, update version
    // prompt and sql formatting endpoints; each setting is written through its own setter call.
    @EJB
    private GlobalConfigDao globalConfigDao;
    // Reads and writes the workflow job part of the other settings.
    @EJB
    private WorkflowJobsFacade workflowJobsFacade;
    // Supplies every pack entity for the advanced view and stores the portal visibility of packs
    // on save.
    @EJB
    private PackFacade packFacade;
    // Never queried directly here; it is handed to the AdvancedConfiguration and REST Pack
    // converters, which take it as an argument.
    @EJB
    private PackDao packDao;
    // Holds the initial setup flag exposed by the two /initialSetup endpoints.
    @EJB
    private SetupDao setupDao;
    // Started after each syslog save.
    @EJB
    private SyslogService syslogService;
    // Used only to fetch the password policy text.
    @EJB
    private ServerUsersFacade usersFacade;

    /**
     * Creates the resource and injects its EJB dependencies.
     */
    public ConfigurationResource() {
        // Every endpoint dereferences at least one @EJB field, so this call is made in the
        // constructor, before JAX-RS can dispatch any request to the instance.
        SessionUtil.injectDependencies(this);
    }

    /**
     * Gets a mail configuration.
     *
     * @return the mail configuration.
     * @uri /system/configurations/mail
     */
    @GET
    @RolesAllowed({"admin"})
    @Path("/mail")
    @ApiOperation(value = "Returns Mail configuration", notes = "Only admin is allowed do this operation", response = MailConfigurationRepresentation.class, hidden = true)
    public MailConfigurationRepresentation getMailConfiguration() {
        MailConfiguration mailConfiguration = mailFacade.getMailConfiguration();

        // The password slot is filled with an empty string, so the stored password is not
        // returned; a client that sends this object back unchanged to PUT /mail passes that empty
        // string on to saveMailConfiguration.
        MailConfigurationRepresentation mailConfigurationRepresentation = new MailConfigurationRepresentation(mailConfiguration.isEnabled(), mailConfiguration.getServerAddress(), mailConfiguration.getSenderEmail(), mailConfiguration.getUserName(), "");

        return mailConfigurationRepresentation;
    }

    /**
     * Save the mail configuration settings.
     *
     * @param mailConfigurationRepresentation the mail configuration representation.
     * @return an appropriate status code.
     * @uri PUT /system/configurations/mail
     */
    @PUT
    @RolesAllowed({"admin"})
    @Path("/mail")
    @ApiOperation(value = "Save Mail configuration", notes = "Only admin is allowed do this operation", response = Response.class, hidden = true)
    public Response saveMailConfiguration(@ApiParam(value = "Mail configuration data") MailConfigurationRepresentation mailConfigurationRepresentation) {

        // Built field by field from the request body, with the password exactly as sent; no field
        // is checked in this method.
        MailConfiguration mailConfiguration = new MailConfiguration(mailConfigurationRepresentation.isEnabled(), mailConfigurationRepresentation.getServerAddress(), mailConfigurationRepresentation.getSenderEmail(), mailConfigurationRepresentation.getUserName(), mailConfigurationRepresentation.getPassword());

        // Returns 200 once the facade returns; an exception from the facade is not caught here and
        // propagates to the JAX-RS runtime.
        mailFacade.saveMailConfiguration(mailConfiguration);

        return Response.status(Response.Status.OK).build();
    }

    /**
     * Sends a "Test Mail" from the configuration provided to validate the configuration.
     *
     * @param mailConfigurationRepresentation the mail configuration representation.
     * @param sendTestMailTo the address the test mail is sent to.
     * @return an appropriate status code.
     * @uri POST /system/configurations/mail/test
     */
    @POST
    @RolesAllowed({"admin"})
    @Path("/mail/test")
    @ApiOperation(value = "Test Mail configuration", notes = "Only admin is allowed do this operation", response = Response.class, hidden = true)
    public Response testMailConfiguration(@ApiParam(value = "Mail configuration data") MailConfigurationRepresentation mailConfigurationRepresentation, @ApiParam(value = "Test send emai Id") @QueryParam("sendTestMailTo") String sendTestMailTo) {
        // The configuration under test comes from the request body, not from storage, so settings
        // can be tried before they are saved with PUT /mail.
        MailConfiguration mailConfiguration = new MailConfiguration(mailConfigurationRepresentation.isEnabled(), mailConfigurationRepresentation.getServerAddress(), mailConfigurationRepresentation.getSenderEmail(), mailConfigurationRepresentation.getUserName(), mailConfigurationRepresentation.getPassword());

        // Any exception from sending becomes a 500 whose plain-text body is the exception message,
        // so the client can show why the test failed; a null message gives a response with no
        // entity.
        try {
            mailFacade.sendTestMail(mailConfiguration, sendTestMailTo);
            return Response.status(Response.Status.OK).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    /**
     * Gets a SNMP configuration.
     *
     * @return the SNMP configuration.
     * @uri /system/configurations/snmp
     */
    @GET
    @RolesAllowed({"admin"})
    @Path("/snmp")
    @ApiOperation(value = "Returns SNMP configuration", notes = "Only admin is allowed do this operation", response = SnmpConfigurationRepresentation.class, hidden = true)
    public SnmpConfigurationRepresentation getSnmpConfiguration() {
        // Reads the stored SNMP settings, whose public fields are copied by position into the
        // representation below.
        SnmpConfiguration snmpConfiguration = snmpFacade.getSnmpConfiguration();
        SnmpConfigurationRepresentation snmpConfigurationRepresentation;
        // Both password arguments are sent as empty strings, and the engine ID comes from
        // SnmpNotificationSenderImpl.getLocalEngineId() rather than from the stored configuration.
        // Argument order matters, because the constructor takes long runs of adjacent booleans and
        // strings.
        snmpConfigurationRepresentation = new SnmpConfigurationRepresentation(snmpConfiguration.enable, snmpConfiguration.version,
                snmpConfiguration.managementHost, snmpConfiguration.managementPort,
                snmpConfiguration.notifyOnWorkflowStart, snmpConfiguration.notifyOnWorkflowCompletion,
                snmpConfiguration.notifyOnWorkflowPause, snmpConfiguration.notifyOnWorkflowFailure,
                snmpConfiguration.notifyOnAcquisitionFailure, snmpConfiguration.notifyOnPlanning,
                snmpConfiguration.username, snmpConfiguration.authenticationProtocol, "",
                snmpConfiguration.privacyProtocol, "", SnmpNotificationSenderImpl.getLocalEngineId());

        return snmpConfigurationRepresentation;
    }

    /**
     * Save SNMP settings.
     *
     * @param snmpConfigurationRepresentation the SNMP configuration representation.
     * @return an appropriate status code.
     * @uri PUT /system/configurations/snmp
     */
    @PUT
    @RolesAllowed({"admin"})
    @Path("/snmp")
    @ApiOperation(value = "Save SNMP configuration", notes = "Only admin is allowed do this operation", response = Response.class, hidden = true)
    public Response saveSnmpConfiguration(@ApiParam(value = "Snmp configuration data") SnmpConfigurationRepresentation snmpConfigurationRepresentation) {

        // The domain object is built before validation, but it reaches the facade only after the
        // checks below pass.
        SnmpConfiguration snmpConfiguration = getSnmpConfiguration(snmpConfigurationRepresentation);
        // The version is compared by calling equals on the request value, so the request must
        // carry a non-null version or a NullPointerException is thrown here; any version other
        // than the two V3 strings skips the password checks and is saved directly.
        if (snmpConfigurationRepresentation.getVersion().equals("V3_AUTH_PRIV")) {
            // For V3_AUTH_PRIV the authentication password needs at least 8 characters, and the
            // privacy password may be empty or at least 8 characters. Example: auth "abcdefgh" (8)
            // with privacy "" is saved; the same auth with privacy "abc" (3) returns 400; auth
            // "abc" fails whatever the privacy password is. Both getters must return non-null
            // strings on this path.
            if (snmpConfigurationRepresentation.getAuthenticationPassword().length() < 8 || ((snmpConfigurationRepresentation.getPrivacyPassword().length() < 8) && !snmpConfigurationRepresentation.getPrivacyPassword().isEmpty())) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Password should be atleast 8 characters").type(MediaType.TEXT_PLAIN).build();
            } else {
                snmpFacade.saveSnmpConfiguration(snmpConfiguration);
            }
        } else if (snmpConfigurationRepresentation.getVersion().equals("V3_AUTH_NOPRIV")) {
            // V3_AUTH_NOPRIV checks only the authentication password length; the privacy password
            // is not examined.
            if (snmpConfigurationRepresentation.getAuthenticationPassword().length() < 8) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Password should be atleast 8 characters").type(MediaType.TEXT_PLAIN).build();
            } else {
                snmpFacade.saveSnmpConfiguration(snmpConfiguration);
            }
        } else
            snmpFacade.saveSnmpConfiguration(snmpConfiguration);

        // Reached only when no check failed; each 400 has already returned with its message as
        // plain text.
        return Response.status(Response.Status.OK).build();
    }

    /*
     * Returns SNMP configuration from a SNMP configuration representation.
     * @param snmpConfigurationRepresentation the SNMP configuration representation.
     * @return the SNMP configuration.
     */
    private SnmpConfiguration getSnmpConfiguration(SnmpConfigurationRepresentation snmpConfigurationRepresentation) {
        // Maps the representation fields by position into SnmpConfiguration, with the passwords
        // and engine ID as sent by the client; saveSnmpConfiguration and testSnmpConfiguration
        // both call it.
        SnmpConfiguration snmpConfiguration = new SnmpConfiguration(snmpConfigurationRepresentation.isEnable(), snmpConfigurationRepresentation.getVersion(), snmpConfigurationRepresentation.getManagementHost(), snmpConfigurationRepresentation.getManagementPort(),
                snmpConfigurationRepresentation.isNotifyOnWorkflowStart(), snmpConfigurationRepresentation.isNotifyOnWorkflowCompletion(),
                snmpConfigurationRepresentation.isNotifyOnWorkflowFailure(), snmpConfigurationRepresentation.isNotifyOnWorkflowPause(),
                snmpConfigurationRepresentation.isNotifyOnAcquisitionFailure(), snmpConfigurationRepresentation.isNotifyOnPlanning(),
                snmpConfigurationRepresentation.getUsername(), snmpConfigurationRepresentation.getAuthenticationProtocol(), snmpConfigurationRepresentation.getAuthenticationPassword(), snmpConfigurationRepresentation.getPrivacyProtocol(), snmpConfigurationRepresentation.getPrivacyPassword(), snmpConfigurationRepresentation.getEngineId());

        return snmpConfiguration;
    }

    /**
     * Sends a "Test SNMP" from the configuration provided to validate the configuration.
     *
     * @param snmpConfigurationRepresentation the SNMP configuration representation.
     * @return an appropriate status code.
     * @uri POST /system/configurations/snmp/test
     */
    @POST
    @RolesAllowed({"admin"})
    @Path("/snmp/test")
    @ApiOperation(value = "Test Snmp configuration", notes = "Only admin is allowed do this operation", response = Response.class, hidden = true)
    public Response testSnmpConfiguration(@ApiParam(value = "Snmp configuration data") SnmpConfigurationRepresentation snmpConfigurationRepresentation) {
        getSnmpConfiguration(snmpConfigurationRepresentation);
        // Applies the same version-dependent password rules as saveSnmpConfiguration, so input
        // that passes here also passes the save checks; see the worked example there.
        if (snmpConfigurationRepresentation.getVersion().equals("V3_AUTH_PRIV")) {
            if (snmpConfigurationRepresentation.getAuthenticationPassword().length() < 8 || ((snmpConfigurationRepresentation.getPrivacyPassword().length() < 8) && !snmpConfigurationRepresentation.getPrivacyPassword().isEmpty())) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Password should be atleast 8 characters").type(MediaType.TEXT_PLAIN).build();
            } else {
                // The test send takes only the version, target host and port, user name, protocols
                // and passwords; the notification flags and engine ID in the request play no part.
                // Unlike the mail test, exceptions from sendTestSnmp are not caught here and
                // propagate to the JAX-RS runtime.
                snmpFacade.sendTestSnmp(snmpConfigurationRepresentation.getVersion(), snmpConfigurationRepresentation.getManagementHost(), snmpConfigurationRepresentation.getManagementPort(), snmpConfigurationRepresentation.getUsername(), snmpConfigurationRepresentation.getAuthenticationProtocol(), snmpConfigurationRepresentation.getAuthenticationPassword(), snmpConfigurationRepresentation.getPrivacyProtocol(), snmpConfigurationRepresentation.getPrivacyPassword());
            }
        } else if (snmpConfigurationRepresentation.getVersion().equals("V3_AUTH_NOPRIV")) {
            if (snmpConfigurationRepresentation.getAuthenticationPassword().length() < 8) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Password should be atleast 8 characters").type(MediaType.TEXT_PLAIN).build();
            } else {
                snmpFacade.sendTestSnmp(snmpConfigurationRepresentation.getVersion(), snmpConfigurationRepresentation.getManagementHost(), snmpConfigurationRepresentation.getManagementPort(), snmpConfigurationRepresentation.getUsername(), snmpConfigurationRepresentation.getAuthenticationProtocol(), snmpConfigurationRepresentation.getAuthenticationPassword(), snmpConfigurationRepresentation.getPrivacyProtocol(), snmpConfigurationRepresentation.getPrivacyPassword());
            }
        } else
            snmpFacade.sendTestSnmp(snmpConfigurationRepresentation.getVersion(), snmpConfigurationRepresentation.getManagementHost(), snmpConfigurationRepresentation.getManagementPort(), snmpConfigurationRepresentation.getUsername(), snmpConfigurationRepresentation.getAuthenticationProtocol(), snmpConfigurationRepresentation.getAuthenticationPassword(), snmpConfigurationRepresentation.getPrivacyProtocol(), snmpConfigurationRepresentation.getPrivacyPassword());

        // A 200 means only that sendTestSnmp returned without throwing; this method uses no return
        // value from it.
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Gets a syslog configuration.
     *
     * @return the syslog configuration.
     * @uri /system/configurations/syslog
     */
    @GET
    @RolesAllowed({"admin"})
    @Path("/syslog")
    @ApiOperation(value = "Returns syslog configuration", notes = "Only admin is allowed do this operation", response = SyslogConfigurationRepresentation.class, hidden = true)
    public SyslogConfigurationRepresentation getSyslogConfiguration() {

        // Reads the stored enable flag, host and level; this configuration holds no password to
        // blank out.
        SyslogConfiguration syslogConfiguration = this.syslogDao.getSyslogConfiguration();

        SyslogConfigurationRepresentation syslogConfigurationRepresentation = new SyslogConfigurationRepresentation(syslogConfiguration.isEnable(), syslogConfiguration.getHost(), syslogConfiguration.getLevel());

        return syslogConfigurationRepresentation;
    }

    /**
     * Saves syslog settings.
     *
     * @param syslogConfigurationRepresentation the syslog configuration representation.
     * @return an appropriate status code.
     * @uri PUT /system/configurations/syslog
     */
    @PUT
    @RolesAllowed({"admin"})
    @Path("/syslog")
    @ApiOperation(value = "Save syslog configuration", notes = "Only admin is allowed do this operation", response = Response.class, hidden = true)
    public Response saveSyslogConfiguration(@ApiParam(value = "Syslog configuration data") SyslogConfigurationRepresentation syslogConfigurationRepresentation) {

        // Host and level are copied as sent; nothing is validated in this resource.
        SyslogConfiguration syslogConfiguration = new SyslogConfiguration(syslogConfigurationRepresentation.isEnable(), syslogConfigurationRepresentation.getHost(), syslogConfigurationRepresentation.getLevel());

        // The write comes before start(), so start() runs only after the DAO holds the new
        // settings; an exception from either call propagates and no 200 is returned.
        this.syslogDao.setSyslogConfiguration(syslogConfiguration);
        this.syslogService.start();

        return Response.status(Response.Status.OK).build();
    }

    /**
     * Returns other and advanced configuration.
     *
     * @return other and advanced configuration.
     * @uri /system/configurations/other_advanced
     */
    @AddLinks
    @GET
    @Path("/other_advanced")
    @RolesAllowed({"admin"})
    @ApiOperation(value = "Get other and advanced configuration", response = OtherAndAdvancedConfiguration.class, hidden = true)
    public OtherAndAdvancedConfiguration getOtherAndAdvancedConfig() {
        // The reservation and workflow job settings and the global flags are gathered first,
        // because OtherConfiguration.transform takes all of them in one call.
        ReservationConfiguration reservationConfiguration = this.reservationsDao.getConfiguration();
        boolean immediateReservationPurgeEnabled = this.globalConfigDao.isImmediateReservationPurgeEnabled();

        WorkflowJobConfig workflowJobConfig = this.workflowJobsFacade.getWorkflowJobConfig();

        boolean updateVersionPromptEnabled = this.globalConfigDao.isUpdateVersionPromptEnabled();
        boolean sqlFormattingEnabled = this.globalConfigDao.isSqlFormattingEnabled();
        Set<String> enabledSchemes = this.globalConfigDao.getEnabledSchemes();
        Set<ScriptLanguage> defaultLanguageList = this.globalConfigDao.getDefaultLanguageList();
        // transform folds the reservation settings, the purge flag, the update prompt flag, the
        // workflow job config, the SQL formatting flag, the enabled schemes and the language list
        // into the "other" half.
        OtherConfiguration otherConfiguration = new OtherConfiguration().transform(reservationConfiguration, immediateReservationPurgeEnabled, updateVersionPromptEnabled, workflowJobConfig, sqlFormattingEnabled, enabledSchemes, defaultLanguageList);
        // The advanced half combines three global limits with every pack entity from packFacade;
        // packDao is passed in for the converter to use.
        AdvancedConfiguration advancedConfiguration = new AdvancedConfiguration().convert(this.globalConfigDao.getCacheJobExecutionMaxRecords(), this.globalConfigDao.getAcquisitionNotificationThreshold(), this.globalConfigDao.getAcquisitionNotificationIntervalFactor(), this.packFacade.getAllEntities(), packDao);

        // Both halves go into one object, so a single GET returns everything and a PUT to the same
        // path can send the same structure back.
        return new OtherAndAdvancedConfiguration(otherConfiguration, advancedConfiguration);
    }

    /**
     * Whether update version prompt is enabled.
     *
     * @return a response carrying whether update version prompt is enabled.
     * @uri /system/configurations/get_update_version_prompt_enabled
     */
    @AddLinks
    @GET
    @Path("/get_update_version_prompt_enabled")
    @ApiOperation(value = "Get update version prompt enabled", hidden = true)
    public Response getUpdateVersionPromptEnabled() {
        // No @RolesAllowed is declared here, unlike the admin endpoints, so this read is not
        // limited to the admin role; the Boolean is sent as the entity of a 200.
        boolean updateVersionPromptEnabled = this.globalConfigDao.isUpdateVersionPromptEnabled();
        return Response.status(Response.Status.OK).entity(updateVersionPromptEnabled).build();
    }

    /**
     * Saves whether update version prompt is enabled.
     *
     * @param updateVersionPromptEnabled update version enabled or not
     * @return an appropriate status code.
     * @uri /system/configurations/update_version_prompt_enabled
     */
    @AddLinks
    @PUT
    @Path("/update_version_prompt_enabled")
    @ApiOperation(value = "Update version prompt enabled", hidden = true)
    public Response saveUpdateVersionPromptEnabled(@ApiParam(value = "Other and advanced configuration data") @QueryParam("updateVersionPromptEnabled") boolean updateVersionPromptEnabled) {
        // The flag is a primitive query parameter, so a request without updateVersionPromptEnabled
        // arrives as false and passes false to enableUpdateVersionPrompt. Like the GET above, this
        // write declares no @RolesAllowed.
        this.globalConfigDao.enableUpdateVersionPrompt(updateVersionPromptEnabled);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Saves other and advanced configuration.
     *
     * @param otherAndAdvancedConfiguration other and advanced configuration.
     * @return an appropriate status code.
     * @uri PUT /system/configurations/other_advanced
     */
    @PUT
    @RolesAllowed({"admin"})
    @Path("/other_advanced")
    @ApiOperation(value = "Save Other and advanced configuration", notes = "Only admin is allowed do this operation", response = Response.class, hidden = true)
    public Response saveOtherAndAdvancedConfiguration(@ApiParam(value = "Other and advanced configuration data") OtherAndAdvancedConfiguration otherAndAdvancedConfiguration) {
        // Each half is optional: a null body or a null half is skipped, and 200 is still returned
        // when nothing was written. The halves are written one after another, and this method does
        // not undo earlier writes if a later call throws.
        if (otherAndAdvancedConfiguration != null && otherAndAdvancedConfiguration.getOtherConfiguration() != null) {

            OtherConfiguration otherConfiguration = otherAndAdvancedConfiguration.getOtherConfiguration();
            // Reservation settings are saved only when present; a missing reservation part leaves
            // the stored values unchanged.
            if (otherConfiguration.getReservation() != null) {
                // Fully qualified because the REST model ReservationConfiguration shares its
                // simple name with the engine class imported above; WorkflowJobConfig and Pack
                // below are written the same way.
                com.soltevo.wfa.rs.system.model.configuration.ReservationConfiguration reservationConfigurationUi = otherConfiguration.getReservation();

                // Rebuilt with the reservation expiration in hours and the failed-reservation
                // expiration in days, as the getters name them.
                ReservationConfiguration reservationConfiguration = new ReservationConfiguration(reservationConfigurationUi.isEnable(), reservationConfigurationUi.getReservationExpirationInHours(), reservationConfigurationUi.getFailedReservationExpirationInDays());

                this.reservationsDao.saveConfiguration(reservationConfiguration);
            }

            // Workflow job settings follow the same rule and are skipped when absent.
            if (otherConfiguration.getWorkflowJobConfig() != null) {
                com.soltevo.wfa.rs.system.model.configuration.WorkflowJobConfig workflowJobConfigUi = otherConfiguration.getWorkflowJobConfig();
                WorkflowJobConfig workflowJobConfig = new WorkflowJobConfig(workflowJobConfigUi.isAllowOperatorsToApproveWorkflows(), workflowJobConfigUi.getObsoleteInterval(), workflowJobConfigUi.getFinderMaxResults(), workflowJobConfigUi.getWorkflowJobExecutionMaxRecords());
                this.workflowJobsFacade.setWorkflowJobConfig(workflowJobConfig);
            }

            // Unlike the two nested parts, these five settings are written whenever the other half
            // is present, so a client must send their current values to keep them.
            this.globalConfigDao.setImmediateReservationPurge(otherConfiguration.isImmediateReservationPurge());
            this.globalConfigDao.enableUpdateVersionPrompt(otherConfiguration.isUpdateVersionPromptEnabled());
            this.globalConfigDao.enableSqlFormatting(otherConfiguration.isSqlFormattingEnabled());
            this.globalConfigDao.setEnabledSchemes(otherConfiguration.getEnabledSchemes());
            // The command language priority order from the request is stored through
            // setDefaultLanguageList, the list that getDefaultLanguageList returns to the GET
            // endpoint.
            this.globalConfigDao.setDefaultLanguageList(otherConfiguration.getCommandLanguagePriorityOrder());
        }
        if (otherAndAdvancedConfiguration != null && otherAndAdvancedConfiguration.getAdvancedConfiguration() != null) {
            AdvancedConfiguration advancedConfiguration = otherAndAdvancedConfiguration.getAdvancedConfiguration();
            // The three advanced limits are written whenever the advanced half exists, with no
            // range check here.
            this.globalConfigDao.setCacheJobExecutionMaxRecords(advancedConfiguration.getCacheJobExecutionMaxRecords());
            this.globalConfigDao.setAcquisitionNotificationThreshold(advancedConfiguration.getAcquisitionNotificationThreshold());
            this.globalConfigDao.setAcquisitionNotificationIntervalFactor(advancedConfiguration.getAcquisitionNotificationIntervalFactor());
            // Pack visibility is saved only for a non-empty list; a null or empty list leaves the
            // stored pack settings untouched.
            if (advancedConfiguration.getInstalledPacks() != null && advancedConfiguration.getInstalledPacks().size() > 0) {
                // Each REST pack is converted into a domain Pack using packDao, and the whole list
                // goes to the facade in a single call.
                List<Pack> packs = advancedConfiguration.getInstalledPacks().stream().map(pack ->
                        new com.soltevo.wfa.rs.pack.model.Pack().convert(pack, packDao)).collect(Collectors.toList());
                this.packFacade.saveShowWorkflowsInPortalForPacks(packs);
            }
        }
        // Returned whenever no call above has thrown.
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Get the initial setup, if initial setup is not performed.
     *
     * @return initialSetUp of WFA.
     * @uri /system/configurations/initialSetup
     */
    @AddLinks
    @GET
    @Path("/initialSetup")
    @RolesAllowed({"admin"})
    @ApiOperation(value = "Get initial Data", response = Response.class, hidden = true)
    public KeyAndValuePair getInitialSetup() {
        // The Boolean from isInitialSetup is turned into the text "true" or "false" under key
        // "initialSetup"; a null result would throw a NullPointerException here.
        return new KeyAndValuePair("initialSetup", setupDao.isInitialSetup().toString());

    }

    /**
     * Sets the initial setup if initial setup is to be performed.
     *
     * @param initialSetup whether initial setup is to be performed.
     * @return an appropriate status code.
     * @uri /system/configurations/initialSetup
     */
    @AddLinks
    @PUT
    @Path("/initialSetup")
    @RolesAllowed({"admin"})
    @ApiOperation(value = "Save initial setup", notes = "Only admin is allowed do this operation", response = Response.class, hidden = true)
    public Response setInitialSetup(@ApiParam(value = "Other and advanced configuration data") @QueryParam("initialSetup") boolean initialSetup) {
        // A primitive query parameter, so a request without initialSetup reaches the DAO as false.
        setupDao.setIsInitialSetup(initialSetup);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Returns whether sql formatting is enabled.
     *
     * @return whether sql formatting is enabled.
     * @uri /system/configurations/sql_formatting_enabled
     */
    @AddLinks
    @GET
    @Path("/sql_formatting_enabled")
    @RolesAllowed({"admin"})
    @ApiOperation(value = "Get sql formatting enabled.", response = KeyAndValuePair.class, hidden = true)
    public KeyAndValuePair getSqlFormattingEnabled() {
        // The flag is turned into the literal text "true" or "false", because KeyAndValuePair is
        // built from strings here.
        return new KeyAndValuePair("sqlFormatting", this.globalConfigDao.isSqlFormattingEnabled() ? "true" : "false");
    }

    /**
     * Returns the password policy string.
     *
     * @return the password policy string.
     * @uri /system/configurations/password_policy
     */
    @GET
    @Path("/password_policy")
    @ApiOperation(value = "Get the password policy string", hidden = true)
    @IgnoreApiStats
    public KeyAndValuePair getPasswordPolicyString() {
        // No @RolesAllowed is declared, unlike most endpoints in this class; the policy text from
        // the users facade is returned as-is under key "policyString".
        String policyString = usersFacade.getPasswordPoliciesString();
        return new KeyAndValuePair("policyString", policyString);
    }
}
