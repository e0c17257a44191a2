/*
 * Serves the /credentials REST endpoints, open only to the architect role, for listing, reading,
 * creating, updating, deleting and testing credentials for remote systems. An incoming Credential
 * is checked and turned into a CommandCredential by the instance convert, which also resolves its
 * remote system type. On save it is checked against the remote system through executionFacade and
 * then stored through credentialDao; results go back out through the static convert. When a
 * credential has an HTTPS port, getSslPort finds it, and RemoteCertificateValidationService
 * checks, stores or removes that host's certificate in a ClusterTrustStore keyed by host and port.
 * Lookups by path identifier try the IP first and then the name.
 */
package com.soltevo.wfa.rs.credential;

import com.soltevo.wfa.command.execution.CredentialDao;
import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.CommandCredentialMatchType;
import com.soltevo.wfa.command.model.ConnectionProtocolDetail;
import com.soltevo.wfa.command.model.ConnectionType;
import com.soltevo.wfa.command.model.ProtocolDetail;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.ssl.CertificateResponse;
import com.soltevo.wfa.common.ssl.ClusterTrustStore;
import com.soltevo.wfa.common.ssl.RemoteCertificateValidationService;
import com.soltevo.wfa.common.ssl.TrustStore;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.credential.model.Credential;
import com.soltevo.wfa.rs.system.model.asup.AsupProtocol;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.ExecutionFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

@Api(value = "CredentialsResource", tags = "Execution:Credentials", description = "Operations about credentials associated with " +
        "ONTAP, DFM, VIRTUAL_CENTER, OTHER and CUSTOM")
@Path("/credentials")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@RolesAllowed("architect")
public class CredentialsResource
{
    // Source and sink for stored credentials: lookups by IP, name, type or either identifier, plus
    // add and remove by id.
    @EJB
    private CredentialDao credentialDao;

    // Resolves a RemoteSystemType by name or by connection type, both for the list filter and when
    // converting incoming credentials.
    @EJB
    private RemoteSystemTypeDao remoteSystemTypeDao;

    // Checks credentials against the remote system: validateAndUpdateCredential before a save,
    // validateCredential in both test endpoints.
    @EJB
    private ExecutionFacade executionFacade;

    public CredentialsResource()
    {
        // Passes this instance to SessionUtil.injectDependencies during construction, before any
        // request method reads the DAO and facade fields.
        SessionUtil.injectDependencies(this);
    }

    // Loads all credentials, or only those of the given connection type, then keeps only those of
    // the named remote system type if one is given. A name that matches no remote system type
    // fails the whole request with InvalidUUIDException instead of returning an empty list.
    @AddLinks
    @LinkResource(rel = "list", value = Credential.class)
    @GET
    @ApiOperation(value = "Retrieves the list of configured credentials in the system",
            response = Credential.class)
    public List<Credential> getCredentials(
            @ApiParam("ConnectionType. Valid values are ONTAP, DFM, VIRTUAL_CENTER, OTHER and CUSTOM") @QueryParam("type") ConnectionType type,
            @ApiParam("Name of the remote system type") @QueryParam("remoteSystemType") String remoteSystemTypeName)
    {
        List<CommandCredential> credentialsFromDao;

        // A null type means the query parameter was absent, so there is no type filter.
        if (type == null)
        {
            credentialsFromDao = new ArrayList<>(credentialDao.getAllCommandCredentials());
        } 
        else
        {
            credentialsFromDao = new ArrayList<>(credentialDao.getCommandCredentialsByType(type));
        }

        // Null, empty or whitespace-only names skip the remote system type filter.
        if (StringUtils.isNotBlank(remoteSystemTypeName))
        {
            RemoteSystemType remoteSystemType = remoteSystemTypeDao.getByName(remoteSystemTypeName);

            if (remoteSystemType == null)
            {
                throw new InvalidUUIDException("No remote system type by given name was found.");
            }

            // Credentials with no remote system type are dropped rather than compared, so they
            // never appear in a filtered list.
            credentialsFromDao = credentialsFromDao.stream().map(obj -> (CommandCredential)obj)
                .filter((commandCredential) -> ( commandCredential.getRemoteSystemType() != null && commandCredential.getRemoteSystemType().equals(remoteSystemType) ))
                .collect(Collectors.toList());
        }

        return convertAll(credentialsFromDao);
    }

