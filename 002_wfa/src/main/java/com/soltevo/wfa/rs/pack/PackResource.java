/*
 * Serves the /packs REST endpoints, restricted to the architect role, for listing, reading,
 * creating, editing, removing, importing and exporting packs and for managing which entities
 * belong to a pack. Each endpoint checks its input, resolves pack UUIDs to stored packs through
 * packDao, and hands the work to packFacade using database ids. Entity UUIDs arrive with a type
 * string, and getEntityId turns the pair into an id by choosing one of the injected entity DAOs.
 * Results come back as domain objects and are mapped into the REST model by convert,
 * convertPackMembers and convertPackMemberInfoFromDb before being returned.
 */
package com.soltevo.wfa.rs.pack;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.common.ArrayToListConverter;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.backup.model.DarEntityInfo;
import com.soltevo.wfa.rs.backup.model.DependencyMismatchInfo;
import com.soltevo.wfa.rs.backup.model.ImportEntityRepresentation;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.pack.model.EntityInfo;
import com.soltevo.wfa.rs.pack.model.Pack;
import com.soltevo.wfa.rs.pack.model.PackMemberInfo;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.PackFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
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
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

import static javax.ws.rs.core.Response.Status.CREATED;

/**
 * The class-level RolesAllowed applies to every method; the per-method RolesAllowed annotations
 * below name the same single role, so they grant no wider access.
 */
@Api(value = "PackResource", tags = "Designer:Packs", description = "Operations about WFA packs")
@Path("/packs")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@RolesAllowed("architect")
public class PackResource {

    // Source of stored packs by UUID and of member lists for display; it is also passed into the
    // model converters so they can resolve references.
    @EJB
    private PackDao packDao;

    // Performs the actual pack operations (save, lock, import, export, membership), all keyed by
    // the numeric ids that this resource looks up first.
    @EJB
    private PackFacade packFacade;

    // This DAO and the entity DAOs below it are used only by getEntityId, which picks one of them
    // from the entityType string.
    @EJB
    private SchemeDao schemeDao;

    @EJB
    private TabularWorkflowDao tabularWorkflowDao;

    @EJB
    private FinderDao finderDao;

    @EJB
    private FilterDao filterDao;

    @EJB
    private CommandDao commandDao;

    @EJB
    private FunctionsDao functionsDao;

    @EJB
    private DictionaryDao dictionaryDao;

    @EJB
    private CacheQueryDao cacheQueryDao;

    @EJB
    private CategoryDao categoryDao;

    @EJB
    private RemoteSystemTypeDao remoteSystemTypeDao;

    @EJB
    private PolicyDao policyDao;

    @EJB
    private DataProviderTypeDao dataProviderTypeDao;

    // Consulted only by exportPack, through RestUtils, when a requested pack carries the
    // certification that needs a matching license.
    @EJB
    private WfaLicenseService wfaLicenseService;


    // Fields are filled by SessionUtil.injectDependencies rather than left to the container, so
    // they are ready once construction finishes.
    public PackResource() {
        SessionUtil.injectDependencies(this);
    }

    // Lists every stored pack. If skipPackMember is absent, JAX-RS binds it to false, so members
    // are included by default and each pack costs an extra member query.
    @AddLinks
    @LinkResource(rel = "list", value = Pack.class)
    @GET
    @ApiOperation(value = "Returns the list of Packs on the system", response = Pack.class)
    public List<Pack> getAllPacks(@ApiParam(value = "Flag to decide packmember is a part of result or not, ") @QueryParam("skipPackMember") boolean skipPackMember) {
        // Insertion order follows the order returned by packDao.getAll.
        List<Pack> result = new LinkedList<>();
        List<com.soltevo.wfa.packs.Pack> packsFromDao = packDao.getAll();
        for (com.soltevo.wfa.packs.Pack packFromDao : packsFromDao) {
            result.add(convert(packFromDao, skipPackMember));
        }
        return result;
    }

