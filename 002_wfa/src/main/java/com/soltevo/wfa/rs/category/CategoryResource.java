/*
 * Serves REST operations under /categories that list, read, create, edit, clone, delete and export
 * categories. Incoming CategoryRepresentation bodies are converted to Category entities by
 * transformCategoryRepresentationToCategory. Where a UUID is present, the stored id is looked up
 * through CategoryDao before the entity is handed to CategoryFacade. Reads go the other way,
 * building a CategoryRepresentation from each entity; filterWorkflows can drop workflows that are
 * not ready for production. An unknown UUID raises InvalidUUIDException, NoObjectFoundException or
 * InvalidRequestException, depending on the endpoint.
 */
package com.soltevo.wfa.rs.category;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.category.model.CategoryRepresentation;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.CategoryFacade;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UsersDao;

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

@Api(value = "CategoryResource", tags = "Execution:Categories", description = "Operations about categories managed by WFA.")
@Path("/categories")
@Consumes({ "application/xml", "application/json" })
@Produces({ "application/xml", "application/json" })
@IgnoreApiStats
public class CategoryResource {

    @EJB
    private CategoryFacade categoryFacade;

    @EJB
    private CategoryDao categoryDao;

    @EJB
    private UsersDao usersDao;

    // Used only by exportCategory, to check the licence before exporting NETAPP-certified
    // categories.
    @EJB
    private WfaLicenseService wfaLicenseService;

    // Every endpoint dereferences the @EJB fields without a null check, so serving requests relies
    // on what SessionUtil.injectDependencies sets up for this instance here.
    public CategoryResource() {
        SessionUtil.injectDependencies(this);
    }

    // Both query flags are primitive booleans, so an absent parameter reads as false. For example,
    // filterCategory=false with filterWorkflow=true returns every category from getAllEntities,
    // each carrying only ready-for-production workflows.
    @AddLinks
    @LinkResource(rel = "list", value = CategoryRepresentation.class)
    @GET
    @ApiOperation(value = "Returns the list of categories", notes = "Response contains the list of CategoryRepresentations.", response = CategoryRepresentation.class, hidden = true)
    public List<CategoryRepresentation> getCategories(
            @ApiParam(value = "Flag to decide get all category or filtered category") @QueryParam("filterCategory") boolean filterCategory,
            @ApiParam(value = "Flag to decide get all workflow or only ready for production workflow") @QueryParam("filterWorkflow") boolean filterWorkflow) {
        List<CategoryRepresentation> categoryRepresentations = null;
        // The true branch goes through getCategoryRepresentation, which uses
        // getCategoriesWithAllCategory and turns a null result into an empty list. The false
        // branch passes getAllEntities straight to the transformer.
        if (filterCategory) {
            categoryRepresentations = getCategoryRepresentation(filterWorkflow);
        } else {
            categoryRepresentations = transformCategoryToCategoryRepresentation(categoryFacade.getAllEntities(), filterWorkflow);
        }
        return categoryRepresentations;
    }

    @GET
    @Path("/{uuid}")
    @AddLinks
    @ApiOperation(value = "Returns the Category with the given UUID", notes = "Response contains the Category element.", response = CategoryRepresentation.class)
    public CategoryRepresentation getCategory(@ApiParam(value = "UUID of the category") @PathParam("uuid") String uuid,
            @ApiParam(value = "Flag to decide get all workflow or only ready for production workflow") @QueryParam("filterWorkflow") boolean filterWorkflow) {
        Category category = categoryDao.getByUuid(uuid);

        // This read endpoint signals a missing category with InvalidUUIDException, while clone and
        // delete use NoObjectFoundException for the same case.
        if (category == null) {
            throw new InvalidUUIDException("Category with uuid: " + uuid + " wasn't found.");
        }

        // The stored version string is wrapped first in the entity Version and then in the REST
        // Version. The two DAOs are passed in so the representation can do its own lookups.
        return new CategoryRepresentation(category.getId(), category.getUuid(), category.getName(), category.getIcon(), category.getDescription(),
                category.isUsedForAuthorization(),
                filterWorkflows(category.getWorkflowHeaders(), filterWorkflow), category.getUsers(), category.getGroups(),
                category.getCertification(), new Version(new com.soltevo.wfa.common.entity.Version(category.getVersion())),
                category.getUpdatedBy(), category.getLockedBy(), category.getUpdatedOn(), usersDao, categoryDao);
    }

