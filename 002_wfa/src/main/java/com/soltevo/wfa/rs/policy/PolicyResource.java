/*
 * Serves the policy REST endpoints under /policies: listing, fetching, creating, editing, cloning,
 * locking, unlocking, deleting and exporting policies, plus looking up their related workflows and
 * immediate parent info. Most endpoints take a client-facing UUID, resolve it to a stored Policy
 * through policyDao, and pass that Policy's numeric id to ServerPoliciesFacade, which does the
 * actual work. Data crosses between the wire model PolicyRepresentation and the persistence model
 * Policy only through transformToUI and transformToDB, which also convert the dictionary entry and
 * the policy properties with a WorkflowConverter built from dictionaryDao and schemeFacade. Create
 * and edit both go through savePolicy, which checks the required fields, maps a supplied UUID to
 * the stored id and picks a plain save or a save-as.
 */
package com.soltevo.wfa.rs.policy;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.policy.model.PolicyRepresentation;
import com.soltevo.wfa.rs.policy.model.RelatedWorkflowResult;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.rs.workflow.detail.module.PolicyProperty;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.ui.SchemeFacade;
import com.soltevo.wfa.ui.ServerPoliciesFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * Contains REST API's for operations on Policies.
 */
@Api(
        value = "PolicyResource",
        tags = "Designer:Policies",
        description = "Operations on policies")
@Path("/policies")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
@IgnoreApiStats
public class PolicyResource {
    // Facade that receives every mutating or export call; all of its calls here take numeric ids
    // or Policy objects, never UUIDs.
    @EJB
    private ServerPoliciesFacade policiesFacade;
    // Used only for getByUuid lookups; a null result is the signal that a UUID is unknown.
    @EJB
    private PolicyDao policyDao;
    // Passed, together with schemeFacade, into each WorkflowConverter that converts dictionary
    // entries and their properties in both directions.
    @EJB
    private DictionaryDao dictionaryDao;
    @EJB
    private SchemeFacade schemeFacade;
    // Consulted only during export, and only for policies certified as NETAPP.
    @EJB
    private WfaLicenseService wfaLicenseService;

    // Hands the new instance to SessionUtil.injectDependencies; the endpoints dereference the @EJB
    // fields without null checks, so this call must stay in the constructor.
    public PolicyResource() {
        SessionUtil.injectDependencies(this);
    }

    /**
     * Method to return all policies.
     *
     * @return List of policies
     */
    @AddLinks
    @LinkResource(rel = "list", value = PolicyRepresentation.class)
    @GET
    @ApiOperation(value = "Returns list of policies", notes = "Response contains list of policies.", response = PolicyRepresentation.class, hidden = true)
    public List<PolicyRepresentation> getAllPolicies() {
        // Each policy goes through transformToUI, so every element builds its own
        // WorkflowConverter instances; an empty result gives an empty JSON or XML list.
        List<Policy> policies = policiesFacade.getAllEntities();
        return policies.stream().map(this::transformToUI).collect(Collectors.toList());
    }

    /**
     * Method to return policy data for uuid.
     *
     * @param uuid Policy UUID
     * @return {@link PolicyRepresentation}
     */
    @AddLinks
    @LinkResource(rel = "self", value = PolicyRepresentation.class, pathParameters = "${uuid}")
    @GET
    @Path("/{uuid}")
    @ApiOperation(value = "Returns policy data by uuid", notes = "Response contains policy data.", response = PolicyRepresentation.class, hidden = true)
    public PolicyRepresentation getPolicyByUuid(@ApiParam(value = "UUID of the Policy.") @PathParam("uuid") String uuid) {
        Policy policy = policyDao.getByUuid(uuid);
        // An unknown UUID is reported as NoObjectFoundException rather than returning an empty
        // body.
        if (policy == null) {
            throw new NoObjectFoundException("Policy data for uuid: " + uuid + " is not found.");
        }

        return transformToUI(policy);
    }