    @GET
    @Path("/dependencies")
    @ApiOperation(value = "Verify dependencies.", response = DependencyMismatchInfo.class, hidden = true)
    @IgnoreApiStats
    public List<DependencyMismatchInfo> verifyDarDependenciesFromServerFolder(@ApiParam(value = "Directory on the server, from which the Pack will be imported", required = true) @QueryParam("packDirectory") String packDirectory) {
        // The facade inspects the server directory and reports each dependency that the pack there
        // expects, with what is actually installed.
        List<com.soltevo.wfa.packs.DependencyMismatchInfo> dependencyMismatchInfos = packFacade.verifyDarDependenciesFromServerFolder(packDirectory);
        // An empty or null report becomes a null return, which JAX-RS sends as 204 No Content
        // rather than as an empty list.
        if (dependencyMismatchInfos == null || dependencyMismatchInfos.size() == 0) {
            return null;
        }

        // Each mismatch is copied field by field into the REST model; packDao is passed so the
        // model can resolve the pack details it is given.
        return dependencyMismatchInfos
                .stream()
                .map(dependencyMismatchInfo -> new DependencyMismatchInfo()
                        .convert(
                                dependencyMismatchInfo.isDependencyMet(),
                                dependencyMismatchInfo.getDependencyMismatchType(),
                                dependencyMismatchInfo.getExpectedPackDetails(),
                                dependencyMismatchInfo.getProvidedPackDetails(),
                                packDao)
                ).collect(Collectors.toList());
    }

    @GET
    @Path("/entity_info")
    @ApiOperation(value = "Get entities from server folder.", response = DarEntityInfo.class, hidden = true)
    @IgnoreApiStats
    public List<DarEntityInfo> getEntitiesFromServerFolder(@ApiParam(value = "Directory on the server, from which the Pack will be imported", required = true) @QueryParam("packDirectory") String packDirectory) {
        // Reads the pack contents in the server directory without importing them, including
        // whether each entity already exists and at which version.
        List<com.soltevo.wfa.ui.domain.dar.DarEntityInfo> darEntityInfos = packFacade.getEntitiesFromServerFolder(packDirectory);
        // As with the dependency check, no entities yields a null result and so a 204 response.
        if (darEntityInfos == null || darEntityInfos.size() == 0) {
            return null;
        }

        // The certification enum is sent as its constant name, and the state, existing version,
        // archive version and platform flag are carried over unchanged.
        return darEntityInfos
                .stream()
                .map(darObjectName -> new DarEntityInfo(
                        darObjectName.getType(),
                        darObjectName.getName(),
                        darObjectName.getUuid(),
                        darObjectName.getCertification().name(),
                        darObjectName.getExistenceState(),
                        darObjectName.getExistingVersion(),
                        darObjectName.getDarVersion(),
                        darObjectName.getPlatformCompatible())
                ).collect(Collectors.toList());
    }

    // Single-pack lookup; unlike getAllPacks it always includes the member list.
    @GET
    @Path("/{uuid}")
    @LinkResource(value = Pack.class, rel = "self", pathParameters = "${uuid}")
    @AddLinks
    @ApiOperation(value = "Returns the Pack with the given UUID", notes = "Response contains the Pack element.", response = Pack.class)
    public Pack getPack(@ApiParam("UUID of the Pack") @PathParam("uuid") String uuid) {
        com.soltevo.wfa.packs.Pack packFromDb = packDao.getByUuid(uuid);

        // An unknown UUID is reported as InvalidUUIDException instead of returning an empty pack.
        if (packFromDb == null) {
            throw new InvalidUUIDException("Pack with uuid: " + uuid + " wasn't found.");
        }

        return convert(packFromDb, false);
    }

