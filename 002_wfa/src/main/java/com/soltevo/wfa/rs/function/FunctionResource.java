/*
 * JAX-RS resource under /functions that lists, reads, creates, edits, clones, locks, unlocks,
 * removes, exports and test-runs function definitions. Requests carry a FunctionRepresentation,
 * which convertToDB turns into a fresh FunctionDefinition, and responses go back through
 * convertToUI. Endpoints that take a uuid first look it up through FunctionsDao to get the stored
 * numeric id, and then call FunctionFacade with that id. Create and edit share saveFunction, which
 * validates the version and chooses between a plain save and a save-as. TesterFacade is used only
 * for expression tests, and the license service only for export.
 */
package com.soltevo.wfa.rs.function;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.function.model.FunctionExpressionTestRequest;
import com.soltevo.wfa.rs.function.model.FunctionRepresentation;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.FunctionFacade;
import com.soltevo.wfa.ui.TesterFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * REST JAX-RS implementation for function resources.
 */
@Api(value = "FunctionResource", tags = "Designer:Function", description = "Operations on function management")
@Path("/functions")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@IgnoreApiStats
public class FunctionResource {

    // Does the saving, cloning, locking, removal, export and version pre-check; every call made
    // from this class passes it numeric ids or converted entities, never uuids.
    @EJB
    private FunctionFacade functionFacade;
    // Resolves uuids to stored definitions; a null result is treated as "not found" by every
    // caller in this class.
    @EJB
    private FunctionsDao functionsDao;
    // Consulted only during export, for entries certified as NETAPP.
    @EJB
    private WfaLicenseService wfaLicenseService;
    // Used only by testFunctionsExpression to evaluate an expression against an unsaved
    // definition.
    @EJB
    private TesterFacade testerFacade;

    /**
     * Default constructor.
     */
    public FunctionResource() {
        // Passes this instance to SessionUtil so the @EJB fields above can be filled in; every
        // endpoint below relies on those fields.
        SessionUtil.injectDependencies(this);
    }

    /**
     * Gets all functions.
     *
     * @return rest functions representation list
     */
    @AddLinks
    @LinkResource(rel = "list", value = FunctionRepresentation.class)
    @GET
    @ApiOperation(value = "Returns list of functions", notes = "Response contains list of functions.", response = FunctionRepresentation.class, hidden = true)
    public List<FunctionRepresentation> getAllFunctions() {
        // An empty store gives an empty list, not an error.
        List<FunctionDefinition> functionDefinitions = functionFacade.getAllEntities();

        // Each entity is mapped by convertToUI, which calls toString on the certification, so each
        // returned entity needs one set.
        return functionDefinitions.stream().map(this::convertToUI).collect(Collectors.toList());
    }

    /**
     * Gets the function definition by uuid.
     *
     * @param uuid uuid
     * @return function definition function representation
     */
    @AddLinks
    @LinkResource(rel = "function_definition", value = FunctionRepresentation.class, pathParameters = "${uuid}")
    @GET
    @Path("/{uuid}")
    @ApiOperation(value = "Returns function definition by uuid", notes = "Response contains function definition by uuid.", response = FunctionRepresentation.class, hidden = true)
    public FunctionRepresentation getFunctionByUuid(@ApiParam("function definition UUID") @PathParam("uuid") String uuid) {
        FunctionDefinition functionDefinition = functionsDao.getByUuid(uuid);
        // Unlike the clone, lock, unlock and remove endpoints, an unknown uuid here raises
        // InvalidUUIDException rather than NoObjectFoundException.
        if (functionDefinition == null) {
            throw new InvalidUUIDException("Function with uuid '" + uuid + "' was not found.");
        }
        return convertToUI(functionDefinition);
    }