    @POST
    @AddLinks
    @LinkResource(value = CategoryRepresentation.class, rel = "create_category")
    @ApiOperation(value = "Create a new category", hidden = true)
    @IgnoreApiStats
    public Response createCategory(@ApiParam(value = "Category data." + "<br><br>" + "this API will add the new category.") CategoryRepresentation categoryRepresentation) {
        // Rejecting a supplied UUID keeps creation from reaching the update-by-UUID branch of
        // saveCategory. Passing a null saveAsName selects saveEntity. The 201 response echoes the
        // submitted body; it is not reloaded after saving, and the int result is discarded.
        if (categoryRepresentation == null) {
            throw new InvalidRequestException("Category data should not be null.");
        }

        if (StringUtils.isNotEmpty(categoryRepresentation.getUuid())) {
            throw new InvalidInputException("UUID can not be specified when creating a new category.");
        }

        saveCategory(categoryRepresentation, null);
        return Response.status(Response.Status.CREATED).entity(categoryRepresentation).build();
    }

    @PUT
    @AddLinks
    @Path("/{uuid}")
    @LinkResource(value = CategoryRepresentation.class, rel = "edit_category", pathParameters = "${uuid}")
    @ApiOperation(value = "Edit an existing category", hidden = true)
    @IgnoreApiStats
    public Response editCategory(@ApiParam(value = "UUID of the category.") @PathParam("uuid") String uuid,
            @ApiParam(value = "Category data." + "<br><br>" + "this API will edit the category.") CategoryRepresentation categoryRepresentation,
            @ApiParam(value = "Category name, to saveAs existing category.") @QueryParam("saveAsName") String saveAsName) {
        if (categoryRepresentation == null) {
            throw new InvalidRequestException("Category data should not be null.");
        }

        // The UUID must be in the body and must match the path. With a non-empty saveAsName the
        // entity is saved under that name through saveEntityAs, otherwise it is overwritten in
        // place. Success still answers 201.
        if (StringUtils.isEmpty(categoryRepresentation.getUuid())) {
            throw new InvalidInputException("UUID should be present to edit category.");
        }
        RestUtils.throwIfUuidNotInPath(categoryRepresentation.getUuid(), uuid);

        saveCategory(categoryRepresentation, saveAsName);
        return Response.status(Response.Status.CREATED).entity(categoryRepresentation).build();
    }

    // Shared by create and edit. The name must be non-empty, and the body is converted to an
    // entity. When a UUID is present, the stored id replaces whatever id the client sent, and a
    // UUID with no stored category fails before any save. The facade's int result is returned
    // unchanged.
    private int saveCategory(CategoryRepresentation categoryRepresentation, String saveAsName) {
        if (StringUtils.isEmpty(categoryRepresentation.getName())) {
            throw new InvalidRequestException("Category Name is required.");
        }

        Category category = transformCategoryRepresentationToCategory(categoryRepresentation);

        if (StringUtils.isNotEmpty(categoryRepresentation.getUuid())) {
            Category categoryDb = categoryDao.getByUuid(categoryRepresentation.getUuid());
            if (categoryDb == null) {
                throw new InvalidRequestException("Category data not found for UUID: " + categoryRepresentation.getUuid());
            }
            category.setId(categoryDb.getId());
        }
        int result = 0;
        // Null and empty saveAsName are treated alike, both going to saveEntity.
        if (StringUtils.isEmpty(saveAsName)) {
            result = categoryFacade.saveEntity(category);
        } else {
            result = categoryFacade.saveEntityAs(category, saveAsName);
        }
        return result;
    }