    // Unlocking is done on a GET; the pack id from the UUID lookup is what the facade acts on.
    @GET
    @Path("/{uuid}/unlock")
    @RolesAllowed({"architect"})
    @AddLinks
    @ApiOperation(value = "Unlocks the Pack and the pack members", notes = "Response contains the unlocked Pack element.", response = Pack.class)
    public Pack unlockPack(@ApiParam("UUID of the Pack to unlock") @PathParam("uuid") String uuid) {
        com.soltevo.wfa.packs.Pack packFromDb = packDao.getByUuid(uuid);

        if (packFromDb == null) {
            throw new InvalidUUIDException("Pack with uuid: " + uuid + " wasn't found.");
        }

        // The facade changes state in storage, so the already-loaded packFromDb object may be out
        // of date afterwards.
        packFacade.unlockEntity(packFromDb.getId());
        // Re-reads the pack by UUID so the returned representation, including lockedBy, reflects
        // the state after unlocking.
        return convert(packDao.getByUuid(uuid), false);
    }

    @POST
    @Path("/folder")
    @RolesAllowed({"architect"})
    @ApiOperation(value = "Imports the Pack from the given server folder", notes = "Response contains the list of ImportEntityRepresentation elements.", response = ImportEntityRepresentation.class)
    public List<ImportEntityRepresentation> importFromServerFolder(@ApiParam(value = "Directory on the server, from which the Pack will be imported", required = true) @QueryParam("packDirectory") String packDirectory) {
        // Checked before calling the facade, so null and "" both fail with InvalidInputException.
        if (StringUtils.isEmpty(packDirectory))
            throw new InvalidInputException("'packDirectory' was not provided.");

        List<com.soltevo.wfa.ui.domain.dar.DarEntityInfo> entityInfos = packFacade.importFromServerFolder(packDirectory);
        // The facade's list is copied into an array so ArrayToListConverter can map each element
        // to ImportEntityRepresentation.
        return new ArrayToListConverter().convert(entityInfos.toArray(new com.soltevo.wfa.ui.domain.dar.DarEntityInfo[entityInfos.size()]), ImportEntityRepresentation.class);
    }

    // The link constraint offers this export link on a Pack only when its certification is NONE;
    // the method itself does not check certification.
    @GET
    @Path("/folder/{uuid}")
    @LinkResource(rel = "exportToServerFolder", value = Pack.class, constraint = "${(certification eq 'NONE')}", pathParameters = "${uuid}")
    @AddLinks
    @RolesAllowed({"architect"})
    @ApiOperation(value = "Exports the specified Pack to the given server folder", notes = "Response contains the Pack element.", response = Pack.class)
    public Pack exportToServerFolder(@ApiParam("UUID of the Pack to be exported") @PathParam("uuid") String uuid, @ApiParam(value = "Directory on the server, to which the Pack will be exported", required = true) @QueryParam("packDirectory") String packDirectory) {
        // The directory is checked before the pack lookup, so a missing directory is reported even
        // when the UUID is also unknown.
        if (StringUtils.isEmpty(packDirectory))
            throw new InvalidInputException("'packDirectory' was not provided.");

        com.soltevo.wfa.packs.Pack packFromDb = packDao.getByUuid(uuid);
        if(packFromDb == null) {
            throw new InvalidUUIDException("Pack with uuid: " + uuid + " wasn't found.");
        }

        // Export is keyed by the pack's database id, not its UUID.
        packFacade.exportToServerFolder(packFromDb.getId(), packDirectory);
        // Re-reads the pack so any fields the export updated appear in the response.
        return convert(packDao.getByUuid(uuid), false);
    }

