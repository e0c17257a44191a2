/*
 * Exposes remote system types over REST, translating between the REST model and the command-layer
 * entity of the same simple name. Reads go through the DAO and are mapped out by convert, while
 * saves, the parent pre-check, clones, locks, deletion, export and the connectivity test go
 * through the facade after convertToDb has built an entity where needed. Lock, unlock, delete,
 * clone and export first resolve UUIDs to entities through the DAO and then hand numeric ids to
 * the facade. Create and edit share saveRemoteSystemType, which checks required fields before
 * conversion, so conversion there never meets a missing version.
 */
package com.soltevo.wfa.rs.remotesystemtype;

import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.remotesystemtype.model.PerlScriptConnectivityTestRequest;
import com.soltevo.wfa.rs.remotesystemtype.model.RemoteSystemType;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.RemoteSystemTypeFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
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
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * The class-level RolesAllowed limits every endpoint to the architect role, and Produces lets each
 * one answer in XML or JSON depending on what the client accepts.
 */
@Api(value = "RemoteSystemTypeResource", tags = "Designer:Remote System Types", description = "Operations about remote system type")
@Path("/remote_system_types")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@RolesAllowed("architect")
public class RemoteSystemTypeResource {
	// Used only for reads: the full list and UUID lookups.
	@EJB
	private RemoteSystemTypeDao remoteSystemTypeDao;
	// Handles every write, the parent pre-check, the connectivity test, lock state, removal,
	// export and cloning, always by entity or numeric id.
	@EJB
	private RemoteSystemTypeFacade remoteSystemTypeFacade;
	// Consulted only by export, to refuse NETAPP-certified types when the NetApp license check
	// fails.
	@EJB
	private WfaLicenseService wfaLicenseService;
	