    /**
     * Creates a function definition.
     *
     * @param functionRepresentation functionRepresentation
     * @return response entity
     */
    @POST
    @AddLinks
    @LinkResource(value = FunctionRepresentation.class, rel = "create_function")
    @ApiOperation(value = "Create a function definition", hidden = true)
    @IgnoreApiStats
    public Response createFunction(@ApiParam("Function data." + "<br><br>this API will add the new function.") FunctionRepresentation functionRepresentation) {
        if (functionRepresentation == null) {
            throw new InvalidRequestException("Function data should not be null.");
        }

        // A new function must not carry a uuid; null or empty passes, so saveFunction skips its
        // uuid lookup and keeps whatever id the body supplied.
        if (StringUtils.isNotEmpty(functionRepresentation.getUuid())) {
            throw new InvalidInputException("UUID can not be specified when creating a new function.");
        }

        // With a null saveAsName, saveFunction takes the plain saveEntity path; the int it returns
        // is discarded here.
        saveFunction(functionRepresentation, null);

        // The response echoes the request body as received, with status 201.
        return Response.status(Response.Status.CREATED).entity(functionRepresentation).build();
    }

    /**
     * Edits an existing function definition.
     *
     * @param uuid                   uuid
     * @param functionRepresentation functionRepresentation
     * @param saveAsName             saveAsName
     * @return response entity
     */
    @PUT
    @AddLinks
    @Path("/{uuid}")
    @LinkResource(value = FunctionRepresentation.class, rel = "edit_function", pathParameters = "${uuid}")
    @ApiOperation(value = "Edit an existing function definition", hidden = true)
    @IgnoreApiStats
    public Response editFunction(@PathParam("uuid") String uuid, @ApiParam("Function data.<br><br>this API will Edit an existing function.") FunctionRepresentation functionRepresentation, @ApiParam(
            "Function name, to saveAs existing function.") @QueryParam("saveAsName") String saveAsName) {
        if (functionRepresentation == null) {
            throw new InvalidRequestException("Function data should not be null.");
        }

        // The body must carry some uuid, but the next line overwrites it with the path value. For
        // example, body uuid "a" with path uuid "b" edits "b".
        if (StringUtils.isEmpty(functionRepresentation.getUuid())) {
            throw new InvalidInputException("UUID should be specified when editing an existing function.");
        }

        functionRepresentation.setUuid(uuid);
        // A non-empty saveAsName makes saveFunction call saveEntityAs instead of saveEntity.
        saveFunction(functionRepresentation, saveAsName);

        // Edits also answer 201 CREATED with the request body, now holding the path uuid.
        return Response.status(Response.Status.CREATED).entity(functionRepresentation).build();
    }