    // Returns the packs that the facade considers able to take the given entity; entityType
    // selects the DAO used to resolve entityUuid.
    @AddLinks
    @LinkResource(rel = "list", value = Pack.class, pathParameters = "${uuid}")
    @GET
    @Path("/{entity_uuid}/eligible_packs")
    @ApiOperation(value = "Returns the list of Packs on the system", response = Pack.class, hidden = true)
    public Set<Pack> getEligiblePacksForEntity(@ApiParam("UUID of the entity") @PathParam("entity_uuid") String entityUuid,
                                              @ApiParam("Type of the entity") @QueryParam("entityType") String entityType) {
        if(StringUtils.isEmpty(entityType)) {
            throw new InvalidRequestException("Entity type should not be null or empty");
        }

        // Throws for an unsupported type or an unknown UUID before any pack query runs.
        int entityId = getEntityId(entityUuid, entityType);
        Set<com.soltevo.wfa.packs.Pack> packsDB = packFacade.getEligiblePacksForEntity(entityId,entityType);
        Set<Pack> packs = null;

        // A null set from the facade is passed through as a null result, giving a 204 response.
        if (packsDB != null) {
            // Null elements are kept as null instead of being converted; collecting into a set
            // leaves at most one null entry.
            packs = packsDB.stream().map(pack -> pack != null ? convert(pack, false) : null).collect(Collectors.toSet());
        }
        return packs;
    }

    // Lists the entities that the given entity depends on, as displayed relative to one pack.
    @AddLinks
    @LinkResource(rel = "list", value = PackMemberInfo.class, pathParameters = "${uuid}")
    @GET
    @Path("/{entity_uuid}/dependent_entities")
    @ApiOperation(value = "Returns the list of dependent entities", response = PackMemberInfo.class, hidden = true)
    public Set<PackMemberInfo> getDependentEntitiesForDisplay(@ApiParam("UUID of the entity") @PathParam("entity_uuid") String entityUuid,
                                                              @ApiParam("Type of the entity") @QueryParam("entityType") String entityType,
                                                              @ApiParam("UUID of the pack") @QueryParam("packUUID") String packUUID) {
        if(StringUtils.isEmpty(entityType)) {
            throw new InvalidRequestException("Entity type should not be null or empty");
        }

        // The pack is resolved before the entity, so an unknown pack UUID is reported even when
        // the entity UUID is also unknown.
        com.soltevo.wfa.packs.Pack packFromDao = packDao.getByUuid(packUUID);

        if (packFromDao == null) {
            throw new InvalidUUIDException("Pack with uuid: " + packUUID + " wasn't found.");
        }

        int entityId = getEntityId(entityUuid, entityType);
        // The facade results are reduced to name, class name, description and version for display.
        return packFacade.getDependentEntitiesForDisplay(entityId, entityType, packFromDao.getId())
                .stream().map(packMemberInfo -> convertPackMemberInfoFromDb(packMemberInfo))
                .collect(Collectors.toSet());
    }

    // Adds the resolved entity to the resolved pack; the checks follow the same order as
    // getDependentEntitiesForDisplay.
    @AddLinks
    @POST
    @Path("/{entity_uuid}/add_entity_to_pack")
    @ApiOperation(value = "Add entity to pack", hidden = true)
    public Response addEntityToPack(@ApiParam("UUID of the entity") @PathParam("entity_uuid") String entityUuid,
                                              @ApiParam("Type of the entity") @QueryParam("entityType") String entityType,
                                              @ApiParam("UUID of the pack") @QueryParam("packUUID") String packUUID) {
        if(StringUtils.isEmpty(entityType)) {
            throw new InvalidRequestException("Entity type should not be null or empty");
        }

        com.soltevo.wfa.packs.Pack packFromDao = packDao.getByUuid(packUUID);

        if (packFromDao == null) {
            throw new InvalidUUIDException("Pack with uuid: " + packUUID + " wasn't found.");
        }

        int entityId = getEntityId(entityUuid, entityType);
        // Returns 200 with no body once the facade call finishes; failures surface only as
        // exceptions from the facade.
        packFacade.addEntityToPack(entityId, entityType, packFromDao.getId());

        return Response.status(Response.Status.OK).build();
    }