	public RemoteSystemTypeResource() {
		SessionUtil.injectDependencies(this);
		
	}
	@AddLinks
	@LinkResource(rel = "list", value = RemoteSystemType.class)
	@GET
	@ApiOperation(value = "Returns the list of remote system types", notes = "For application/xml response content type, the protocol-details are returned under &lt;remoteSystemType&gt;&lt;protocol-details&gt; element. "
			+ "e.g. &lt;remoteSystemType&gt;&lt;protocol-details&gt;&lt;protocol-detail&gt;&lt;defaultPort&gt;80&lt;/defaultPort&gt;&lt;/protocol-detail&gt;&lt;/protocol-details&gt;&lt;/remoteSystemType&gt;", response= RemoteSystemType.class)
	public List<RemoteSystemType> getAllRemoteSystemTypes() {
		// Each DAO entity becomes one REST object in the same order; an empty DAO list yields an
		// empty response list, and a null element would make convert throw.
		List<RemoteSystemType> result = new LinkedList<RemoteSystemType>();
		List<com.soltevo.wfa.command.model.RemoteSystemType> remoteSystemTypeListFromDao = remoteSystemTypeDao
				.getAll();
		for (com.soltevo.wfa.command.model.RemoteSystemType remoteSystemTypeFromDao : remoteSystemTypeListFromDao) {
			result.add(convert(remoteSystemTypeFromDao));
		}
		return result;
	}
	@AddLinks
	@LinkResource(rel = "remote-system-type", value = RemoteSystemType.class, pathParameters = "${uuid}")
	@GET
	@Path("/{uuid}")
	@ApiOperation(value = "Returns the remote system type for the given UUID", notes = "For application/xml response content type, the protocol-details are returned under &lt;remoteSystemType&gt;&lt;protocol-details&gt; element. "
			+ "e.g. &lt;remoteSystemType&gt;&lt;protocol-details&gt;&lt;protocol-detail&gt;&lt;defaultPort&gt;80&lt;/defaultPort&gt;&lt;/protocol-detail&gt;&lt;/protocol-details&gt;&lt;/remoteSystemType&gt;", response= RemoteSystemType.class)
	public RemoteSystemType getRemoteSystemType(@ApiParam("UUID of the remote system type") @PathParam("uuid")String uuid) {
		
		// No separate not-found check: a null lookup result reaches convert, which throws
		// InvalidUUIDException.
		return convert(remoteSystemTypeDao.getByUuid(uuid));
	}
	@POST
	@AddLinks
	@LinkResource(value = RemoteSystemType.class, rel = "create_RST")
	@ApiOperation(value = "Create a new Remote system type", hidden=true)
	@IgnoreApiStats
	public Response createRemoteSystemType(@ApiParam("Remote system type data.<br><br>this API will add the new remote system type.")RemoteSystemType remoteSystemType){
		if(remoteSystemType == null) {
			throw new InvalidRequestException("Remote system type data should not be null");
		}
		// A create must let the server assign the UUID, so any non-empty UUID in the body is
		// refused rather than ignored.
		if(StringUtils.isNotEmpty(remoteSystemType.getUuid())) {
			//If UUID is specified, throw an exception
			throw new InvalidInputException("UUID cannot be specified when creating a new remote system type.");
		}
		// With no database record, the entity keeps whatever id the body carried. Create never
		// passes a save-as name, so this always takes the plain saveEntity branch.
		saveRemoteSystemType(remoteSystemType, null, null);
		// The response echoes the request body as received, not a reloaded entity, so
		// server-assigned fields such as the UUID are not filled in here.
		return Response.status(Status.CREATED).entity(remoteSystemType).build();
	}
	@PUT
	@Path("/{uuid}")
	@AddLinks
	@LinkResource(value = RemoteSystemType.class, rel = "edit_RST", pathParameters = "${uuid}")
	@ApiOperation(value = "Edit an existing Remote system type", hidden=true)
	@IgnoreApiStats
	public Response editRemoteSystemType(@PathParam("uuid")String uuid,@ApiParam("Remote system type data.<br><br>this API will add the new remote system type.")RemoteSystemType remoteSystemType,
			@ApiParam("Remote system type name, to saveAs existing remote system type.") @QueryParam("saveAsName")String saveAsName){
		if(remoteSystemType == null) {
			throw new InvalidRequestException("Remote system type data should not be null");
		}
		// The reverse of create: without a body UUID there is no record to overwrite.
		if(StringUtils.isEmpty(remoteSystemType.getUuid())) {
			throw new InvalidInputException("UUID should be specified when editing a remote system type.");
		}
		// Runs before the lookup so that a body UUID differing from the path is rejected before
		// anything is read or saved.
		RestUtils.throwIfUuidNotInPath(remoteSystemType.getUuid(), uuid);
		// The lookup, and the record that gets overwritten, are chosen by the UUID in the body (the path's).
		com.soltevo.wfa.command.model.RemoteSystemType remoteSystemTypeDb =   remoteSystemTypeDao.getByUuid(remoteSystemType.getUuid());
		if(remoteSystemTypeDb == null)
		{
			// Unlike lock, unlock and delete, a missing record here raises NoObjectFoundException
			// rather than InvalidRequestException.
			throw new com.soltevo.wfa.common.NoObjectFoundException("Remote System type data not found for UUID: " + remoteSystemType.getUuid());
		}
		// Passing the found record makes saveRemoteSystemType copy its database id over any id in
		// the body; a non-empty saveAsName switches the save to saveEntityAs.
		saveRemoteSystemType(remoteSystemType, remoteSystemTypeDb, saveAsName);
		return Response.status(Status.CREATED).entity(remoteSystemType).build();
	}

	@AddLinks
	@LinkResource(rel = "list", value = com.soltevo.wfa.rs.ImmediateParentInfo.class)
	@POST
	@Path("/immediate_parent_info")
	@ApiOperation(value="Returns list of Immediate parent info", notes="Response contains list of Immediate parent info.",
			response= com.soltevo.wfa.rs.ImmediateParentInfo.class, hidden=true)
	@IgnoreApiStats
	public List<com.soltevo.wfa.rs.ImmediateParentInfo> getEntityPreCheckVersion(@ApiParam("RemoteSystem type data.<br><br>this API will get Immediate parent info.")RemoteSystemType remoteSystemType) {
		if(remoteSystemType == null) {
			throw new InvalidRequestException("Remote system type data should not be null");
		}
		// Checked here because convertToDb calls getVersionString on the version and would
		// otherwise fail with a NullPointerException.
		if(remoteSystemType.getVersion() == null)
		{
			throw new InvalidRequestException("Version is required");
		}
		// The body may describe an unsaved type, so convertToDb runs before the lookup. It still
		// needs a valid certification name.
		com.soltevo.wfa.command.model.RemoteSystemType remoteSystemTypeEntity = convertToDb(remoteSystemType);
		if(StringUtils.isNotEmpty(remoteSystemType.getUuid()))
		{
			com.soltevo.wfa.command.model.RemoteSystemType remoteSystemTypeDb =   remoteSystemTypeDao.getByUuid(remoteSystemType.getUuid());
			if(remoteSystemTypeDb != null)
			{
				// When the UUID matches a stored type, the database id replaces the body's id so
				// the pre-check compares against that record; otherwise the body's id, possibly
				// empty, is kept.
				remoteSystemTypeEntity.setId(remoteSystemTypeDb.getId());
			}
		}
		List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = remoteSystemTypeFacade.saveEntityPreCheckVersion(remoteSystemTypeEntity);
		// Each facade result is wrapped one-to-one in the REST ImmediateParentInfo, keeping the
		// facade's order.
		return immediateParentInfos.stream().map(immediateParentInfo->new com.soltevo.wfa.rs.ImmediateParentInfo(immediateParentInfo)).collect(Collectors.toList());
	}
	