    // Uses the DAO's single findCommandCredential lookup on the path value; no match gives
    // InvalidUUIDException.
    @AddLinks
    @LinkResource
    @GET
    @Path("/{identifierNameOrIp}")
    @ApiOperation(value = "Retrieves a specific credential specified by name or IP address",
            response = Credential.class)
    public Credential getCredential(
            @ApiParam("Name or IP address identifier of the specific credential")
                @PathParam("identifierNameOrIp")
                    String identifierNameOrIp)
    {
        CommandCredential credentialAsCommandCredential = credentialDao.findCommandCredential(identifierNameOrIp);

        if (credentialAsCommandCredential == null)
        {
            throw new InvalidUUIDException("No credential by given name or IP address was found.");
        }

        return convert(credentialAsCommandCredential);
    }

    // A non-null path identifier is what tells setCredentials to update an existing credential
    // rather than create one; the reply uses status 201, as a create does.
    @PUT
    @AddLinks
    @LinkResource(rel = "edit", value = Credential.class)
    @Path("/{identifierNameOrIp}")
    @ApiOperation(value = "Modifies a specific credential",
            notes = "Returns the credential resource that was just modified",
            response = Credential.class, code = 201)
    public Response editCredentials(
            @ApiParam("Name or IP address identifier of the credential object to be modified")
                @PathParam("identifierNameOrIp")
                    String identifierNameOrIp,
            @ApiParam("Credential object to be modified. If connection-protocol-details object is specified, " +
                    "the protocol details will be overridden from the associated remote system type." +
                    "<br><br>Match type is mandatory." +
                    "<br>Either IP address or name is mandatory." +
                    "<br>Either connection type or remote system type is mandatory.")
                Credential credential)
    {
        return setCredentials(credential, identifierNameOrIp);
    }

    // Passing a null identifier makes setCredentials treat the request as a create and reject an
    // IP that is already stored.
    @POST
    @AddLinks
    @LinkResource(rel = "add", value = Credential.class)
    @ApiOperation(value = "Creates a new credential",
            notes = "Returns the credential resource that was just created",
            response = Credential.class, code = 201)
    public Response addCredentials(
            @ApiParam("Credential object to be created. " +
                    "If connection-protocol-details object is specified, " +
                    "the protocol details will be overridden from the associated remote system type." +
                    "<br><br>Match type is mandatory." +
                    "<br>Either IP address or name is mandatory." +
                    "<br>Either connection type or remote system type is mandatory.")
                Credential newCredential)
    {
        return setCredentials(newCredential, null);
    }
    
    // Returns the HTTPS port for a credential, or -1 if it has none, and callers use -1 to skip
    // all certificate work. The credential's own connection protocol details win when the list is
    // non-empty; otherwise the remote system type's defaults are searched. For example, details of
    // HTTP on 80 and HTTPS on 443 give 443, while HTTP alone gives -1.
    private int getSslPort(CommandCredential newCredentialAsCommandCredential)
    {
        int port = -1;
        List protocolDetailsList;
        if (newCredentialAsCommandCredential.getConnectionProtocolDetails() != null
            && newCredentialAsCommandCredential.getConnectionProtocolDetails().size() > 0)
        {
            protocolDetailsList = newCredentialAsCommandCredential.getConnectionProtocolDetails();
        }
        else
        {
            protocolDetailsList = newCredentialAsCommandCredential.getRemoteSystemType().getProtocolDetails();
        }
        
        // The raw list can hold either ProtocolDetail or ConnectionProtocolDetail, so each element
        // is type-checked to pick the right port accessor: the default port or the connection
        // port.
        for (Object protocolDetail : protocolDetailsList)
        {
            if (protocolDetail instanceof ProtocolDetail)
            {
                ProtocolDetail protocolObj = (ProtocolDetail) protocolDetail;
                // Protocols are compared by enum constant name, which lets a protocol of another
                // enum type match AsupProtocol.HTTPS.
                if (protocolObj.getProtocol().name().equals(AsupProtocol.HTTPS.name()))
                {
                    port = protocolObj.getDefaultPort();
                    // The first HTTPS entry wins; any later ones are ignored.
                    break;
                }
            }
            
            if (protocolDetail instanceof ConnectionProtocolDetail)
            {
                ConnectionProtocolDetail protocolObj = 
                    (ConnectionProtocolDetail) protocolDetail;
                if (protocolObj.getProtocol().name().equals(AsupProtocol.HTTPS.name()))
                {
                    port = protocolObj.getConnectionPort();
                    break;
                }
            }
        }
        
        return port;
    }