    // Lists every pack that currently includes the given entity, with members included for each
    // pack.
    @AddLinks
    @LinkResource(rel = "list", value = Pack.class, pathParameters = "${uuid}")
    @GET
    @Path("/{entity_uuid}/packs_containing_entity")
    @ApiOperation(value = "Returns the list of packs contain given entity", response = Pack.class, hidden = true)
    public List<Pack> getPacksContainingEntity(@ApiParam("UUID of the entity") @PathParam("entity_uuid") String entityUuid,
                                              @ApiParam("Type of the entity") @QueryParam("entityType") String entityType) {
        if(StringUtils.isEmpty(entityType)) {
            throw new InvalidRequestException("Entity type should not be null or empty");
        }

        int entityId = getEntityId(entityUuid, entityType);
        // The facade's result is used directly, so a null list from it would fail here instead of
        // returning null.
        return packFacade.getPacksContainingEntity(entityId,entityType).stream()
                .map(pack -> convert(pack, false))
                .collect(Collectors.toList());
    }

    // Removes the membership of one entity in one pack; the pack itself is left in place.
    @AddLinks
    @DELETE
    @Path("/{entity_uuid}/remove_pack_from_entity")
    @ApiOperation(value = "Remove pack from given entity", hidden = true)
    public Response removeEntityFromPack(@ApiParam("UUID of the entity") @PathParam("entity_uuid") String entityUuid,
                               @ApiParam("Type of the entity") @QueryParam("entityType") String entityType, @ApiParam("UUID of the pack") @QueryParam("packUUID") String packUUID) {
        // Here the pack lookup runs before the entityType check, but an empty type is still
        // rejected before the missing-pack check.
        com.soltevo.wfa.packs.Pack packFromDao = packDao.getByUuid(packUUID);
        if(StringUtils.isEmpty(entityType)) {
            throw new InvalidRequestException("Entity type should not be null or empty");
        }

        if (packFromDao == null) {
            throw new InvalidUUIDException("Pack with uuid: " + packUUID + " wasn't found.");
        }

        int entityId = getEntityId(entityUuid, entityType);
        // Like the other membership calls, this works on database ids obtained from the two
        // lookups above.
        packFacade.removeEntityFromPack(entityId, entityType, packFromDao.getId());
        return Response.status(Response.Status.OK).build();
    }

    // Creates a pack from the request body; the server assigns the identity, so the body must not
    // carry a UUID.
    @POST
    @AddLinks
    @LinkResource(value = Pack.class, rel = "create_pack")
    @ApiOperation(value = "Create a new Pack", hidden = true)
    @IgnoreApiStats
    public Response createPack( @ApiParam(value = "Pack data.<br><br>this API will create the new pack.") Pack pack) {

        if (pack == null) {
            throw new InvalidRequestException("Pack data should not be null");
        }
        // Any non-empty UUID in the body is refused, so clients cannot choose or reuse an
        // identity.
        if (StringUtils.isNotEmpty(pack.getUuid())) {
            throw new InvalidInputException("UUID cannot be specified when creating a new pack");
        }

        // A null saveAsName makes savePack take the plain saveEntity path.
        savePack(pack, null);

        // Responds 201 with the submitted object itself; the id returned by savePack is not placed
        // into it, so the body reflects the request as sent.
        return Response.status(CREATED).entity(pack).build();
    }