	@AddLinks
	@LinkResource(value=String.class, rel="test")
	@POST
	@Path("/test_script")
	@ApiOperation(value = "Tests the specified perl script", hidden=true)
	@IgnoreApiStats
	public KeyAndValuePair testPerlScriptConectivity(@ApiParam("Connectivity test request object.")PerlScriptConnectivityTestRequest testRequest){
		if(testRequest == null) {
			throw new InvalidRequestException("Perl script connectivity request object should not be null or empty.");
		}

		// Checks run in a fixed order (script, host, user, password) and the first failure is the
		// one reported; empty strings fail the same way as nulls.
		if(testRequest.getRemoteSystemType() == null || StringUtils.isEmpty(testRequest.getRemoteSystemType().getConnectivityScript()))
		{
			throw new InvalidRequestException("Perl script should not be null or empty.");
		}
		if(StringUtils.isEmpty(testRequest.getHostNameIp()))
		{
			throw new InvalidRequestException("Host name or ip should not be null or empty.");
		}
		if(StringUtils.isEmpty(testRequest.getUserName()))
		{
			throw new InvalidRequestException("User name should not be null or empty.");
		}
		if(StringUtils.isEmpty(testRequest.getPassword()))
		{
			throw new InvalidRequestException("Password should not be null or empty.");
		}

		// The type in the request is converted but never saved: the facade receives the unsaved
		// entity together with the raw credentials.
		String connectivityResult = remoteSystemTypeFacade.testConnectivityScript(convertToDb(testRequest.getRemoteSystemType()), testRequest.getHostNameIp(), testRequest.getUserName(), testRequest.getPassword());
		
		// The facade's result string is returned under the fixed key testResult.
		return new KeyAndValuePair("testResult", connectivityResult);
	}
	// Validates the body, converts it and saves through the facade, returning the facade's int
	// result. The checks run in this order so that convertToDb, which dereferences the version,
	// only sees a body that passed them.
	private int saveRemoteSystemType(RemoteSystemType remoteSystemType,
			com.soltevo.wfa.command.model.RemoteSystemType remoteSystemTypeDb, String saveAsName)
	{
		if(StringUtils.isEmpty(remoteSystemType.getName())) {
			throw new InvalidRequestException("Name is required");
		}
		if(remoteSystemType.getVersion() == null)
		{
			throw new InvalidRequestException("Version is required");
		}
		// RestUtils.validateVersion decides the accepted format, which the error message gives as
		// nnn.nnn.nnn, for example 1.0.0.
		if(!com.soltevo.wfa.rs.util.RestUtils.validateVersion(remoteSystemType.getVersion()))
		{
			throw new InvalidRequestException("Invalid version format. Version should be in the format nnn.nnn.nnn");
		}
		if(remoteSystemType.getConnectionProtocol() == null)
		{
			throw new InvalidRequestException("Connection protocol is required");
		}
		// An empty list counts as missing: at least one protocol detail is required.
		if(remoteSystemType.getProtocolDetails() == null || remoteSystemType.getProtocolDetails().size() <= 0 )
		{
			throw new InvalidRequestException("Protocol details is required.");
		}
		com.soltevo.wfa.command.model.RemoteSystemType convertedRemoteSystemType = convertToDb(remoteSystemType);
		if(remoteSystemTypeDb != null)
		{
			// The stored id wins over any id in the body, so an edit always targets the record
			// looked up by UUID.
			convertedRemoteSystemType.setId(remoteSystemTypeDb.getId());
		}
		int saveResult=0;
		// A null or empty saveAsName means overwrite or create in place; any other value hands the
		// name to saveEntityAs instead.
		if(StringUtils.isEmpty(saveAsName))
		{
			saveResult = remoteSystemTypeFacade.saveEntity(convertedRemoteSystemType);
		}
		else
		{
			saveResult = remoteSystemTypeFacade.saveEntityAs(convertedRemoteSystemType, saveAsName);
		}
		return saveResult;
	}
	