    /**
     * Method to create new policy.
     *
     * @param policyRepresentation {@link PolicyRepresentation}
     * @return {@link Response}
     */
    @POST
    @AddLinks
    @LinkResource(value = PolicyRepresentation.class, rel = "create_policy")
    @ApiOperation(value = "Create a new policy", hidden = true)
    @IgnoreApiStats
    public Response createPolicy(@ApiParam(value = "Policy data.<br><br>this API will add the new policy.") PolicyRepresentation policyRepresentation) {
        if (policyRepresentation == null) {
            throw new InvalidRequestException("Policy data should not be null.");
        }

        // savePolicy treats a non-empty UUID as an update of an existing row, so a create request
        // carrying one is rejected here to stop it from overwriting that row.
        if (StringUtils.isNotEmpty(policyRepresentation.getUuid())) {
            throw new InvalidInputException("UUID can not be specified when creating a new policy.");
        }

        // The saved id returned by savePolicy is discarded, and the 201 body is the incoming
        // representation, which savePolicy only reads and never writes to.
        savePolicy(policyRepresentation, null);
        return Response.status(Response.Status.CREATED).entity(policyRepresentation).build();
    }

    /**
     * Method to edit policy data.
     *
     * @param policyRepresentation {@link PolicyRepresentation}
     * @param saveAsName Name to save.
     * @return {@link Response}
     */
    @PUT
    @AddLinks
    @Path("/{uuid}")
    @LinkResource(value = PolicyRepresentation.class, rel = "edit_policy", pathParameters = "${uuid}")
    @ApiOperation(value = "Edit an existing policy", hidden = true)
    @IgnoreApiStats
    public Response editPolicy(@ApiParam(value = "UUID of the Policy.") @PathParam("uuid") String uuid,
                               @ApiParam(value = "Policy data.<br><br>this API will edit the policy.") PolicyRepresentation policyRepresentation,
                               @ApiParam(value = "Policy name, to saveAs existing policy.") @QueryParam("saveAsName") String saveAsName) {
        if (policyRepresentation == null) {
            throw new InvalidRequestException("Policy data should not be null.");
        }

        // Edit is the reverse of create: the body must carry a UUID so savePolicy can find the
        // stored row.
        if (StringUtils.isEmpty(policyRepresentation.getUuid())) {
            throw new InvalidInputException("UUID should be present to edit Policy.");
        }
        // The UUID in the body is checked against the one in the path, so a request to /policies/A
        // cannot change policy B.
        RestUtils.throwIfUuidNotInPath(policyRepresentation.getUuid(), uuid);

        // A non-empty saveAsName makes savePolicy call saveEntityAs instead of saveEntity; the
        // response is 201 in both cases, the same as for create.
        savePolicy(policyRepresentation, saveAsName);
        return Response.status(Response.Status.CREATED).entity(policyRepresentation).build();
    }