    // Updates the pack at the path UUID, or, when saveAsName is given, saves its content under
    // that new name through saveEntityAs.
    @PUT
    @AddLinks
    @LinkResource(value = Pack.class, rel = "edit_pack", pathParameters = "${uuid}")
    @Path("/{uuid}")
    @ApiOperation(value = "Edit an existing Pack", hidden = true)
    @IgnoreApiStats
    public Response editPack(@PathParam("uuid") String uuid, @ApiParam(value = "Pack data.<br><br>this API will edit an existing pack.") Pack pack,
                             @ApiParam(value = "Pack name, to saveAs existing Pack.") @QueryParam("saveAsName")  String saveAsName) {

        if (pack == null) {
            throw new InvalidRequestException("Pack data should not be null");
        }
        // The body must carry a UUID, and it is compared with the path UUID on the next line.
        if (StringUtils.isEmpty(pack.getUuid())) {
            throw new InvalidInputException("UUID should be present to edit Pack.");
        }
        // RestUtils checks the body UUID against the path UUID before anything is loaded.
        RestUtils.throwIfUuidNotInPath(pack.getUuid(), uuid);

        // The stored copy is loaded only to confirm that the pack exists; the save below uses the
        // body data.
        com.soltevo.wfa.packs.Pack packDB = packDao.getByUuid(uuid);

        if (packDB == null) {
            throw new InvalidRequestException("Pack for uuid " + uuid + " is not found.");
        }

        // Field validation (name, version, author, description) happens inside savePack, after the
        // existence check.
        savePack(pack, saveAsName);

        return Response.status(CREATED).entity(pack).build();
    }

    // Deletes one pack, looked up by UUID, through the facade's bulk removal call.
    @AddLinks
    @DELETE
    @Path("/{uuid}")
    @ApiOperation(value = "Remove the pack", hidden = true)
    @IgnoreApiStats
    public Response removePack(@ApiParam("UUID of the pack") @PathParam("uuid") String uuid) {
        com.soltevo.wfa.packs.Pack pack = packDao.getByUuid(uuid);
        if (pack == null) {
            throw  new InvalidRequestException("Pack does not exist");
        }
        // removeEntities accepts an array of ids, so the single id is wrapped in a one-element
        // array.
        int[] packIds = new int[]{pack.getId()};
        packFacade.removeEntities(packIds);
        return Response.status(Response.Status.OK).build();
    }

    // Exports one or more packs to a file and redirects the client to the download location.
    @POST
    @AddLinks
    @Path("/export")
    @ApiOperation(value = "Export packs.", hidden = true)
    @IgnoreApiStats
    public Response exportPack(@ApiParam(value = "List of pack uuid to export pack.") EntityExportRequest request,
                               @ApiParam(value = "Name of the file") @QueryParam("fileName") String fileName) {

        // Both the request and the file name are validated before any pack is looked up.
        if (request == null) {
            throw new InvalidRequestException("Pack export request object should not be null.");
        }
        if (StringUtils.isEmpty(fileName)) {
            throw new InvalidRequestException("File name should not be null or empty.");
        }
        List<Integer> entityIds = new ArrayList<>();
        // Every UUID is resolved before exporting; the first unknown UUID aborts the whole request
        // and nothing is exported.
        for(String uuid : request.getUuidList()){
            com.soltevo.wfa.packs.Pack pack = packDao.getByUuid(uuid);
            if(pack == null) {
                throw new InvalidRequestException("Pack for uuid " + uuid + " is not found.");
            }
            // Packs with this specific certification can be exported only when RestUtils reports a
            // matching license from wfaLicenseService; a null certification skips the check.
            if(pack.getCertification()!=null && pack.getCertification().equals(Certification.NETAPP) && !RestUtils.isNetAppLicensed(wfaLicenseService)){
                throw new InvalidRequestException("Not a netapp license.");
            }
            // Ids keep the order of the request's UUID list, so a list of two UUIDs gives an id
            // list of two, in the same order.
            entityIds.add(pack.getId());
        }

        // The facade writes the export and returns the name it actually used, which may differ
        // from the requested fileName.
        String exportedFileName = packFacade.exportEntities(entityIds, fileName);
        // Responds 303 See Other with a location built from the returned name under //download/,
        // so the client fetches the file with a separate request.
        return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
    }