    // Resolves the id exactly as saveCategory does, but skips the name check and calls
    // saveEntityPreCheckVersion instead of saving. Each domain ImmediateParentInfo returned is
    // wrapped in the REST ImmediateParentInfo, keeping the order.
    @AddLinks
    @LinkResource(rel = "list", value = ImmediateParentInfo.class)
    @POST
    @Path("/immediate_parent_info")
    @ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class, hidden = true)
    @IgnoreApiStats
    public List<ImmediateParentInfo> getEntityPreCheckVersion(
            @ApiParam(value = "Category data.") CategoryRepresentation categoryRepresentation) {
        if (categoryRepresentation == null) {
            throw new InvalidRequestException("Category data should not be null");
        }
        Category category = transformCategoryRepresentationToCategory(categoryRepresentation);

        if (StringUtils.isNotEmpty(categoryRepresentation.getUuid())) {
            Category categoryDb = categoryDao.getByUuid(categoryRepresentation.getUuid());
            if (categoryDb == null) {
                throw new InvalidRequestException("Category data not found for UUID: " + categoryRepresentation.getUuid());
            }
            category.setId(categoryDb.getId());
        }

        List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = categoryFacade.saveEntityPreCheckVersion(category);

        return immediateParentInfos.stream().map(immediateParentInfo -> new ImmediateParentInfo(immediateParentInfo)).collect(Collectors.toList());
    }

    // The lookup only turns the UUID into an id for cloneEntity. The response describes the copy
    // the facade returns, with that copy's own id, UUID and version, and workflows filtered the
    // same way as in getCategory.
    @AddLinks
    @LinkResource(rel = "cloned_data", value = CategoryRepresentation.class, pathParameters = "${uuid}")
    @GET
    @Path("/{uuid}/clone")
    @ApiOperation(value = "Returns category by uuid for clone", notes = "Response contains category.", response = CategoryRepresentation.class, hidden = true)
    @IgnoreApiStats
    public CategoryRepresentation getCategoryForClone(@ApiParam(value = "UUID of the entity") @PathParam("uuid") String uuid,
            @ApiParam(value = "Flag to decide get all workflow or only ready for production workflow") @QueryParam("filterWorkflow") boolean filterWorkflow) {
        Category category = categoryDao.getByUuid(uuid);

        if (category == null) {
            throw new NoObjectFoundException("Category data not found for UUID " + uuid);
        }

        Category categoryCloneData = categoryFacade.cloneEntity(category.getId());
        return new CategoryRepresentation(categoryCloneData.getId(), categoryCloneData.getUuid(), categoryCloneData.getName(), categoryCloneData
                .getIcon(), categoryCloneData.getDescription(), categoryCloneData.isUsedForAuthorization(), filterWorkflows(categoryCloneData
                        .getWorkflowHeaders(), filterWorkflow), categoryCloneData
                                .getUsers(), categoryCloneData.getGroups(), categoryCloneData.getCertification(),
                new Version(new com.soltevo.wfa.common.entity.Version(categoryCloneData.getVersion())), categoryCloneData.getUpdatedBy(),
                categoryCloneData.getLockedBy(), categoryCloneData.getUpdatedOn(), usersDao, categoryDao);
    }

    @AddLinks
    @DELETE
    @Path("/{uuid}")
    @ApiOperation(value = "Remove the category", hidden = true)
    @IgnoreApiStats
    public Response removeCategory(@ApiParam(value = "UUID of the category") @PathParam("uuid") String uuid) {
        // A missing category gives NoObjectFoundException. Otherwise the single id is wrapped in a
        // one-element array for the batch removal call, and the reply is 200 with no body.
        Category category = categoryDao.getByUuid(uuid);
        if (category == null) {
            throw new NoObjectFoundException("Category data not found.");
        }

        int[] categoryIds = { category.getId() };

        categoryFacade.removeEntities(categoryIds);

        return Response.status(Response.Status.OK).build();
    }

    @POST
    @AddLinks
    @Path("/export")
    @ApiOperation(value = "Export category.", hidden = true)
    @IgnoreApiStats
    public Response exportCategory(@ApiParam(value = "List of category uuid to export.") EntityExportRequest request,
            @ApiParam(value = "Name of the file") @QueryParam("fileName") String fileName) {
        // Both the request object and a non-empty file name are required before any lookup
        // happens.
        if (request == null) {
            throw new InvalidRequestException("Category export request object should not be null.");
        }

        if (StringUtils.isEmpty(fileName)) {
            throw new InvalidRequestException("File name should not be null or empty.");
        }

        List<Integer> entityIds = new ArrayList<>();
        // Ids are collected in request order, so a repeated UUID contributes its id twice. The
        // first unknown UUID or failed licence check aborts the whole export before exportEntities
        // runs.
        for (String uuid : request.getUuidList()) {
            Category category = categoryDao.getByUuid(uuid);
            if (category == null) {
                throw new NoObjectFoundException("Category for uuid " + uuid + " is not found.");
            }
            // Only NETAPP-certified categories need the licence check; categories with any other
            // certification are added without it.
            if (category.getCertification().equals(Certification.NETAPP)) {
                if(!RestUtils.isNetAppLicensed(wfaLicenseService)) {
                    throw new InvalidRequestException("Not a netapp license.");
                }
            }
            entityIds.add(category.getId());
        }

        String exportedFileName = categoryFacade.exportEntities(entityIds, fileName);

        // Answers 303 See Other, pointing at a download location built from the file name that
        // exportEntities returned.
        return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
    }

    // Builds one representation per entity in list order, applying the same workflow filter to
    // each.
    private List<CategoryRepresentation> transformCategoryToCategoryRepresentation(List<Category> categories, boolean filterWorkflow) {
        return categories.stream().map(c -> new CategoryRepresentation(c.getId(), c.getUuid(), c.getName(), c.getIcon(), c.getDescription(), c
                .isUsedForAuthorization(),
                filterWorkflows(c.getWorkflowHeaders(), filterWorkflow), c.getUsers(), c.getGroups(), c.getCertification(),
                new Version(new com.soltevo.wfa.common.entity.Version(c.getVersion())), c.getUpdatedBy(), c.getLockedBy(),
                c.getUpdatedOn(), usersDao, categoryDao)).collect(Collectors.toList());
    }

    // Copies scalar fields as they come, without validating them. The body must carry users,
    // groups, workflow headers and a version, because each is dereferenced here without a null
    // check. Users, groups and workflow headers are collected into TreeSets ordered by their
    // comparators, so entries a comparator ranks equal collapse to one.
    private Category transformCategoryRepresentationToCategory(CategoryRepresentation categoryRepresentation) {
        Category category = new Category();
        category.setId(categoryRepresentation.getId());
        category.setUuid(categoryRepresentation.getUuid());
        category.setName(categoryRepresentation.getName());
        category.setDescription(categoryRepresentation.getDescription());
        category.setIcon(categoryRepresentation.getIcon());
        category.setUsedForAuthorization(categoryRepresentation.isUsedForAuthorization());

        category.setUsers(categoryRepresentation.getUsers().stream().map(u -> new CategoryRepresentation().convertToFacade(u)).collect(
                Collectors.toCollection(() -> new TreeSet<>(new User.UserComparator()))));
        category.setGroups(categoryRepresentation.getGroups().stream().map(g -> new CategoryRepresentation().convertGroupToFacade(g)).collect(
                Collectors.toCollection(() -> new TreeSet<>(new LdapGroup.LdapGroupComparator()))));

        category.setCertification(categoryRepresentation.getCertification());
        category.setLockedBy(categoryRepresentation.getLockedBy());
        // The REST Version is reduced to its string form, the inverse of the wrapping done when
        // representations are built.
        category.setVersion(categoryRepresentation.getVersion().getVersionString());
        category.setUpdatedBy(categoryRepresentation.getUpdatedBy());
        category.setUpdatedOn(categoryRepresentation.getUpdatedOn());

        category.setWorkflowHeaders(categoryRepresentation.getWorkflowHeaders()
                .stream()
                .map(w -> new com.soltevo.wfa.rs.workflow.model.WorkflowHeader().convertToFacade(w))
                .collect(Collectors.toCollection(() -> new TreeSet<>(new WorkflowHeader.WorkflowHeaderComparator()))));

        return category;
    }

    // With the flag true, only headers whose isReadyForProduction is true are kept; with false,
    // the predicate accepts everything. For example, three headers with one ready give one or
    // three. The result is collected with Collectors.toSet, so the source set's comparator
    // ordering is not carried over.
    public Set<WorkflowHeader> filterWorkflows(Set<WorkflowHeader> workflowHeaders, boolean filterWorkflows) {
        Set<WorkflowHeader> filteredWorkflows = workflowHeaders.stream().filter(filterWorkflows ? (w -> w.isReadyForProduction()) : w -> true)
                .collect(Collectors.toSet());
        return filteredWorkflows;
    }

    private List<CategoryRepresentation> getCategoryRepresentation(boolean filterWorkflows) {
        List<Category> filteredCategories = categoryFacade.getCategoriesWithAllCategory();
        List<CategoryRepresentation> categoryRepresentations = new ArrayList<CategoryRepresentation>();
        // A null or empty result from the facade yields an empty list, so callers never receive
        // null.
        if (filteredCategories != null && filteredCategories.size() > 0) {
            categoryRepresentations = transformCategoryToCategoryRepresentation(filteredCategories, filterWorkflows);
        }
        return categoryRepresentations;
    }
}