    /**
     * To return immediate parent data for policy.
     *
     * @param policyRepresentation {@link PolicyRepresentation}
     * @return {@link List<ImmediateParentInfo>}
     */
    @AddLinks
    @LinkResource(rel = "list", value = ImmediateParentInfo.class)
    @POST
    @Path("/immediate_parent_info")
    @ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class, hidden = true)
    @IgnoreApiStats
    public List<ImmediateParentInfo> getEntityPreCheckVersion(@ApiParam(value = "Policy data.") PolicyRepresentation policyRepresentation) {
        if (policyRepresentation == null) {
            throw new InvalidRequestException("Policy data should not be null");
        }

        // transformToDB calls getVersion().getVersionString() without a null check, so this check
        // turns a missing version into a clear request error instead of a NullPointerException.
        if (policyRepresentation.getVersion() == null) {
            throw new InvalidRequestException("Version is required.");
        }

        Policy policy = transformToDB(policyRepresentation);
        // The UUID is optional here; when it is present, the stored row's id replaces any id sent
        // in the body, and when it is absent, the body's id is kept as it is.
        if (StringUtils.isNotEmpty(policyRepresentation.getUuid())) {
            Policy policyDb = policyDao.getByUuid(policyRepresentation.getUuid());
            if (policyDb == null) {
                throw new InvalidRequestException("Policy data not found for UUID: " + policyRepresentation.getUuid());
            }
            policy.setId(policyDb.getId());
        }
        // The facade returns its own domain ImmediateParentInfo objects, and each one is wrapped
        // in the REST ImmediateParentInfo type of the same simple name.
        List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = policiesFacade.saveEntityPreCheckVersion(policy);
        return immediateParentInfos.stream().map((immediateParentInfo) -> new ImmediateParentInfo(immediateParentInfo)).collect(Collectors.toList());
    }

    // Looks up the policy by UUID, asks the facade for a clone by numeric id, and returns that
    // clone in wire form.
    @AddLinks
    @LinkResource(rel = "cloned_data", value = PolicyRepresentation.class, pathParameters = "${uuid}")
    @GET
    @Path("/{uuid}/clone")
    @ApiOperation(value = "Returns policy by uuid for clone", notes = "Response contains policy.", response = PolicyRepresentation.class, hidden = true)
    @IgnoreApiStats
    public PolicyRepresentation getPolicyForClone(@ApiParam(value = "UUID of the entity") @PathParam("uuid") String uuid) {
        Policy policy = policyDao.getByUuid(uuid);
        if (policy == null) {
            throw new NoObjectFoundException("Policy data not found for UUID " + uuid);
        }

        // Whatever cloneEntity returns goes through transformToUI, so the caller sees the clone's
        // id, UUID and name as the facade set them.
        return transformToUI(policiesFacade.cloneEntity(policy.getId()));
    }

    /**
     * Method to lock Policy.
     *
     * @param uuid Policy UUID.
     * @return {@link Response}
     */
    @PUT
    @AddLinks
    @LinkResource(value = PolicyRepresentation.class, rel = "lock_policy", pathParameters = "${uuid}")
    @Path("/{uuid}/lock")
    @ApiOperation(value = "Lock policy by uuid", hidden = true)
    @IgnoreApiStats
    public Response lockPolicy(@ApiParam(value = "UUID of the policy") @PathParam("uuid") String uuid) {
        Policy policy = policyDao.getByUuid(uuid);
        if (policy == null) {
            throw new NoObjectFoundException("Policy data not found.");
        }

        // Locking works only through the numeric id; the response is 200 with no body.
        policiesFacade.lockEntity(policy.getId());
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Method to unlock policy.
     *
     * @param uuid Policy uuid
     * @return {@link Response}
     */
    @PUT
    @AddLinks
    @LinkResource(value = PolicyRepresentation.class, rel = "unlock_policy", pathParameters = "${uuid}")
    @Path("/{uuid}/unlock")
    @ApiOperation(value = "Unlock policy by uuid", hidden = true)
    @IgnoreApiStats
    public Response unlockPolicy(@ApiParam(value = "UUID of the Policy") @PathParam("uuid") String uuid) {
        Policy policy = policyDao.getByUuid(uuid);
        if (policy == null) {
            throw new NoObjectFoundException("Policy data not found.");
        }
        // Mirror of lockPolicy, which also returns 200 with no body on success.
        policiesFacade.unlockEntity(policy.getId());
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Method to remove policy.
     *
     * @param uuid Policy uuid
     * @return {@link Response}
     */
    @AddLinks
    @DELETE
    @Path("/{uuid}")
    @ApiOperation(value = "Remove the policy", hidden = true)
    @IgnoreApiStats
    public Response removePolicy(@ApiParam(value = "UUID of the policy") @PathParam("uuid") String uuid) {
        Policy policy = policyDao.getByUuid(uuid);
        if (policy == null) {
            throw new NoObjectFoundException("Policy data not found.");
        }
        // removeEntities takes an array of ids, so the single id is wrapped in a one-element
        // array.
        int[] policyIds = {policy.getId()};
        policiesFacade.removeEntities(policyIds);
        return Response.status(Response.Status.OK).build();
    }

    // Resolves every requested UUID to an id, checks licensing for NETAPP-certified policies,
    // exports them all into one file, and redirects the client to download it.
    @POST
    @AddLinks
    @Path("/export")
    @ApiOperation(value = "Export policy.", hidden = true)
    @IgnoreApiStats
    public Response exportPolicy(@ApiParam(value = "List of policy uuid to export.") EntityExportRequest request,
                                 @ApiParam(value = "Name of the file") @QueryParam("fileName") String fileName) {
        if (request == null) {
            throw new InvalidRequestException("Policy export request object should not be null.");
        }

        if (StringUtils.isEmpty(fileName)) {
            throw new InvalidRequestException("File name should not be null or empty.");
        }
        List<Integer> entityIds = new ArrayList<>();
        // Each UUID is checked before anything is exported, so one unknown UUID or one unlicensed
        // NETAPP policy aborts the whole export.
        for (String uuid : request.getUuidList()) {
            Policy policy = policyDao.getByUuid(uuid);
            if (policy == null) {
                throw new NoObjectFoundException("Policy for uuid " + uuid + " is not found.");
            }

            // Only NETAPP-certified policies need the license check; policies with any other
            // certification are added without consulting the license service.
            if (policy.getCertification().equals(Certification.NETAPP)) {
                if (!RestUtils.isNetAppLicensed(wfaLicenseService)) {
                    throw new InvalidRequestException("Not a netapp license.");
                }
            }

            // Ids are collected in the same order as the request's UUID list; an empty list
            // reaches exportEntities as an empty id list.
            entityIds.add(policy.getId());
        }


        String exportedFileName = policiesFacade.exportEntities(entityIds, fileName);
        // Answers 303 See Other with a Location under //download/ built from the file name the
        // facade returns, rather than sending the file in this response.
        return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
    }

    /**
     * Method to return workflows using the policy.
     *
     * @param uuid Policy uuid
     * @return {@link RelatedWorkflowResult}
     */
    @AddLinks
    @LinkResource(rel = "self", value = RelatedWorkflowResult.class, pathParameters = "${uuid}")
    @GET
    @Path("/related_workflows/{uuid}")
    @ApiOperation(value = "Returns workflow names by policy uuid", notes = "Response contains workflow names.", response = RelatedWorkflowResult.class, hidden = true)
    public RelatedWorkflowResult getRelatedWorkflowsByPolicyUuid(@ApiParam(value = "UUID of the Policy.") @PathParam("uuid") String uuid) {
        Policy policy = policyDao.getByUuid(uuid);
        if (policy == null) {
            throw new NoObjectFoundException("Policy data for uuid: " + uuid + " is not found.");
        }

        // The facade returns workflow names for the policy's numeric id, and they are wrapped
        // unchanged in RelatedWorkflowResult.
        List<String> relatedWorkflows = policiesFacade.getRelatedWorkflows(policy.getId());
        return new RelatedWorkflowResult(relatedWorkflows);
    }

    // Shared by create and edit: it checks name, dictionary entry and version in that order,
    // converts the request to a Policy, and returns the facade's integer result.
    private int savePolicy(PolicyRepresentation policyRepresentation, String saveAsName) {
        if (StringUtils.isEmpty(policyRepresentation.getName())) {
            throw new InvalidRequestException("Policy Name is required.");
        }

        if (policyRepresentation.getDictionaryEntryDetail() == null) {
            throw new InvalidRequestException("Dictionary entry data required.");
        }

        if (policyRepresentation.getVersion() == null) {
            throw new InvalidRequestException("Version is required.");
        }

        // Format check on the version; the error message states the expected nnn.nnn.nnn pattern.
        if (!RestUtils.validateVersion(policyRepresentation.getVersion())) {
            throw new InvalidRequestException("Invalid version format. Version should be in the format nnn.nnn.nnn");
        }

        Policy policy = transformToDB(policyRepresentation);
        // With a UUID, the stored row's id overwrites whatever id the body carried, so the client
        // cannot point an update at another row by sending a different id.
        if (StringUtils.isNotEmpty(policyRepresentation.getUuid())) {
            Policy policyDb = policyDao.getByUuid(policyRepresentation.getUuid());
            if (policyDb == null) {
                throw new InvalidRequestException("Policy data not found for UUID: " + policyRepresentation.getUuid());
            }
            policy.setId(policyDb.getId());
        }

        int result = 0;
        // A null or empty saveAsName both choose the plain saveEntity path, because
        // StringUtils.isEmpty treats them the same.
        if (StringUtils.isEmpty(saveAsName)) {
            result = policiesFacade.saveEntity(policy);
        } else {
            result = policiesFacade.saveEntityAs(policy, saveAsName);
        }

        return result;
    }

    // Copies the scalar fields one by one; the stored version string is wrapped first in the
    // common entity Version and then in the REST Version type.
    private PolicyRepresentation transformToUI(Policy policy) {
        PolicyRepresentation policyRepresentation = new PolicyRepresentation();
        policyRepresentation.setId(policy.getId());
        policyRepresentation.setUuid(policy.getUuid());
        policyRepresentation.setName(policy.getName());
        policyRepresentation.setDescription(policy.getDescription());
        policyRepresentation.setCertification(policy.getCertification());
        policyRepresentation.setLockedBy(policy.getLockedBy());
        policyRepresentation.setUpdatedBy(policy.getUpdatedBy());
        policyRepresentation.setUpdatedOn(policy.getUpdatedOn());
        policyRepresentation.setVersion(new Version(new com.soltevo.wfa.common.entity.Version(policy.getVersion())));

        // A policy without a dictionary entry leaves dictionaryEntryDetail null instead of
        // failing.
        if (policy.getDictionaryEntry() != null) {
            policyRepresentation.setDictionaryEntryDetail(new WorkflowConverter(dictionaryDao, schemeFacade).fromEntity(policy.getDictionaryEntry()));
        }

        // Properties are gathered with Collectors.toSet, so their order is not kept, and elements
        // equal under the REST PolicyProperty's equals collapse into one.
        if (policy.getPolicyProperties() != null) {
            policyRepresentation.setPolicyProperties(
                    policy.getPolicyProperties().stream().map(this::transformPolicyPropertyToUI).collect(Collectors.toSet()));
        }

        return policyRepresentation;
    }

    // Builds a new WorkflowConverter for each property it converts, in the same way as
    // transformToUI does for the dictionary entry.
    private PolicyProperty transformPolicyPropertyToUI(com.soltevo.wfa.finders.model.policies.PolicyProperty policyPropertyDb) {
        PolicyProperty policyProperty = new PolicyProperty();
        policyProperty.setId(policyPropertyDb.getId());
        policyProperty.setValue(policyPropertyDb.getValue());
        policyProperty.setDictionaryEntryProperty(new WorkflowConverter(dictionaryDao, schemeFacade).fromEntity(policyPropertyDb.getDictionaryEntryProperty()));
        return policyProperty;
    }

    // Inverse of transformToUI; both callers check that the version is non-null before calling,
    // because getVersionString is called on it directly.
    private Policy transformToDB(PolicyRepresentation policyRepresentation) {
        Policy policy = new Policy();
        policy.setId(policyRepresentation.getId());
        policy.setUuid(policyRepresentation.getUuid());
        policy.setName(policyRepresentation.getName());
        policy.setDescription(policyRepresentation.getDescription());
        policy.setCertification(policyRepresentation.getCertification());
        policy.setLockedBy(policyRepresentation.getLockedBy());
        policy.setUpdatedBy(policyRepresentation.getUpdatedBy());
        policy.setUpdatedOn(policyRepresentation.getUpdatedOn());
        policy.setVersion(policyRepresentation.getVersion().getVersionString());

        if (policyRepresentation.getDictionaryEntryDetail() != null) {
            policy.setDictionaryEntry(new WorkflowConverter(dictionaryDao, schemeFacade).toEntity(policyRepresentation.getDictionaryEntryDetail()));
        }

        // Properties go into a TreeSet ordered by PolicyPropertyComparator; when two properties
        // compare as equal, only the first one added is kept.
        if (policyRepresentation.getPolicyProperties() != null) {
            policy.setPolicyProperties(policyRepresentation.getPolicyProperties().stream().map(this::transformPolicyPropertyToDB)
                    .collect(Collectors.toCollection(() -> new TreeSet<>(new com.soltevo.wfa.finders.model.policies.PolicyProperty.PolicyPropertyComparator()))));
        }

        return policy;
    }

    // Mirror of transformPolicyPropertyToUI, using WorkflowConverter.toEntity for the dictionary
    // entry property.
    private com.soltevo.wfa.finders.model.policies.PolicyProperty transformPolicyPropertyToDB(PolicyProperty policyProperty) {
        com.soltevo.wfa.finders.model.policies.PolicyProperty policyPropertyDb = new com.soltevo.wfa.finders.model.policies.PolicyProperty();
        policyPropertyDb.setId(policyProperty.getId());
        policyPropertyDb.setValue(policyProperty.getValue());
        policyPropertyDb.setDictionaryEntryProperty(new WorkflowConverter(dictionaryDao, schemeFacade).toEntity(policyProperty.getDictionaryEntryProperty()));
        return policyPropertyDb;
    }
}