    /**
     * Pre-check for version
     *
     * @param functionRepresentation functionRepresentation
     * @return immediate parent info list
     */
    @AddLinks
    @LinkResource(rel = "list", value = ImmediateParentInfo.class)
    @POST
    @Path("/immediate_parent_info")
    @ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class, hidden = true)
    @IgnoreApiStats
    public List<ImmediateParentInfo> getEntityPreCheckVersion(@ApiParam("Function data." + "<br><br>this API will get Immediate parent info.") FunctionRepresentation functionRepresentation) {
        if (functionRepresentation == null) {
            throw new InvalidRequestException("Function definition should not be null");
        }
        // Required because convertToDB dereferences the version to read its string; unlike
        // saveFunction, no format check is made here.
        if (functionRepresentation.getVersion() == null) {
            throw new InvalidRequestException("Version is required");
        }
        FunctionDefinition functionDefinition = convertToDB(functionRepresentation);
        FunctionDefinition functionDefinitionDb = null;
        // The stored id replaces the body id only when the uuid is found. An unknown or empty uuid
        // is tolerated and leaves the body id in place, so the pre-check still runs.
        if (StringUtils.isNotEmpty(functionRepresentation.getUuid())) {
            functionDefinitionDb = functionsDao.getByUuid(functionRepresentation.getUuid());
            if (functionDefinitionDb != null) {
                functionDefinition.setId(functionDefinitionDb.getId());
            }
        }

        // The facade returns domain ImmediateParentInfo objects; each is wrapped in the REST
        // ImmediateParentInfo of the same simple name for the response.
        List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = functionFacade.saveEntityPreCheckVersion(functionDefinition);

        return immediateParentInfos.stream().map(immediateParentInfo -> new ImmediateParentInfo(immediateParentInfo)).collect(Collectors.toList());
    }

    /**
     * Gets a function definition for cloning.
     *
     * @param uuid function definition uuid
     * @return function definition function representation
     */
    @AddLinks
    @LinkResource(rel = "cloned_data", value = FunctionRepresentation.class, pathParameters = "${uuid}")
    @GET
    @Path("/{uuid}/clone")
    @ApiOperation(value = "Returns function definition by uuid for clone", notes = "Response contains function definition.", response = FunctionRepresentation.class, hidden = true)
    @IgnoreApiStats
    public FunctionRepresentation getFunctionForClone(@ApiParam("UUID of the entity") @PathParam("uuid") String uuid) {
        // The uuid is resolved first because cloneEntity works on the numeric id; the clone the
        // facade returns is converted for the response.
        FunctionDefinition functionDefinition = functionsDao.getByUuid(uuid);
        if (functionDefinition == null) {
            throw new NoObjectFoundException("Function definition data not found for UUID " + uuid);
        }
        return convertToUI(functionFacade.cloneEntity(functionDefinition.getId()));
    }

    /**
     * Lock function.
     *
     * @param uuid uuid
     * @return response
     */
    @PUT
    @AddLinks
    @LinkResource(value = FunctionRepresentation.class, rel = "lock_function", pathParameters = "${uuid}")
    @Path("/{uuid}/lock")
    @ApiOperation(value = "Lock function by uuid", hidden = true)
    public Response lockFunction(@ApiParam("UUID of the function") @PathParam("uuid") String uuid) {
        // Lock state is changed by id through the facade; success is a bare 200 with no body.
        FunctionDefinition functionDefinition = functionsDao.getByUuid(uuid);
        if (functionDefinition == null) {
            throw new NoObjectFoundException("Function does not exist.");
        }
        functionFacade.lockEntity(functionDefinition.getId());
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Unlock function.
     *
     * @param uuid uuid
     * @return response
     */
    @PUT
    @AddLinks
    @LinkResource(value = FunctionRepresentation.class, rel = "unlock_function", pathParameters = "${uuid}")
    @Path("/{uuid}/unlock")
    @ApiOperation(value = "Unlock function by uuid", hidden = true)
    public Response unlockFunction(@ApiParam("UUID of the function") @PathParam("uuid") String uuid) {
        // Mirrors lockFunction: the uuid is resolved to an id, and unlockEntity is called with it.
        FunctionDefinition functionDefinition = functionsDao.getByUuid(uuid);
        if (functionDefinition == null) {
            throw new NoObjectFoundException("Function does not exist.");
        }
        functionFacade.unlockEntity(functionDefinition.getId());
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Remove function.
     *
     * @param uuid uuid
     * @return response
     */
    @DELETE
    @AddLinks
    @Path("/{uuid}")
    @ApiOperation(value = "Remove function by uuid", hidden = true)
    public Response removeFunction(@ApiParam("UUID of the function") @PathParam("uuid") String uuid) {
        FunctionDefinition functionDefinition = functionsDao.getByUuid(uuid);
        if (functionDefinition == null) {
            throw new NoObjectFoundException("Function does not exist.");
        }
        // removeEntities takes an array of ids, so the single id is wrapped in a one-element
        // array.
        int[] functionIds = new int[]{functionDefinition.getId()};
        functionFacade.removeEntities(functionIds);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Export function.
     *
     * @param request  request
     * @param fileName fileName
     * @return Response
     */
    @POST
    @AddLinks
    @Path("/export")
    @ApiOperation(value = "Export function.", hidden = true)
    public Response exportFunction(@ApiParam("List of function uuid to export.") EntityExportRequest request, @ApiParam("Name of the file") @QueryParam("fileName") String fileName) {
        // Both the request body and a non-empty fileName are required before any lookup is made.
        if (request == null) {
            throw new InvalidRequestException("Function export request object should not be null.");
        }
        if (StringUtils.isEmpty(fileName)) {
            throw new InvalidRequestException("File name should not be null or empty.");
        }

        // Ids are collected in the order of the uuid list. The first unknown uuid, or a NETAPP
        // entry without the license, aborts the whole request before exportEntities is called, so
        // nothing is exported.
        List<Integer> entityIds = new ArrayList<Integer>();
        for (String uuid : request.getUuidList()) {
            FunctionDefinition functionDefinition = functionsDao.getByUuid(uuid);
            if (functionDefinition == null) {
                throw new InvalidRequestException("Function for uuid " + uuid + " is not found.");
            }

            // NETAPP-certified functions can be exported only when RestUtils reports a NetApp
            // license from wfaLicenseService.
            if (functionDefinition.getCertification().equals(Certification.NETAPP) && !RestUtils.isNetAppLicensed(wfaLicenseService)) {
                throw new InvalidRequestException("Not a netapp license.");
            }
            entityIds.add(functionDefinition.getId());
        }

        // The facade writes the export for all collected ids and returns the name it used, which
        // may differ from the requested fileName.
        String exportedFileName = functionFacade.exportEntities(entityIds, fileName);

        // Answers 303 See Other pointing at the download path; for a returned name "x" the
        // Location is built from "//download/x".
        return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
    }

    /**
     * Post method to test the functions expression.
     *
     * @param testRequest testRequest
     * @return response with the test result
     */
    @AddLinks
    @LinkResource(value = String.class, rel = "test")
    @POST
    @Path("/test_function_expression")
    @ApiOperation(value = "Tests the specified function expression", hidden = true)
    @IgnoreApiStats
    public Response testFunctionsExpression(@ApiParam("Function syntax test request object.") FunctionExpressionTestRequest testRequest) {
        // The request, its embedded function data and a non-empty test syntax are all required
        // before the tester is called.
        if (testRequest == null) {
            throw new InvalidRequestException("Function expression test request object should not be null.");
        }

        if (testRequest.getFunctionRepresentation() == null) {
            throw new InvalidRequestException("Function data should not be null.");
        }
        if (StringUtils.isEmpty(testRequest.getTestSyntax())) {
            throw new InvalidRequestException("Test syntax should not be null or empty.");
        }

        // The definition is converted but never saved, so its certification must name a
        // Certification constant and its version must be set, or convertToDB fails. The tester's
        // result is returned under the key "testresult".
        KeyAndValuePair result = new KeyAndValuePair("testresult",
                                                     testerFacade.testFunctionsExpression(convertToDB(testRequest.getFunctionRepresentation()), testRequest.getTestSyntax())
        );

        return Response.status(Response.Status.OK).entity(result).build();
    }

    // Shared by create and edit: it validates the version, converts the body and resolves the uuid
    // to the stored id. It then saves and returns the facade's int result, which both callers
    // ignore.
    private int saveFunction(FunctionRepresentation functionRepresentation, String saveAsName) {

        // The null check must come before the format check, since validateVersion receives the
        // version object and convertToDB dereferences it.
        if (functionRepresentation.getVersion() == null) {
            throw new InvalidRequestException("Version is required");
        }

        // Validate version
        if (!RestUtils.validateVersion(functionRepresentation.getVersion())) {
            // RestUtils.validateVersion decides the accepted format; this message describes it as
            // three dot-separated numeric groups.
            throw new InvalidRequestException("Invalid version format. Version should be in the format nnn.nnn.nnn");
        }

        FunctionDefinition convertedFunctionDefinition = convertToDB(functionRepresentation);

        // When a uuid is present it must already exist, and the stored id overrides any id in the
        // body, so the facade updates the right row. Create never reaches this branch because it
        // rejects a non-empty uuid.
        if (StringUtils.isNotEmpty(functionRepresentation.getUuid())) {
            FunctionDefinition functionDefinition = functionsDao.getByUuid(functionRepresentation.getUuid());
            if (functionDefinition == null) {
                throw new NoObjectFoundException("Function is not found for uuid: " + functionRepresentation.getUuid());
            }
            convertedFunctionDefinition.setId(functionDefinition.getId());
        }

        int result = 0;
        // A null or empty saveAsName means a plain save; any other value saves under that name
        // through saveEntityAs.
        if (StringUtils.isEmpty(saveAsName)) {
            result = functionFacade.saveEntity(convertedFunctionDefinition);
        } else {
            result = functionFacade.saveEntityAs(convertedFunctionDefinition, saveAsName);
        }

        return result;
    }

    // Copies each field into a new representation; the version is wrapped in a new Version built
    // from the entity's version object.
    private FunctionRepresentation convertToUI(FunctionDefinition functionDefinition) {
        FunctionRepresentation functionRepresentation = new FunctionRepresentation();
        functionRepresentation.setId(functionDefinition.getId());
        functionRepresentation.setUuid(functionDefinition.getUuid());
        functionRepresentation.setName(functionDefinition.getName());
        functionRepresentation.setDescription(functionDefinition.getDescription());
        // The certification enum is sent as its toString text; convertToDB reads it back with
        // valueOf, so the two must agree on constant names, for example "NETAPP" for
        // Certification.NETAPP.
        functionRepresentation.setCertification(functionDefinition.getCertification().toString());
        functionRepresentation.setArgumentNumber(functionDefinition.getArgumentNumber());
        functionRepresentation.setMvelDefinition(functionDefinition.getMvelDefinition());
        functionRepresentation.setVersion(new Version(functionDefinition.getVersionObject()));
        functionRepresentation.setLockedBy(functionDefinition.getLockedBy());
        functionRepresentation.setUpdatedBy(functionDefinition.getUpdatedBy());
        functionRepresentation.setUpdatedOn(functionDefinition.getUpdatedOn());
        return functionRepresentation;
    }

    // Builds a new, unsaved entity from the request rather than loading one. Callers such as
    // saveFunction and getEntityPreCheckVersion replace the id with the stored one when the uuid
    // resolves.
    private FunctionDefinition convertToDB(FunctionRepresentation functionRepresentation) {
        FunctionDefinition functionDefinition = new FunctionDefinition();
        functionDefinition.setId(functionRepresentation.getId());
        functionDefinition.setUuid(functionRepresentation.getUuid());
        functionDefinition.setName(functionRepresentation.getName());
        functionDefinition.setDescription(functionRepresentation.getDescription());
        // Enum valueOf requires an exact constant name: an unknown string raises
        // IllegalArgumentException and a null raises NullPointerException.
        functionDefinition.setCertification(Certification.valueOf(functionRepresentation.getCertification()));
        functionDefinition.setArgumentNumber(functionRepresentation.getArgumentNumber());
        functionDefinition.setMvelDefinition(functionRepresentation.getMvelDefinition());
        // Stores the version as its string form, so the callers' null checks on getVersion must
        // come before this conversion.
        functionDefinition.setVersion(functionRepresentation.getVersion().getVersionString());
        functionDefinition.setLockedBy(functionRepresentation.getLockedBy());
        functionDefinition.setUpdatedBy(functionRepresentation.getUpdatedBy());
        functionDefinition.setUpdatedOn(functionRepresentation.getUpdatedOn());
        return functionDefinition;
    }
}