    // Shared create and update path, in this order: convert and input checks, remote validation,
    // existence checks, certificate handling, save, then reread. It returns 201 in two cases: with
    // the stored credential, or early and without saving, with the request's credential and an
    // untrusted certificate.
    private Response setCredentials(Credential newCredential, String identifierNameOrIp)
    {
        // A null identifier means create; anything else names the credential to update.
        boolean addNewCredential = identifierNameOrIp == null;

        CommandCredential newCredentialAsCommandCredential = convert(newCredential);
        newCredentialAsCommandCredential.setPassword(newCredential.getPassword());

        // Null here means convert found no remote system type for the given name or connection
        // type.
        if (newCredentialAsCommandCredential.getRemoteSystemType() == null)
        {
            throw new InvalidRequestException("Could not find a valid remote system type from the provided details.");
        }

        if (newCredentialAsCommandCredential.getMatchType() == null)
        {
            throw new InvalidRequestException("Match type must be provided.");
        }

        // Port and trust store for the new host are prepared up front, but the store is only used
        // when the port is not -1.
        int sslPort = getSslPort(newCredentialAsCommandCredential);
        String host = newCredentialAsCommandCredential.getIp();   
        CertificateResponse certificateResponse = null;
        TrustStore clusterTrustStore = new ClusterTrustStore(host, sslPort);

        // Remote validation runs before the duplicate and existence lookups, so an invalid
        // credential is rejected before the database is consulted.
        try
        {
            // Validate the credential before insertion, if the credential is not correct, exception will be thrown out
            executionFacade.validateAndUpdateCredential(newCredentialAsCommandCredential);
        }
        catch (Exception e)
        {
            // Check to see if the exception wraps a WfaException
            WfaException encapsulatedException = (WfaException) ExceptionUtils.getEncapsulatedException(e,
                new Class[]{WfaException.class});
            // If a WfaException is anywhere in the wrapped exceptions, its message is returned as
            // a request error; any other exception is rethrown unchanged.
            if (encapsulatedException != null)
            {
                throw new InvalidRequestException(encapsulatedException.getMessage());
            }

            throw e;
        }
        
        CommandCredential commandCredentialFromDb = null;
        // The duplicate check uses the converted IP, which equals the name whenever a name was
        // supplied.
        if (addNewCredential)
        {
            // In this case, get IP from the object provided since there is no identifier to extract IP from
            commandCredentialFromDb = credentialDao.getCommandCredentialByIp(newCredentialAsCommandCredential.getIp());
            // A create on an existing IP fails here, before any certificate is stored.
            if (commandCredentialFromDb != null)
            {
                throw new InvalidInputException("Specified credential already exist.");
            }
        }
        else
        {
            // Retrieve the credential based on Ip
            // Here we first try fetching the credential object based on IP and if not found based on Name.
            commandCredentialFromDb = credentialDao.getCommandCredentialByIp(identifierNameOrIp);

            // Falls back to a name lookup when no credential has this IP.
            if (commandCredentialFromDb == null)
            {
                commandCredentialFromDb = credentialDao.getCommandCredentialByName(identifierNameOrIp);

                if (commandCredentialFromDb == null)
                {
                    throw new InvalidUUIDException("No credential by given name or IP address was found.");
                }
            }

            // The updated new object id is null so unless it is set to old id its not going to work.
            newCredentialAsCommandCredential.setId(commandCredentialFromDb.getId());
        }

        // Certificate handling applies only when an HTTPS port was found; other credentials skip
        // straight to the save.
        if (sslPort != -1)
        {
            try
            {
                //Get the trust certificate flag value from client request
                boolean trustCertificate = newCredential.isTrustCertificate();

                //Add host in to DB trusted store if certificate is trusted or it will fetch the certificate from the host
                RemoteCertificateValidationService rms = 
                    new RemoteCertificateValidationService(clusterTrustStore, trustCertificate, true);

                //Return the certificate information in the encoded format if validation failed
                certificateResponse = rms.validateCertificate();
                // A non-null response carries the certificate details and whether it is trusted;
                // the trust flag in the request is overwritten with that result.
                if (certificateResponse != null)
                {
                    newCredential.setCertificate(certificateResponse);
                    newCredential.setTrustCertificate(certificateResponse.isTrustedCertificate());
                    // For an untrusted certificate nothing is saved, and the caller gets the
                    // request's credential back with the certificate attached.
                    if (!certificateResponse.isTrustedCertificate())
                    {
                        return Response.status(Response.Status.CREATED).entity(newCredential).build();
                    }
                }

                // Delete old hosts only if update credentials and not add new credentials
                if (!addNewCredential)
                {
                    if (!newCredentialAsCommandCredential.getIp().equals(commandCredentialFromDb.getIp()))
                    {
                        TrustStore oldClusterTrustStore = 
                            new ClusterTrustStore(commandCredentialFromDb.getIp(),
                                getSslPort(commandCredentialFromDb));
                        RemoteCertificateValidationService rmservice = 
                            new RemoteCertificateValidationService(oldClusterTrustStore);
                        rmservice.removeCertificateFromTrustStore();
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure in the certificate step becomes InvalidInputException with the same
                // message, and the credential is not saved.
                throw new InvalidInputException(ex.getMessage());
            }
        }

        // The same DAO call serves create and update; an update carries the id copied from the
        // stored credential.
        credentialDao.addCommandCredential(newCredentialAsCommandCredential);

        // Rereads by IP so the reply shows the stored state, then attaches this request's
        // certificate result and trust flag, neither of which comes from the stored row.
        Credential responseEntity = convert(credentialDao.getCommandCredentialByIp(newCredentialAsCommandCredential.getIp()));
        responseEntity.setCertificate(certificateResponse);
        responseEntity.setTrustCertificate(newCredential.isTrustCertificate());
        return Response.status(Response.Status.CREATED).entity(responseEntity).build();
    }


    // Resolves the credential by IP and then by name. For an HTTPS credential its trust entry is
    // removed first, then the row is deleted by id. A failure in the trust store removal stops the
    // method before the delete, so the row stays.
    @AddLinks
    @LinkResource(rel = "remove", value = Credential.class)
    @DELETE
    @Path("/{identifierNameOrIp}")
    @ApiOperation(value = "Removes the credential specified by name or IP address",
            notes = "")
    public void removeCredential(
            @ApiParam("Name or IP address identifier of the specific credential")
                @PathParam("identifierNameOrIp")
                    String identifierNameOrIp)
    {
        // Retrieve the credential based on Ip
        // Here we first try fetching the credential object based on IP and if not found based on Name.
        CommandCredential credentialAsCommandCredential = credentialDao.getCommandCredentialByIp(identifierNameOrIp);

        if (credentialAsCommandCredential == null)
        {
            credentialAsCommandCredential = credentialDao.getCommandCredentialByName(identifierNameOrIp);

            if (credentialAsCommandCredential == null)
            {
                throw new InvalidUUIDException("No credential by given name or IP address was found.");
            }
        }
        
        int sslPort = getSslPort(credentialAsCommandCredential);
        if (sslPort != -1)
        {
            TrustStore clusterTrustStore = new ClusterTrustStore(credentialAsCommandCredential.getIp(), sslPort);
            RemoteCertificateValidationService rmservice = new RemoteCertificateValidationService(clusterTrustStore);
            rmservice.removeCertificateFromTrustStore();
        }
        
        credentialDao.removeCommandCredential(credentialAsCommandCredential.getId());
    }

    // The test link is only offered for credentials that are not OTHER and are EXACT. The
    // credential is found by IP and then by name; OTHER credentials are refused, the host
    // certificate is checked, and the test then branches on match type.
    @AddLinks
    @LinkResource(value = Credential.class, rel = "test",
                         constraint = "${connectionType ne 'OTHER' &&  matchType == 'EXACT'}")
    @GET
    @Path("/{identifierIp}/test")
    @ApiOperation(value = "Tests the specified credentials",
            notes = "Returns the Credential object that was tested." +
                    "<br> If the credential is defined as EXACT then the testIp parameter does not need to be provided." +
                    " If the credential is defined as PATTERN then an IP that matches the pattern must be provided")
    public Credential test(
            @ApiParam("IP address identifier of the specific credential")
                @PathParam("identifierIp") String identifierIp,
            @ApiParam("IP address to be tested for validity of credentials")
                @QueryParam("testIp") String testIp)
    {
        // Retrieve the credential based on IP or name
        CommandCredential credentialAsCommandCredential = credentialDao.getCommandCredentialByIp(identifierIp);

        if (credentialAsCommandCredential == null)
        {
            credentialAsCommandCredential = credentialDao.getCommandCredentialByName(identifierIp);

            if (credentialAsCommandCredential == null)
            {
                throw new InvalidUUIDException("No credential by given IP address was found.");
            }
        }

        Credential credential = convert(credentialAsCommandCredential);

        // The connection type is read from the stored credential, so the check holds whatever the
        // caller sends.
        if (credential.getConnectionType() == ConnectionType.OTHER)
        {
            throw new InvalidRequestException("Credential with type '" + ConnectionType.OTHER + "' is not testable.");
        }
        
        // Any exception from the certificate check, whatever its cause, is reported as an expired
        // certificate and the credential test does not run.
        try
        {
            TrustStore clusterTrustStore = new ClusterTrustStore(credentialAsCommandCredential.getIp(),
                                                            getSslPort(credentialAsCommandCredential));
            RemoteCertificateValidationService rmservice = new RemoteCertificateValidationService(clusterTrustStore);
            rmservice.validateCertificate();
        }
        catch (Exception ex)
        {
            throw new InvalidRequestException("Credential with expired certificate is not testable.");
        }

        // PATTERN credentials need an explicit testIp that matches; every other match type goes
        // through the exact test.
        if (credential.getMatchType() == CommandCredentialMatchType.PATTERN)
        {
            return testPatternCredential(credential, identifierIp, testIp,
                credentialAsCommandCredential.getRemoteSystemType());
        }

        return testExactCredential(credential, identifierIp, testIp,
            credentialAsCommandCredential.getRemoteSystemType());
    }

    private Credential testExactCredential(Credential credential, String identifierIp, String testIp,
        RemoteSystemType remoteSystemType)
    {
        if (testIp == null)
        {
            executionFacade.validateCredential(identifierIp, remoteSystemType);
        }
        else
        {
            if (testIp.equals(credential.getIp()) || testIp.equals(credential.getName()))
            {
                executionFacade.validateCredential(testIp, remoteSystemType);
            }
            else
            {
                throw new InvalidRequestException("Parameter: 'testIp' does not equal the credential's IP or name");
            }
        }

        return credential;
    }

    // The path identifier, not the stored IP, is used as a regular expression through
    // String.matches, so all of testIp must match it. For example, the identifier 10\.1\.1\..*
    // accepts the testIp 10.1.1.7.
    private Credential testPatternCredential(Credential credential, String identifierIp, String testIp,
        RemoteSystemType remoteSystemType)
    {
        if (testIp == null)
        {
            throw new InvalidRequestException("Credential's type is PATTERN, but parameter: 'testIp' was not provided");
        }

        if (!testIp.matches(identifierIp))
        {
            throw new InvalidRequestException("Parameter: 'testIp' does not match credential's IP");
        }

        executionFacade.validateCredential(testIp, remoteSystemType);

        return credential;
    }

    // Keeps the DAO's order, one output per input.
    private List<Credential> convertAll(List<CommandCredential> credentials)
    {
        List<Credential> result = new LinkedList<>();

        for (CommandCredential credential : credentials)
        {
            result.add(convert(credential));
        }

        return result;
    }

    // Maps a stored credential to the REST model. Its remote system type must be non-null because
    // its name and uuid are read. Connection protocol details come from the merged list and
    // protocol details from the credential's own list. The password is never copied, so replies
    // built here carry no password.
    public static Credential convert(CommandCredential commandCredential)
    {
        Credential result = new Credential();
        result.setConnectionType(commandCredential.getConnectionType());
        result.setRemoteSystemType(commandCredential.getRemoteSystemType().getName());
        result.setRemoteSystemTypeUuid(commandCredential.getRemoteSystemType().getUuid());
        // The next two lines set the connection protocol details.
        result.setConnectionProtocolDetails(commandCredential.getMergedConnectionProtocolDetailsList());
        result.setProtocolDetails(commandCredential.getConnectionProtocolDetails());
        result.setMatchType(commandCredential.getMatchType());
        result.setIp(commandCredential.getIp());
        result.setName(commandCredential.getName());
        result.setUserName(commandCredential.getUserName());

        return result;
    }

    // Checks the request in a fixed order, so the first missing field decides the error: user
    // name, then IP or name, then exactly one of connection type and remote system type. Since
    // request fields set the password and match type directly, setCredentials still has to check
    // the match type.
    CommandCredential convert(Credential credential)
    {
        CommandCredential result = new CommandCredential();

        if (StringUtils.isBlank(credential.getUserName()))
        {
            throw new InvalidRequestException("User name was not provided");
        }

        if ( StringUtils.isBlank( credential.getIp() )
            && StringUtils.isBlank( credential.getName() ) )
        {
            throw new InvalidRequestException("IP or name should be provided");
        }

        if ((credential.getConnectionType() == null) &&
            (credential.getRemoteSystemType() == null))
        {
            throw new InvalidRequestException("Valid connection type or remote system type should be provided");
        }

        // Exactly one of connection type and remote system type may be given.
        if (credential.getConnectionType() != null &&
            credential.getRemoteSystemType() != null)
        {
            throw new InvalidRequestException("Both connection type and remote system type were provided");
        }

        if (StringUtils.isNotBlank(credential.getName()))
        {
            result.setIp(credential.getName());
            result.setName(credential.getName());
        }
        else
        {
            result.setIp(credential.getIp());
            result.setName(credential.getName());
        }

        // The remote system type is resolved by name when given, otherwise from the connection
        // type; setCredentials rejects a null result.
        if ( StringUtils.isNotBlank(credential.getRemoteSystemType()))
        {
            result.setRemoteSystemType(remoteSystemTypeDao.getByName(credential.getRemoteSystemType()));
        }
        else
        {
            result.setRemoteSystemType(remoteSystemTypeDao.getRSTByConnectionType(credential.getConnectionType()));
        }

        result.setType(null);

        // An empty list of connection protocol details is not copied, so getSslPort later falls
        // back to the remote system type's defaults.
        if( ! ( credential.getConnectionProtocolDetails().isEmpty() ) )
        {
            result.setConnectionProtocolDetails(credential.getConnectionProtocolDetails());
        }

        result.setUserName(credential.getUserName());
        result.setPassword(credential.getPassword());
        result.setMatchType(credential.getMatchType());

        return result;
    }

    // Tests a credential from the request body without saving it; it is hidden from the API docs.
    // OTHER credentials are refused, the host certificate is checked, and the credential is
    // validated remotely. Success returns 200 with no body.
    @AddLinks
    @LinkResource(value = String.class, rel = "test")
    @POST
    @Path("/test")
    @ApiOperation(value = "Tests the specified credentials", hidden = true)
    @IgnoreApiStats
    public Response test(
            @ApiParam("Credential object to be tested.")
                Credential credential)
    {
        // A missing body arrives as null and is rejected before conversion.
        if (credential == null)
        {
            throw new InvalidRequestException("No content.  Content-Length is 0");
        }
        if (credential.getConnectionType() == ConnectionType.OTHER)
        {
            throw new InvalidRequestException("Credential with type '" + ConnectionType.OTHER + "' is not testable.");
        }

        CommandCredential commandCredential = convert(credential);

        // With a blank password, the stored password is borrowed from a saved credential with the
        // same IP or, failing that, the same name. If neither exists, the test runs with the blank
        // password.
        if ( StringUtils.isBlank( commandCredential.getPassword() ) )
        {
            CommandCredential commandCredentialFromDb = credentialDao.getCommandCredentialByIp(commandCredential.getIp());
            if (commandCredentialFromDb == null)
            {
                commandCredentialFromDb = credentialDao.getCommandCredentialByName( commandCredential.getName() );
            }
            if (commandCredentialFromDb != null)
            {
                commandCredential.setPassword( commandCredentialFromDb.getPassword() );
            }
        }
        
        // As in the GET test, any exception from the certificate check is reported as an expired
        // certificate.
        try
        {
            TrustStore clusterTrustStore = new ClusterTrustStore(commandCredential.getIp(),
                                                            getSslPort(commandCredential));
            RemoteCertificateValidationService rmservice = new RemoteCertificateValidationService(clusterTrustStore);
            rmservice.validateCertificate();
        }
        catch (Exception ex)
        {
            throw new InvalidRequestException("Credential with expired certificate is not testable.");
        }

        // Remote validation failures are rethrown as WfaException with the original message.
        try
        {
            executionFacade.validateCredential(commandCredential);
        }
        catch (Exception e)
        {
            throw new WfaException(e.getMessage());
        }
        
        return Response.status(Response.Status.OK).build();
    }

}