	@PUT
	@AddLinks
	@LinkResource(value = RemoteSystemType.class, rel = "lock_RST", pathParameters = "${uuid}")
	@Path("/{uuid}/lock")
	@ApiOperation(value = "Lock RemoteSystemType by uuid", hidden=true)
	@IgnoreApiStats
	public Response lockRemoteSystemType(@ApiParam("UUID of the RemoteSystemType")@PathParam("uuid")String uuid)
	{
		com.soltevo.wfa.command.model.RemoteSystemType remoteSystemType =   remoteSystemTypeDao.getByUuid(uuid);
		if(remoteSystemType == null)
		{
			throw new InvalidRequestException("RemoteSystemType does not exist.");
		}
		// The facade works on the numeric id, so the UUID must resolve first; an unknown UUID
		// fails before the facade is called.
		remoteSystemTypeFacade.lockEntity(remoteSystemType.getId());
		return  Response.status(Status.OK).build();
	}
	
	@PUT
	@AddLinks
	@LinkResource(value = RemoteSystemType.class, rel = "unlock_RST", pathParameters = "${uuid}")
	@Path("/{uuid}/unlock")
	@ApiOperation(value = "Unlock RemoteSystemType by uuid", hidden=true)
	@IgnoreApiStats
	public Response unlockRemoteSystemType(@ApiParam("UUID of the RemoteSystemType")@PathParam("uuid")String uuid)
	{
		com.soltevo.wfa.command.model.RemoteSystemType remoteSystemType =   remoteSystemTypeDao.getByUuid(uuid);
		if(remoteSystemType == null)
		{
			throw new InvalidRequestException("RemoteSystemType does not exist.");
		}
		// Mirrors lock: resolve the UUID, then pass the id to the facade.
		remoteSystemTypeFacade.unlockEntity(remoteSystemType.getId());
		return  Response.status(Status.OK).build();
	}
	
	@DELETE
	@AddLinks
	@Path("/{uuid}")
	@ApiOperation(value = "Remove RemoteSystemType by uuid", hidden=true)
	@IgnoreApiStats
	public Response removeRemoteSystemType(@ApiParam("UUID of the RemoteSystemType")@PathParam("uuid")String uuid)
	{
		com.soltevo.wfa.command.model.RemoteSystemType remoteSystemType =   remoteSystemTypeDao.getByUuid(uuid);
		if(remoteSystemType == null)
		{
			throw new InvalidRequestException("RemoteSystemType does not exist.");
		}
		// removeEntities takes an id array, so the single id is wrapped in a one-element array.
		int[] remoteSystemTypeIds = {remoteSystemType.getId()};
		remoteSystemTypeFacade.removeEntities(remoteSystemTypeIds);
		return  Response.status(Status.OK).build();
	}
	@POST
	@AddLinks
	@Path("/export")
	@ApiOperation(value = "Export RemoteSystemtype.", hidden=true)
	@IgnoreApiStats
	public Response exportRemoteSystemType(@ApiParam("List of remote system type uuid to export.")EntityExportRequest request, 
			@ApiParam("Name of the file") @QueryParam("fileName") String fileName){
		if(request == null){
			throw new InvalidRequestException("RemoteSystemType export request object should not be null.");
		}
		if(StringUtils.isEmpty(fileName)){
			throw new InvalidRequestException("File name should not be null or empty.");
		}
		List<Integer> entityIds = new ArrayList<Integer>();
		// UUIDs are processed in request order, and the first unknown or unlicensed one aborts the
		// whole export before the facade is called, so nothing is exported partially. Repeated
		// UUIDs add the same id more than once.
		for(String uuid : request.getUuidList()){
			com.soltevo.wfa.command.model.RemoteSystemType rst = remoteSystemTypeDao.getByUuid(uuid);
			if(rst!=null){
				// Only NETAPP-certified types need the license; other certifications export
				// regardless of the license service.
				if(rst.getCertification().equals(Certification.NETAPP) && !RestUtils.isNetAppLicensed(wfaLicenseService)){
					throw new InvalidRequestException("Not a netapp license.");
				}
				entityIds.add(rst.getId());
			}else{
				throw new InvalidRequestException("Remote system type for uuid "+uuid+ " is not found.");
			}
		}
		
		String exportedFileName = remoteSystemTypeFacade.exportEntities(entityIds, fileName);
		// Answers with a 303 See Other redirect pointing at the file name the facade returned, not
		// at the file name the client asked for.
		return  Response.seeOther(UriBuilder.fromUri("//download/"+exportedFileName).build()).build();
	}
	
