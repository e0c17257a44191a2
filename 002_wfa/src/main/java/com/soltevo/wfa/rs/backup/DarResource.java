/*
 * REST endpoints that export entities to DAR files and import them from uploads, delegating the
 * work to DARFacade. Import and entity listing save the single "dar" form part to a temp file
 * through the base helpers, pass it to the facade and delete it in finally. The dependency check
 * reads the part into memory instead. Exports ask the facade to build a file and answer with the
 * base class's redirect. Each POST import handler delegates to its PUT counterpart.
 */
package com.soltevo.wfa.rs.backup;

import com.soltevo.wfa.common.ArrayToListConverter;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.backup.model.DependencyMismatchInfo;
import com.soltevo.wfa.rs.backup.model.ImportEntityRepresentation;
import com.soltevo.wfa.rs.datasource.model.DataSourceType;
import com.soltevo.wfa.rs.finder.model.Filter;
import com.soltevo.wfa.rs.finder.model.Finder;
import com.soltevo.wfa.rs.pack.model.Pack;
import com.soltevo.wfa.rs.workflow.model.WorkflowRepresentation;
import com.soltevo.wfa.ui.DARFacade;
import com.soltevo.wfa.ui.domain.dar.DarEntityInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.resteasy.links.LinkResource;
import org.jboss.resteasy.links.LinkResources;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Api(
        value = "DarResource",
        tags = "Designer:Export and Import",
        description = "Operations about export/import features of WFA entities"
)
@Path("/dars")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class DarResource extends AbstractBackupResource {
    @EJB
    private DARFacade darFacade;
    @EJB
    private PackDao packDao;

    // Runs SessionUtil's injection on each new instance, because the handlers use darFacade and
    // packDao directly.
    public DarResource() {
        SessionUtil.injectDependencies(this);
    }

    /**
     * Imports the resources from the specified external file
     */
    @PUT
    @RolesAllowed({"architect"})
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @ApiOperation(
            value = "Imports the resources from external file",
            notes = "Input must be in multipart/form-data format. The KeyName for import file in the form data must be \"dar\"." +
                    "<br>Response contains the list of ImportEntityRepresentation elements." +
                    "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>",
            response = ImportEntityRepresentation.class
    )
    @TransactionTimeout(value = 15, unit = TimeUnit.MINUTES)
    public List<ImportEntityRepresentation> importFromExternalFile(@ApiParam("Input in the form of multipart/form-data format") MultipartFormDataInput input) {
        // The upload must hold exactly one part under "dar". The client file name only shapes the
        // temp file's suffix.
        InputPart inputPart = extractInputPartFromFormDataByName(input, "dar");
        String fileName = getFileNameFromHeadersMap(inputPart.getHeaders());
        File tempFile = saveInputPartToTempFile(inputPart, fileName);

        List<DarEntityInfo> entityInfos;
        try {
            entityInfos = darFacade.importDarFromFile(tempFile);
        } finally {
            // Deleted in finally, so the temp file is removed whether the import succeeds or
            // throws.
            tempFile.delete();
        }
        // The facade's list is copied into an array so that ArrayToListConverter can map each
        // DarEntityInfo to an ImportEntityRepresentation.
        return new ArrayToListConverter().convert(entityInfos.toArray(new DarEntityInfo[entityInfos.size()]), ImportEntityRepresentation.class);
    }

    /**
     * Verify specified dar dependencies
     */
    @PUT
    @RolesAllowed({"architect"})
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path("/dependencies")
    @ApiOperation(
            value = "Verify dar dependenies.",
            notes = "Input must be in multipart/form-data format. The KeyName for import file in the form data must be \"dar\"." +
                    "<br>Response contains the list of ImportEntityRepresentation elements." +
                    "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>",
            response = DependencyMismatchInfo.class,
            hidden = true
    )
    @IgnoreApiStats
    public List<DependencyMismatchInfo> verifyDarDependenciesFromFile(@ApiParam("Input in the form of multipart/form-data format") MultipartFormDataInput input) {
        InputPart inputPart = extractInputPartFromFormDataByName(input, "dar");
        try {
            // The whole part is read into memory and handed to the facade as bytes, so no temp
            // file is created on this path.
            List<com.soltevo.wfa.packs.DependencyMismatchInfo> dependencyMismatchInfos = darFacade.verifyDarDependencies(convertMultiPartFormDataToByteArray(inputPart));
            // Each facade result becomes the REST model by copying its met flag, its mismatch type
            // and the expected and provided pack details. packDao is passed along for that
            // conversion.
            return dependencyMismatchInfos.stream()
                    .map(dependencyMismatchInfo -> new DependencyMismatchInfo()
                            .convert(dependencyMismatchInfo.isDependencyMet(),
                                    dependencyMismatchInfo.getDependencyMismatchType(),
                                    dependencyMismatchInfo.getExpectedPackDetails(),
                                    dependencyMismatchInfo.getProvidedPackDetails(),
                                    packDao))
                    .collect(Collectors.toList());
        } catch (EJBException e) {
            // Failures that arrive wrapped in EJBException are reported as invalid requests
            // carrying only their message.
            throw new InvalidRequestException(e.getMessage());
        }
    }

    // When reading the body throws IOException, the stack trace is printed and the failure is
    // rethrown as WfaException.
    private byte[] convertMultiPartFormDataToByteArray(InputPart inputPart) {
        byte[] bytes = null;
        InputStream inputStream = null;
        try {
            inputStream = inputPart.getBody(InputStream.class, null);
            // Reads the stream to its end, so memory use grows with the size of the upload.
            bytes = IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new WfaException(e.getMessage());
        }
        return bytes;
    }

    /**
     * get names of entities in specified dar
     */
    @POST
    @RolesAllowed({"architect"})
    @Path("/entity_info")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @ApiOperation(
            value = "Get dar object Name.",
            notes = "Input must be in multipart/form-data format.",
            response = com.soltevo.wfa.rs.backup.model.DarEntityInfo.class,
            hidden = true
    )
    @IgnoreApiStats
    public List<com.soltevo.wfa.rs.backup.model.DarEntityInfo> getDarObjectNamesFromFile(@ApiParam("Input in the form of multipart/form-data format") MultipartFormDataInput input) {
        InputPart inputPart = extractInputPartFromFormDataByName(input, "dar");
        String fileName = getFileNameFromHeadersMap(inputPart.getHeaders());
        File tempFile = saveInputPartToTempFile(inputPart, fileName);

        try {
            // The facade reads entity details straight from the saved temp file, with no import.
            List<DarEntityInfo> darObjectNames = darFacade.getDarObjectNamesFromFile(tempFile);
            return darObjectNames.stream()
                    .map(darObjectName -> new com.soltevo.wfa.rs.backup.model.DarEntityInfo(darObjectName.getType(), darObjectName.getName(), darObjectName.getUuid(),
                            darObjectName.getCertification().name(), darObjectName.getExistenceState(), darObjectName.getExistingVersion(),
                            darObjectName.getDarVersion(), darObjectName.getPlatformCompatible()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure, including one raised by the mapping above, becomes a WfaException that
            // carries only the message, without the cause.
            throw new WfaException(e.getMessage());
        } finally {
            // Deleted in finally, so the temp file goes away on success and on failure alike.
            tempFile.delete();
        }
    }

    /**
     * Imports the resources from the specified external file
     */
    @POST
    @RolesAllowed({"architect"})
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @ApiOperation(
            value = "Imports the resources from external file",
            notes = "Input must be in multipart/form-data format. The KeyName for import file in the form data must be \"dar\"." +
                    "<br>Response contains the list of ImportEntityRepresentation elements." +
                    "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>",
            response = ImportEntityRepresentation.class
    )
    @TransactionTimeout(value = 15, unit = TimeUnit.MINUTES)
    public List<ImportEntityRepresentation> importFromExternalFilePost(@ApiParam("Input in the form of multipart/form-data") MultipartFormDataInput input) {
        // Handles POST through the same method, with the same "dar" part rule and temp file
        // cleanup.
        return importFromExternalFile(input);
    }

    /**
     * Exports the resources to local file
     */
    @GET
    @RolesAllowed({"architect"})
    @ApiOperation(
            value = "Exports the resources to local file",
            notes = "Response with URL of dar file to be downloaded." +
                    "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>")
    public Response exportAllAndLinkToLocalFile(@ApiParam("Name of the file") @QueryParam("filename") String fileName) {
        String newFileName = "";
        // isBlank treats null, empty and whitespace-only names the same way: the facade receives
        // null and chooses the name. Any other value is passed through as given.
        if (StringUtils.isBlank(fileName)) {
            newFileName = darFacade.createNamedDarForDownload(null);
        } else {
            newFileName = darFacade.createNamedDarForDownload(fileName);
        }
        return generateRedirectResponseToFile(newFileName);
    }

    /**
     * Exports the specified resource to a local file
     */
    @GET
    @RolesAllowed({"architect"})
    @LinkResources({
            // Export links are added to data source, workflow, finder and filter representations
            // only when their certification differs from the value that
            // exportSpecifiedAndLinkToLocalFile refuses. Packs get the link only when their
            // certification is NONE.
            @LinkResource(value = DataSourceType.class, rel = "export", constraint = "${(certification ne 'NETAPP')}"),
            @LinkResource(value = WorkflowRepresentation.class, rel = "export", constraint = "${(certification ne 'NETAPP')}"),
            @LinkResource(value = Finder.class, rel = "export", constraint = "${(certification ne 'NETAPP')}"),
            @LinkResource(value = Filter.class, rel = "export", constraint = "${(certification ne 'NETAPP')}"),
            @LinkResource(value = Pack.class, rel = "export", constraint = "${(certification eq 'NONE')}")
    })
    @Path("/{uuid}")
    @ApiOperation(
            value = "Exports the specified and their linked resources to local file",
            notes = "Response with URL of dar file to be downloaded." +
                    "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>"
    )
    public Response exportSpecifiedAndLinkToLocalFile(@ApiParam("Resource UUID") @PathParam("uuid") String uuid) throws URISyntaxException {
        // Looks the entity up by UUID. A null result means no entity exists with that UUID.
        BaseEntity baseEntity = darFacade.getEntityByUUID(uuid);

        if (baseEntity == null) {
            throw new InvalidRequestException("Unable to perform export. There is no entity with the given uuid: " + uuid);
        }

        // Entities carrying the refused certification value cannot be exported. Any other entity
        // gets a DAR built from its UUID, and the client is redirected to that file.
        if (baseEntity.getCertification() != Certification.NETAPP) {
            String fileName = darFacade.createDarForDownload(uuid);
            return generateRedirectResponseToFile(fileName);
        } else {
            throw new InvalidRequestException("Unable to perform export. Certified entry can't be exported.");
        }
    }

}
