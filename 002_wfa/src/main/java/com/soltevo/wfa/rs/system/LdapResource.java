package com.soltevo.wfa.rs.system;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.ssl.CertificateResponse;
import com.soltevo.wfa.common.ssl.LdapTrustStore;
import com.soltevo.wfa.common.ssl.RemoteCertificateValidationService;
import com.soltevo.wfa.common.ssl.SslCertificateUtils;
import com.soltevo.wfa.common.ssl.TrustStore;
import com.soltevo.wfa.ldap.LdapException;
import com.soltevo.wfa.ldap.LdapUser;
import com.soltevo.wfa.ldap.LdapUsersDao;
import com.soltevo.wfa.ldap.LdapWrapper;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.system.model.SystemAbout;
import com.soltevo.wfa.rs.system.model.ldap.LdapConfiguration;
import com.soltevo.wfa.rs.system.model.ldap.LdapConfigurationPresentation;
import com.soltevo.wfa.rs.system.model.ldap.LdapServer;
import com.soltevo.wfa.rs.user.model.User;
import com.soltevo.wfa.users.UsersDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

@Api(value = "LdapResource", tags = "System:User Management", description="Operations about WFA LDAP configurations")
@Path("/system/ldap")
@Consumes({ "application/xml", "application/json" })
@Produces({ "application/xml", "application/json" })
public class LdapResource {

    @EJB
    private LdapUsersDao ldapUsersDao;

    @EJB
    private UsersDao usersDao;

    private static final Pattern LDAP_SECURED_URL_PREFIX = Pattern.compile("^ldaps://.*");

    // Standard LDAPS port, passed to SslCertificateUtils.getPort as the default argument for URLs
    // that need one.
    private static final int LDAP_SSL_PORT = 636;	

    public LdapResource() {
        // Called from the constructor so dependency setup happens before any endpoint method can
        // run.
        SessionUtil.injectDependencies(this);
    }

    /**
     * @api {get} /system/ldap Returns LDAP configuration
     * @apiName getLdapConfiguration
     * @apiGroup LdapResource
     * @apiPermission Admin
     *
     * @apiDescription Only admin is allowed to do this operation
     */

    @LinkResource(rel="ldap", value = SystemAbout.class)
    @GET
    @ApiOperation(value = "Returns LDAP configuration", notes = "Only admin is allowed to do this operation")
    @AddLinks
    public LdapConfiguration getLdapConfiguration() {
        // Wraps the DTO held by the DAO in the REST model. The "test" link declared on
        // testPassword is added only when this model's enabled flag is true.
        return new LdapConfiguration(ldapUsersDao.getLdapConfigurationDto());
    }

    /**
     * @api {post} /system/ldap/test Tests LDAP user credential
     * @apiName testPassword
     * @apiGroup LdapResource
     * @apiPermission Admin
     *
     * @apiDescription Only admin is allowed to do this operation
     *
     * @apiParam {User} - User name is mandatory.
     *
     * @apiError (400 Bad request) InvalidRequestException Invalid username/password combination.
     */

    @LinkResource(rel="test", value = LdapConfiguration.class, constraint = "${enabled == true}")
    @POST
    @ApiOperation(value = "Tests LDAP user credential", notes = "Only admin is allowed to do this operation")
    @Path("/test")
    public Response testPassword(
            @ApiParam("LDAP user.<br>Name is mandatory.")
            @Valid @NotNull(message = "User must be provided") User user) {

        // A user the local store does not know (null) is still tested against LDAP. Only a locally
        // known non-LDAP user is rejected.
        com.soltevo.wfa.users.User userByName = usersDao.getUserByName(user.getName());
        if(userByName!=null && !userByName.isLdap()) {
            throw new InvalidRequestException("test user is supported only for LDAP users.");
        }

        // This constructor takes the DAO, so the test uses the saved configuration.
        // testAuthentication instead builds its wrapper from the configuration the client submits.
        LdapWrapper ldapWrapper = new LdapWrapper(ldapUsersDao);
        try {
            // The returned user is discarded. Success means no LdapException was thrown, and any
            // such exception becomes the documented 400 error.
            ldapWrapper.findUserInLdap(user.getName(), user.getPassword());
        } catch (LdapException e) {
            throw new InvalidRequestException("Invalid username/password combination.",e);
        }
        return Response.status(Status.OK).build();
    }