	@AddLinks
	@LinkResource(rel = "cloned_data", value = RemoteSystemType.class, pathParameters = "${uuid}")
	@GET
	@Path("/{uuid}/clone")
	@ApiOperation(value="Returns Remote System type by uuid for clone", notes="Response contains remote system type.",
			response= RemoteSystemType.class, hidden=true)
	@IgnoreApiStats
	public RemoteSystemType getRemoteSystemTypeForClone(@ApiParam("UUID of the entity") @PathParam("uuid")String uuid) {
		// The lookup only confirms the UUID exists and supplies the id; the returned object is
		// built from the facade's clone result, not from this entity.
		com.soltevo.wfa.command.model.RemoteSystemType remoteSystemType = remoteSystemTypeDao.getByUuid(uuid);
		if(remoteSystemType == null) {
			throw new NoObjectFoundException("Remote system type data not found for UUID " + uuid);
		}
		return convert(remoteSystemTypeFacade.cloneEntity(remoteSystemType.getId()));
	}
	
	// Builds a fresh command entity from the REST body. It requires a non-null version and a
	// certification string naming an enum constant exactly: Enum.valueOf turns "NETAPP" into
	// Certification.NETAPP and throws IllegalArgumentException for any other spelling.
	protected com.soltevo.wfa.command.model.RemoteSystemType convertToDb(final RemoteSystemType remoteSystemType) 
	{
		com.soltevo.wfa.command.model.RemoteSystemType remoteSystemTypeToDao = new com.soltevo.wfa.command.model.RemoteSystemType();
		// An empty UUID is left unset rather than copied, so the entity carries no UUID when the
		// body has none.
		if(StringUtils.isNotEmpty(remoteSystemType.getUuid())) {
			remoteSystemTypeToDao.setUuid(remoteSystemType.getUuid());
		}
		// The body's id is copied verbatim; callers that know the stored record overwrite it
		// afterwards.
		remoteSystemTypeToDao.setId(remoteSystemType.getId());
		remoteSystemTypeToDao.setName(remoteSystemType.getName());
		remoteSystemTypeToDao.setDescription(remoteSystemType.getDescription());
		remoteSystemTypeToDao.setCertification(Certification.valueOf(remoteSystemType.getCertification()));
		remoteSystemTypeToDao.setVersion(remoteSystemType.getVersion().getVersionString());
		remoteSystemTypeToDao.setConnectionProtocol(remoteSystemType.getConnectionProtocol());
		remoteSystemTypeToDao.setProtocolDetails(remoteSystemType.getProtocolDetails());
		remoteSystemTypeToDao.setConnectivityScript(remoteSystemType.getConnectivityScript());
		return remoteSystemTypeToDao;
	}
	
	protected RemoteSystemType convert(final com.soltevo.wfa.command.model.RemoteSystemType fromDao) 
	{
		// Every read path ends here, so a failed DAO or clone lookup surfaces as
		// InvalidUUIDException.
		if(fromDao == null) {
			throw new InvalidUUIDException("No remote system type was found");
		}
		
		RemoteSystemType remoteSystemType = new RemoteSystemType();
		remoteSystemType.setId(fromDao.getId());
		remoteSystemType.setUuid(fromDao.getUuid());
		remoteSystemType.setName(fromDao.getName());
		remoteSystemType.setDescription(fromDao.getDescription());
		// name() produces the same string that Certification.valueOf in convertToDb accepts, so
		// the certification round-trips unchanged.
		remoteSystemType.setCertification(fromDao.getCertification().name());
		remoteSystemType.setVersion(new Version(fromDao.getVersionObject()));
		remoteSystemType.setConnectionProtocol(fromDao.getConnectionProtocol());
		remoteSystemType.setProtocolDetails(fromDao.getProtocolDetails());
		remoteSystemType.setConnectivityScript(fromDao.getConnectivityScript());
		// The audit and lock fields are output-only: convertToDb never reads them back, so clients
		// cannot set them through a save.
		remoteSystemType.setUpdatedBy(fromDao.getUpdatedBy());
		remoteSystemType.setUpdatedOn(fromDao.getUpdatedOn());
		remoteSystemType.setLockedBy(fromDao.getLockedBy());
		
		return remoteSystemType;
	}

}