    // Dry run before saving: the facade works out the immediate parent information for the pack at
    // its proposed version, and nothing is saved here.
    @AddLinks
    @LinkResource(rel = "list", value = ImmediateParentInfo.class)
    @POST
    @Path("/immediate_parent_info")
    @ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class, hidden = true)
    @IgnoreApiStats
    public List<ImmediateParentInfo> getEntityPreCheckVersion(@ApiParam(value = "Pack data.<br><br>this API will get Immediate parent info.") Pack pack) {
        if (pack == null) {
            throw new InvalidRequestException("Pack data should not be null");
        }
        // A version is required because the check is about version relationships; name and other
        // fields are not validated here.
        if (pack.getVersion() == null) {
            throw new InvalidRequestException("Version is required");
        }
        // For an existing pack, its stored id is copied onto the request object so the converted
        // domain pack refers to the stored row; a new pack with no UUID skips this.
        if (StringUtils.isNotEmpty(pack.getUuid())) {
            com.soltevo.wfa.packs.Pack packDb = packDao.getByUuid(pack.getUuid());
            if (packDb == null) {
                throw new InvalidUUIDException("Pack with uuid: " + pack.getUuid() + " wasn't found.");
            }
            pack.setId(packDb.getId());
        }

        // The model's convert builds the domain object with packDao's help and returns it under a
        // general type, hence the cast.
        com.soltevo.wfa.packs.Pack convertedPack = (com.soltevo.wfa.packs.Pack) new Pack().convert(pack, packDao);

        List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = packFacade.saveEntityPreCheckVersion(convertedPack);
        // Each domain result is wrapped one to one in the REST ImmediateParentInfo, keeping the
        // facade's order.
        return immediateParentInfos.stream()
                .map(immediateParentInfo -> new ImmediateParentInfo(immediateParentInfo))
                .collect(Collectors.toList());
    }

    // Shared by createPack and editPack. It requires non-empty name, author and description and a
    // non-null version, checked in that order so the first missing field is the one reported.
    private int savePack(Pack pack, String saveAsName) {
        if (StringUtils.isEmpty(pack.getName())) {
            throw new InvalidRequestException("Name is required");
        }
        if (pack.getVersion() == null) {
            throw new InvalidRequestException("Version is required");
        }
        if (StringUtils.isEmpty(pack.getAuthor())) {
            throw new InvalidRequestException("Author is required");
        }
        if (StringUtils.isEmpty(pack.getDescription())) {
            throw new InvalidRequestException("Description is required");
        }

        // Conversion runs only after validation, so the facade never receives a pack without these
        // four fields.
        com.soltevo.wfa.packs.Pack convertedPack = (com.soltevo.wfa.packs.Pack) new Pack().convert(pack, packDao);
        int saveResult = 0;
        // An empty or null saveAsName means a normal save; any other value saves a copy under that
        // name. For example, "" takes saveEntity and "Copy1" takes saveEntityAs.
        if(StringUtils.isEmpty(saveAsName)) {
            saveResult = packFacade.saveEntity(convertedPack);
        } else {
            saveResult = packFacade.saveEntityAs(convertedPack, saveAsName);
        }
        return saveResult;
    }

    // Maps an entity type name to the DAO that stores that type, then looks the UUID up there. For
    // example, "ScriptDataProviderType" and "SqlDataProviderType" both use dataProviderTypeDao,
    // and "Workflow" falls to the default and throws.
    private int getEntityId(String uuid, String entityType) {
        Object o = null;
        // Switching on a String uses equals, so matching is case-sensitive and a null entityType
        // throws NullPointerException; callers reject empty types first.
        switch (entityType) {
            case "TabularWorkflow":
                o = tabularWorkflowDao;
                break;
            case "Finder":
                o = finderDao;
                break;
            case "Filter":
                o = filterDao;
                break;
            case "CommandDefinition":
                o = commandDao;
                break;
            case "FunctionDefinition":
                o = functionsDao;
                break;
            case "DictionaryEntry":
                o = dictionaryDao;
                break;
            case "Scheme":
                o = schemeDao;
                break;
            case "CacheQuery":
                o = cacheQueryDao;
                break;
            case "Policy":
                o = policyDao;
                break;
            case "Category":
                o = categoryDao;
                break;
            case "SqlDataProviderType":
            case "ScriptDataProviderType":
                o = dataProviderTypeDao;
                break;
            case "RemoteSystemType":
                o = remoteSystemTypeDao;
                break;
            // Unknown type names are refused before any DAO is called.
            default:
                throw new InvalidRequestException("Unsupported entity type: " + entityType);
        }
        // Each DAO chosen above is used through the BaseEntityDao interface, so adding a type here
        // needs a DAO that can be cast to it.
        BaseEntity baseEntity = ((BaseEntityDao) o).getByUuid(uuid);
        if (baseEntity == null) {
            // A known type with an unknown UUID ends here, with an exception separate from the
            // unsupported-type one.
            throw new InvalidUUIDException("No Entity was found");
        }
        return baseEntity.getId();
    }


    // Builds the REST Pack from a stored pack. A null input gives an empty Pack with no fields set
    // instead of throwing.
    Pack convert(com.soltevo.wfa.packs.Pack packFromDao, boolean skipPackMember) {
        Pack pack = new Pack();

        if (packFromDao == null) {
            return pack;
        }

        pack.setId(packFromDao.getId());
        pack.setUuid(packFromDao.getUuid());
        pack.setName(packFromDao.getName());
        // Certification is exposed as the enum constant's name, which is what the
        // exportToServerFolder link constraint compares against 'NONE'.
        pack.setCertification(packFromDao.getCertification().name());
        pack.setVersion(new Version(packFromDao.getVersionObject()));
        pack.setDescription(packFromDao.getDescription());
        // When members are wanted, they are fetched from packDao for each pack converted, which is
        // the extra query that skipPackMember avoids.
        if (!skipPackMember) {
            pack.setEntities(convertPackMembers(packDao.getPackMembersForDisplay(packFromDao)));
        }
        pack.setAuthor(packFromDao.getAuthor());
        pack.setShowWorkflowsInPortal(packFromDao.isShowWorkflowsInPortal());
        pack.setUpdatedBy(packFromDao.getUpdatedBy());
        pack.setUpdatedOn(packFromDao.getUpdatedOn());
        pack.setLockedBy(packFromDao.getLockedBy());

        return pack;
    }

    // Flattens pack members into EntityInfo records in the set's iteration order; an empty set
    // gives an empty list.
    List<EntityInfo> convertPackMembers(Set<BaseEntity> entities) {
        List<EntityInfo> packEntities = new ArrayList<>();
        EntityInfo entityInfo;
        for (BaseEntity entity : entities) {
            entityInfo = new EntityInfo();
            entityInfo.setUuid(entity.getUuid());
            entityInfo.setName(entity.getName());
            // The type field is filled from the entity's display name, not its class name.
            entityInfo.setType(entity.getDisplayName());
            entityInfo.setVersion(new Version(entity.getVersionObject()));
            // As with packs, certification becomes the enum constant's name.
            entityInfo.setCertification(entity.getCertification().name());
            entityInfo.setDescription(entity.getDescription());
            packEntities.add(entityInfo);
        }
        return packEntities;
    }

    // Copies only name, class name, description and version; other fields of the stored member
    // info are not exposed.
    PackMemberInfo convertPackMemberInfoFromDb(com.soltevo.wfa.packs.PackMemberInfo packMemberInfoDb) {
        PackMemberInfo packMemberInfo = new PackMemberInfo();
        packMemberInfo.setName(packMemberInfoDb.getName());
        packMemberInfo.setClassName(packMemberInfoDb.getClassName());
        packMemberInfo.setDescription(packMemberInfoDb.getDescription());
        packMemberInfo.setVersion(packMemberInfoDb.getVersion());
        return packMemberInfo;
    }

}