    // It has no @Path of its own, so it answers POST on /system/ldap itself. It is hidden from the
    // API docs and marked @IgnoreApiStats.
    @POST
    @ApiOperation(value = "Tests LDAP user authentication",
                  notes = "Only admin is allowed to do this operation", hidden = true)
    @IgnoreApiStats
    public Response testAuthentication(
            @ApiParam("LDAP Configuration.<br> is mandatory.")LdapConfigurationPresentation ldapConfigurationPresentation) throws WfaException {

        // The checks run in order, so the first missing part decides the error message.
        if (ldapConfigurationPresentation == null) {
            throw new InvalidRequestException("Ldap configuration is required");
        }
        if(ldapConfigurationPresentation.getLdapConfiguration() == null) {
            throw new InvalidRequestException("Ldap configuration is required");
        }
        if(StringUtils.isBlank(ldapConfigurationPresentation.getUserName())) {
            throw new InvalidRequestException("User Name is Required");
        }
        if(StringUtils.isBlank(ldapConfigurationPresentation.getPassword())) {
            throw new InvalidRequestException("Password is Required");
        }

        try {
            LdapConfiguration ldapConfiguration = ldapConfigurationPresentation.getLdapConfiguration();
            // With a null server list, certificate checks and password filling are skipped. The
            // wrapper is then built from whatever ldapServersToDto makes of the URL list.
            if(ldapConfiguration.getLdapServers()!= null) {
                for(LdapServer ldapServer : ldapConfiguration.getLdapServers()) {
                    // Only ldaps URLs get a certificate check. Any failure while parsing the URL
                    // or validating becomes one WfaException, which the outer catch turns into a
                    // 400 response.
                    if(LDAP_SECURED_URL_PREFIX.matcher(ldapServer.getUrl()).matches()) {
                        try {
                            String host = SslCertificateUtils.getHostName(ldapServer.getUrl());
                            TrustStore ldapTrustStore = new LdapTrustStore(host, SslCertificateUtils.getPort(ldapServer.getUrl(), LDAP_SSL_PORT));
                            RemoteCertificateValidationService rmservice = new RemoteCertificateValidationService(ldapTrustStore);
                            rmservice.validateCertificate();
                        } catch (Exception ex) {
                            throw new WfaException("Ldap Server with expired certificate is not testable.");
                        }
                    }
                    // Fills a blank bind password from a stored server with the same URL and base
                    // DN. This lets a client test a saved server without sending its password
                    // again. The stored list is read once per submitted server.
                    for (com.soltevo.wfa.ldap.config.LdapServer ldapServerDB : ldapUsersDao.getLdapServers()) {
                        if(StringUtils.isBlank(ldapServer.getBindPassword()) && (ldapServer.getUrl().equals(ldapServerDB.getUrl())) && (ldapServer.getBaseDistinguishedName().equals(ldapServerDB.getBaseDN()))) {
                            ldapServer.setBindPassword(ldapServerDB.getBindPassword());
                        }
                    }
                }
            }
            // Built from the submitted attribute names, timeout and servers rather than the stored
            // configuration, so settings that are not yet saved can be tried.
            LdapWrapper ldapWrapper = new LdapWrapper(ldapConfiguration.getUsernameAttribute(),
                                                      ldapConfiguration.getGroupMembershipAttribute(),
                                                      ldapConfiguration.getDistinguishedNameAttribute(),
                                                      ldapConfiguration.getMailAttribute(),
                                                      ldapConfiguration.getSearchTimeOutSeconds(),
                                                      ldapConfiguration.ldapServersToDto(ldapConfiguration.getLdapServers(),ldapConfiguration.getLdapServerUrlList()));
            LdapUser ldapUser = ldapWrapper.findUserInLdap(ldapConfigurationPresentation.getUserName(), ldapConfigurationPresentation.getPassword(),ldapConfigurationPresentation.getPassword()!=null);
            // Copies name, email, fully qualified groups and base DN into the REST model that is
            // sent as the 200 body.
            com.soltevo.wfa.rs.system.model.ldap.LdapUser ldapUser1 = new com.soltevo.wfa.rs.system.model.ldap.LdapUser(ldapUser.getName(), ldapUser.getEmail(), ldapUser.getFullyQualifiedGroupNames(), ldapUser.getBaseDN());

            return Response.status(Status.OK).entity(ldapUser1).build();
        } catch (WfaException e) {
            // Any WfaException raised inside the try, including the certificate failure above,
            // gets this fixed 400 message. An LdapException instead propagates as a WfaException
            // that carries the LDAP message.
            return Response.status(Status.BAD_REQUEST).entity("Ldap Server certificate Expired.").build();
        } catch (LdapException e) {
            throw new WfaException(e.getMessage());
        }
    }

    /**
     * @api {put} /system/ldap Sets LDAP configuration
     * @apiName setLdapConfiguration
     * @apiGroup LdapResource
     *
     * @apiDescription Response contains the updated LdapConfiguration entity
     
     * @apiParam {LdapConfiguration} - see LdapConfiguration model
     */

    @ApiOperation(value = "Sets LDAP configuration", response = LdapConfiguration.class, notes = "Response contains the updated LdapConfiguration entity")
    @PUT
    public Response setLdapConfiguration(
            @ApiParam("New Ldap configuration")
            @Valid @NotNull(message = "Ldap configuration must be provided")
            LdapConfiguration ldapConfiguration) {

        // The body replaces the stored configuration as a whole through toDto. The same submitted
        // object is echoed back.
        ldapUsersDao.setLdapConfigurationDto(ldapConfiguration.toDto());
        return Response.status(Status.OK).entity(ldapConfiguration).build();
    }
    
    @ApiOperation(value = "Adds new LDAP Server", response = LdapServer.class, notes = "Response contains the updated LdapServer entity with its certificate.")
    @POST
    @Path("/servers")
    public Response addLdapServer(@ApiParam("New Ldap Server")
        @Valid @NotNull(message = "Ldap Server must be provided")
        LdapServer ldapServer)throws WfaException {
        CertificateResponse certificateResponse = null;
        String hostUrl = ldapServer.getUrl();
        if (ldapServer == null) {
            throw new InvalidRequestException("Ldap server details are required");
        }
        if(StringUtils.isBlank(hostUrl)) {
            throw new InvalidRequestException("Ldap server hostname is required.");
        }
        try {
            // For ldaps, the remote certificate is validated with the client's trustCertificate
            // flag passed along. The returned certificate and its trusted state overwrite the
            // submitted values.
            if(LDAP_SECURED_URL_PREFIX.matcher(ldapServer.getUrl()).matches()) {
                String host = SslCertificateUtils.getHostName(hostUrl);
                LdapTrustStore ldapTrustStore = new LdapTrustStore(host, SslCertificateUtils.getPort(hostUrl, LDAP_SSL_PORT));
                RemoteCertificateValidationService remoteCertificateValidationService = new RemoteCertificateValidationService(ldapTrustStore, ldapServer.isTrustCertificate(), true);
                certificateResponse = remoteCertificateValidationService.validateCertificate();
                ldapServer.setCertificate(certificateResponse);
                ldapServer.setTrustCertificate(certificateResponse.isTrustedCertificate());
            }
            // Plain ldap servers are always saved, and ldaps servers only if the certificate came
            // back trusted. Either way the response is 201 with the certificate details, so an
            // untrusted ldaps server returns 201 without being stored.
            if(ldapServer.isTrustCertificate() || !LDAP_SECURED_URL_PREFIX.matcher(ldapServer.getUrl()).matches()) {
                ldapUsersDao.saveLdapServer(new com.soltevo.wfa.ldap.config.LdapServer(hostUrl, ldapServer.getBindUsername(), ldapServer.getBindPassword(), ldapServer.getBaseDistinguishedName()));
            }
            return Response.status(Status.CREATED).entity(ldapServer).build();
        } catch (Exception e) {
            // Any exception from URL parsing, certificate work or saving is rethrown as a
            // WfaException that keeps only its message.
            throw new WfaException(e.getMessage());
        }
    }
    
    @ApiOperation(value = "Edits LDAP Server", response = LdapServer.class, notes = "Response contains the updated LdapServer entity with its certificate.")
    @PUT
    @Path("/servers/{identifierNameOrIp}")
    public Response editLdapServer(@ApiParam("Name or IP address identifier of the specific Ldap Server") @PathParam("identifierNameOrIp") String identifierNameOrIp,
                                   @ApiParam("Updated Ldap Server")
            @Valid @NotNull(message = "Ldap Server must be provided")
            LdapServer ldapServer)throws WfaException{
        
        CertificateResponse certificateResponse = null;
        String hostUrl = ldapServer.getUrl();
        // Starts as the client's trust request and, for an ldaps URL, is overwritten by the
        // certificate result. It then decides both whether the old certificate is removed and
        // whether the server is saved.
        boolean trustForciblyFlag=ldapServer.isTrustCertificate();
        if (ldapServer == null) {
            throw new InvalidRequestException("Ldap server details are required");
        }
        if(StringUtils.isBlank(hostUrl)||StringUtils.isBlank(identifierNameOrIp)) {
            throw new InvalidRequestException("Ldap server hostname is required.");
        }
        // Fails with InvalidRequestException if the DAO cannot load the server named in the path.
        validateServer(identifierNameOrIp);
        try {
                if(LDAP_SECURED_URL_PREFIX.matcher(ldapServer.getUrl()).matches()) {
                    String host = SslCertificateUtils.getHostName(hostUrl);
                    LdapTrustStore ldapTrustStore = new LdapTrustStore(host, SslCertificateUtils.getPort(hostUrl, LDAP_SSL_PORT));
                    RemoteCertificateValidationService remoteValidationServiceForNewHost = new RemoteCertificateValidationService(ldapTrustStore,trustForciblyFlag, true);
                    certificateResponse = remoteValidationServiceForNewHost.validateCertificate();  
                    ldapServer.setCertificate(certificateResponse);
                    ldapServer.setTrustCertificate(certificateResponse.isTrustedCertificate());
                    trustForciblyFlag = certificateResponse.isTrustedCertificate();
                }
                // this check is for url change so that old certificate and 
                //old entry of the same from trust store is removed.
                if(LDAP_SECURED_URL_PREFIX.matcher(identifierNameOrIp).matches()) {
                    if(!ldapServer.getUrl().equals(identifierNameOrIp)) {
                        if(!LDAP_SECURED_URL_PREFIX.matcher(ldapServer.getUrl()).matches()) {
                            trustForciblyFlag=true;
                        }
                        if(trustForciblyFlag) {
                            // Built for the old host and port, with the new server's trust state
                            // passed along.
                            RemoteCertificateValidationService remoteValidationServiceForOldHost = new RemoteCertificateValidationService(new LdapTrustStore(SslCertificateUtils.getHostName(identifierNameOrIp), SslCertificateUtils.getPort(identifierNameOrIp, LDAP_SSL_PORT)),ldapServer.isTrustCertificate(),true);
                            remoteValidationServiceForOldHost.removeCertificateFromTrustStore();
                        }
                    }
                }
                // For a changed URL, the new entry is saved before the old one is removed, so a
                // failure between the two leaves both entries rather than none. If the new ldaps
                // certificate is untrusted, the DAO is not touched.
                if(trustForciblyFlag||!LDAP_SECURED_URL_PREFIX.matcher(ldapServer.getUrl()).matches()) {
                    ldapUsersDao.saveLdapServer(new com.soltevo.wfa.ldap.config.LdapServer(ldapServer.getUrl(),
                                                                                          ldapServer.getBindUsername(),
                                                                                          ldapServer.getBindPassword(),
                                                                                          ldapServer.getBaseDistinguishedName()));
                    // toDto builds a DTO that carries only the old URL, and that DTO is what
                    // removeLdapServer receives.
                    if(!ldapServer.getUrl().equals(identifierNameOrIp))
                        ldapUsersDao.removeLdapServer(toDto(identifierNameOrIp));
                }
                
                return Response.status(Status.CREATED).entity(ldapServer).build();
        }catch (Exception e) {
            throw new WfaException(e.getMessage());
        }
    }
    
    
    /**
     * @api {delete} /system/ldap/servers/{identifierNameOrIp} Delete Ldap Server
     * @apiName deleteLdapServer
     * @apiGroup LdapResource
     *
     * @apiDescription removes LDAP Server
     */
    @ApiOperation(value = "Deletes LDAP Server", response = String.class, notes = "Response contains success flag.")
    @DELETE
    @Path("/servers/{identifierNameOrIp}")
    public Response deleteLdapServer(@ApiParam("Name or IP address identifier of the specific Ldap Server") @PathParam("identifierNameOrIp") String identifierNameOrIp) throws WfaException{
        validateServer(identifierNameOrIp);
        try {
            // For ldaps identifiers, the certificate leaves the trust store before the DAO entry
            // is removed, with both service flags false.
            if(LDAP_SECURED_URL_PREFIX.matcher(identifierNameOrIp).matches()) {
                String host = SslCertificateUtils.getHostName(identifierNameOrIp);
                LdapTrustStore ldapTrustStore = new LdapTrustStore(host, SslCertificateUtils.getPort(identifierNameOrIp, LDAP_SSL_PORT));
                RemoteCertificateValidationService remoteCertificateValidationService = new RemoteCertificateValidationService(ldapTrustStore, false, false);
                remoteCertificateValidationService.removeCertificateFromTrustStore();
            }
            ldapUsersDao.removeLdapServer(toDto(identifierNameOrIp));
            // The body is the literal string "true".
            return Response.status(Status.OK).entity("true").build();
        }catch (Exception e) {
            throw new WfaException(e.getMessage());
        }
    }


    // Only the URL is set and the other fields are explicitly null, so the DTO identifies the
    // server by URL alone.
    private com.soltevo.wfa.ldap.LdapServer toDto(String url) {
            com.soltevo.wfa.ldap.LdapServer ldapServer = new com.soltevo.wfa.ldap.LdapServer();
            ldapServer.setBindUsername(null);
            ldapServer.setUrl(url);
            ldapServer.setBindPassword(null);
            ldapServer.setBaseDN(null);
            return ldapServer;
    }
    // The loaded server is discarded. A lookup that returns without throwing counts as valid, and
    // any exception, whatever its cause, becomes the same invalid-hostname error.
    private void validateServer(String hostName) {
        try {
            ldapUsersDao.getLdapServer(hostName);
        }catch (Exception e) {
            throw new InvalidRequestException("Invalid Ldap server hostname.");
        }
    }
}
