/*
 * Serves the /commands REST endpoints for command definitions: list, fetch, create, edit,
 * validate, parameter discovery, pre-save parent checks, clone, lock, unlock, remove, export, test
 * and execute. Most handlers build a fresh WorkflowConverter from commandDao and dictionaryDao to
 * turn the REST CommandDefinition into the persistence entity. When the request names a UUID, they
 * resolve it through commandDao and copy the stored numeric id onto the converted entity before
 * handing it to ServerCommandFacade or TesterFacade. Create and edit share saveCommand's
 * validation and save path, and test and execute share getParameterValueMap. The injected beans
 * are the only state the class holds.
 */
package com.soltevo.wfa.rs.command;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.command.model.CommandDefinition;
import com.soltevo.wfa.rs.command.model.CommandDefinitionTestRequest;
import com.soltevo.wfa.rs.command.model.CommandDefinitionTestResults;
import com.soltevo.wfa.rs.command.model.CommandHeader;
import com.soltevo.wfa.rs.finder.model.Row;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.rs.workflow.detail.module.CommandImplementationDetail;
import com.soltevo.wfa.rs.workflow.detail.module.ParameterDefinitionDetail;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.ui.ServerCommandFacade;
import com.soltevo.wfa.ui.TesterFacade;
import com.soltevo.wfa.ui.domain.TestQueryResults;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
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

@Api(value = "CommandDefinitionResource", tags = "Designer:Command Definition", description = "Operations on commands")
@Path("/commands")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@IgnoreApiStats
public class CommandDefinitionResource {

    // Does most of the work for this resource: saving, validating, cloning, locking, removing,
    // exporting and executing are all delegated to it by entity or numeric id.
    @EJB
    private ServerCommandFacade commandFacade;

    // Resolves the UUIDs from requests to stored entities and is also handed to every
    // WorkflowConverter built here.
    @EJB
    private CommandDao commandDao;
    
    // Used here only as the second argument to WorkflowConverter.
    @EJB
    private DictionaryDao dictionaryDao;

    // Consulted only by exportCommand, and only for commands whose certification needs a license
    // check.
    @EJB
    private WfaLicenseService wfaLicenseService;
    
    // Used only by testCongruenceScript; execution goes through commandFacade instead.
    @EJB
    private TesterFacade testerFacade;

    public CommandDefinitionResource() {
        // Asks SessionUtil to inject dependencies into this instance at construction, because
        // every request method below uses the @EJB fields.
        SessionUtil.injectDependencies(this);
    }

    @AddLinks
    @LinkResource(rel = "list", value = CommandDefinition.class)
    @GET
    @ApiOperation(value = "Returns list of commands", notes = "Response contains list of commands.", response = CommandDefinition.class, hidden = true)
    public List<CommandDefinition> getAllCommands() {
        // Converts every stored command with the flag set to false, whereas getCommand and
        // getCommandForClone pass true, so list entries and single-command responses are produced
        // differently by the converter.
        final List<com.soltevo.wfa.command.model.CommandDefinition> commandDefinitions = commandFacade.getAllEntities();
        final WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
        
        List<CommandDefinition> commandDefinitionsList = commandDefinitions.stream()
                .map(commandDefinition -> converter.fromEntity(commandDefinition, false))
                .collect(Collectors.toList());
        return commandDefinitionsList;
    }

    @AddLinks
    @LinkResource(rel = "self", value = CommandDefinition.class, pathParameters = {"${uuid}"})
    @GET
    @Path("/{command_uuid}")
    @ApiOperation(value = "Returns the command with the given UUID", response = CommandDefinition.class)
    public CommandDefinition getCommand(
            @ApiParam(value = "Command UUID") @PathParam("command_uuid") String uuid) {
    	WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
    	// The UUID from the path is passed to the DAO as is, and the result is converted with the
    	// same true flag that getCommandForClone uses.
    	com.soltevo.wfa.command.model.CommandDefinition entity = commandDao.getByUuid(uuid);
        return converter.fromEntity(entity, true);
    }

    @POST
    @AddLinks
    @LinkResource(value = CommandDefinition.class, rel = "create_command")
    @ApiOperation(value = "Create a new Command.", hidden = true)
    @IgnoreApiStats
    public Response createCommand(@ApiParam(value = "Command data.<br><br>this API will add the new command.") CommandDefinition commandDefinition) {
        if (commandDefinition == null) {
            throw new InvalidRequestException("Command data should not be null.");
        }
        // A create must not carry a UUID: saveCommand treats a non-empty UUID as a lookup key and
        // reuses the stored id, which would turn the create into an overwrite of an existing
        // command.
        if(StringUtils.isNotEmpty(commandDefinition.getUuid())) {
            throw new InvalidInputException("UUID can not be specified when creating a new command.");
        }

        // The int returned by saveCommand is discarded, and no save-as name is passed, so the
        // plain saveEntity path is taken.
        saveCommand(commandDefinition,null);
        
        // Echoes the request object as received with status 201; nothing is re-read from the
        // store.
        return Response.status(Response.Status.CREATED).entity(commandDefinition).build();
    }

    @PUT
    @AddLinks
    @Path("/{uuid}")
    @LinkResource(value = CommandDefinition.class, rel = "edit_command", pathParameters = {"${uuid}"})
    @ApiOperation(value = "Edit an existing command.", hidden = true)
    @IgnoreApiStats
    public Response editCommand(@ApiParam(value = "Command UUID") @PathParam("uuid") String uuid,
                                               @ApiParam(value = "Command data.<br><br>this API will edit an existing command.") CommandDefinition commandDefinition,
                                               @ApiParam(value = "Command name, to saveAs existing filter.") @QueryParam("saveAsName") String saveAsName) {
        if (commandDefinition == null) {
            throw new InvalidRequestException("Command data should not be null.");
        }
        // Edits are identified by UUID. It must be present in the body and, on the next check,
        // must match the UUID in the path.
        if(StringUtils.isEmpty(commandDefinition.getUuid())) {
            throw new InvalidInputException("UUID should be present to edit command.");
        }
        RestUtils.throwIfUuidNotInPath(commandDefinition.getUuid(), uuid);

        // A non-empty saveAsName query parameter sends the save through saveEntityAs instead of
        // saveEntity. Both paths go through the same validation first.
        saveCommand(commandDefinition, saveAsName);

        // Answers 201 here too, the same status as create.
        return Response.status(Response.Status.CREATED).entity(commandDefinition).build();
    }

    // Checks run in a fixed order and the first failure throws: name, version presence, version
    // format, string representation, at least one implementation, then a non-empty command code in
    // every implementation. Only after all of them pass is the definition converted, matched to
    // any stored record by UUID, and saved. Returns the facade's int result, which both callers
    // ignore.
    private int saveCommand(CommandDefinition commandDefinition,String saveAsName){
        if(StringUtils.isEmpty(commandDefinition.getName())) {
            throw new InvalidRequestException("Command name should not be null.");
        }
        if(commandDefinition.getVersion() == null) {
            throw new InvalidRequestException("Version should not be null.");
        }
        // Format checking is left to RestUtils.validateVersion. The message describes the expected
        // three-part nnn.nnn.nnn form.
        if(!RestUtils.validateVersion(commandDefinition.getVersion())){
            throw new InvalidRequestException("Invalid version format. Version should be in the format nnn.nnn.nnn");
        }
        if(StringUtils.isEmpty(commandDefinition.getStringRepresentation())) {
            throw new InvalidRequestException("String representation should not be null.");
        }
        // A null list and an empty list are rejected alike, so a saved command has at least one
        // implementation.
        if(commandDefinition.getCommandImplementations() == null || commandDefinition.getCommandImplementations().size() == 0) {
            throw new InvalidRequestException("Command implementation should not be null.");
        }
        // One implementation with an empty code fails the whole request before any conversion or
        // lookup happens.
        for(CommandImplementationDetail code :commandDefinition.getCommandImplementations()){
            if(StringUtils.isEmpty(code.getCommand())){
                throw new InvalidRequestException("Please provide a valid command code.");
            }
        }
        final WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
        final com.soltevo.wfa.command.model.CommandDefinition convertedCommandDefinition = converter.toEntity(commandDefinition);

        // An unknown UUID is an error here, unlike getEntityPreCheckVersion and the test
        // endpoints, which carry on without an id.
        if (StringUtils.isNotEmpty(commandDefinition.getUuid())){
            com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDB = commandDao.getByUuid(commandDefinition.getUuid());
            if(commandDefinitionDB == null) {
                throw new InvalidRequestException("Command data not found for UUID: " + commandDefinition.getUuid());
            }
            // Copies the stored id onto the converted entity, tying the save to the existing
            // record instead of a new one.
            convertedCommandDefinition.setId(commandDefinitionDB.getId());
        }

        int result = 0;
        // Example: saveAsName null or "" calls saveEntity(entity), while "MyCopy" calls
        // saveEntityAs(entity, "MyCopy").
        if(StringUtils.isEmpty(saveAsName)){
            result = commandFacade.saveEntity(convertedCommandDefinition);
        } else {
            result = commandFacade.saveEntityAs(convertedCommandDefinition,saveAsName);
        }
        return result;
    }

    @POST
    @AddLinks
    @LinkResource(value = CommandDefinition.class, rel = "validate_command")
    @ApiOperation(value = "Validate Command.", hidden = true)
    @Path("/validate_command")
    @IgnoreApiStats
    public Response validateCommand(@ApiParam(value = "Command data.<br><br>this API will validate the command.") CommandDefinition commandDefinition) {
        if (commandDefinition == null) {
            throw new InvalidRequestException("Command data should not be null.");
        }
        final WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
        // None of saveCommand's field checks run here and no stored id is copied. The converted
        // entity goes straight to the facade, and if that call returns, the body is echoed with
        // status 200.
        commandFacade.validateCommand(converter.toEntity(commandDefinition));

        return Response.status(Response.Status.OK).entity(commandDefinition).build();
    }

    @AddLinks
    @LinkResource(rel = "parameter_info", value = ParameterDefinitionDetail.class)
    @POST
    @Path("/command_parameter/{script_language}")
    @ApiOperation(value = "Returns list of parameter definition", notes = "Response contains list of parameter definition.", response = ParameterDefinitionDetail.class, hidden = true)
    @IgnoreApiStats
    public List<ParameterDefinitionDetail> getCommandParameters(
    		@ApiParam(value = "UUID of the entity.") @PathParam("script_language") String scriptLanguage,
    		@ApiParam(value = "Command data.<br><br>") CommandDefinition commandDefinition) {
        if (commandDefinition == null) {
            throw new InvalidRequestException("Command definition data should not be null");
        }
        
        WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
        // The path segment is a script language name, turned into a ScriptLanguage by
        // getScriptLanguageFromString. The facade works out the parameters from the converted,
        // unsaved definition for that language.
        Set<ParameterDefinition> parameterDefinitions = commandFacade.getCommandParameters(converter.toEntity(commandDefinition), ScriptLanguage.getScriptLanguageFromString(scriptLanguage));
        // The list follows the iteration order of the Set returned by the facade.
        List<ParameterDefinitionDetail> parameters = parameterDefinitions.stream()
                .map(parameterDefinition -> converter.fromEntity(parameterDefinition))
                .collect(Collectors.toList());
        return parameters;
    }
    
    @AddLinks
    @LinkResource(rel = "list_parent_info", value = ImmediateParentInfo.class)
    @POST
    @Path("/immediate_parent_info")
    @ApiOperation(value = "Returns list of Immediate parent info", notes = "Response contains list of Immediate parent info.", response = ImmediateParentInfo.class, hidden = true)
    @IgnoreApiStats
    public List<ImmediateParentInfo> getEntityPreCheckVersion(@ApiParam(value = "Command data.<br><br>") CommandDefinition commandDefinition) {
        if (commandDefinition == null) {
            throw new InvalidRequestException("Command data should not be null");
        }

        // The lookup is made even for a new command; a null result simply leaves the converted
        // entity without an id.
        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb = commandDao.getByUuid(commandDefinition.getUuid());

        final WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
        com.soltevo.wfa.command.model.CommandDefinition convertedCommandDefinition = converter.toEntity(commandDefinition);

        if(commandDefinitionDb != null){
            convertedCommandDefinition.setId(commandDefinitionDb.getId());
        }
        // The facade's domain ImmediateParentInfo objects are wrapped one by one into the REST
        // type of the same name.
        List<com.soltevo.wfa.ui.domain.ImmediateParentInfo> immediateParentInfos = commandFacade.saveEntityPreCheckVersion(convertedCommandDefinition);

        return immediateParentInfos.stream()
                .map(immediateParentInfo -> new ImmediateParentInfo(immediateParentInfo))
                .collect(Collectors.toList());
    }

    @AddLinks
    @LinkResource(rel = "cloned_data", value = CommandDefinition.class, pathParameters = {"${uuid}"})
    @GET
    @Path("/{uuid}/clone")
    @ApiOperation(value = "Returns command by uuid for clone", notes = "Response contains command data.", response = CommandDefinition.class, hidden = true)
    @IgnoreApiStats
    public CommandDefinition getCommandForClone(
    		@ApiParam(value = "UUID of the entity.") @PathParam("uuid") String uuid,
    		@ApiParam(value = "Retain script flag.") @QueryParam("retainScripts") boolean retainScripts) {

        // Clone, lock, unlock and remove all resolve the UUID first and throw
        // NoObjectFoundException when nothing matches, because the facade calls take the numeric
        // id.
        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb = commandDao.getByUuid(uuid);
        if(commandDefinitionDb == null){
            throw new NoObjectFoundException("Command data not found for UUID " + uuid);
        }
        final WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
        // retainScripts is a primitive boolean, so a request without that query parameter clones
        // with false.
        return converter.fromEntity(commandFacade.cloneEntity(commandDefinitionDb.getId(), retainScripts), true);
    }

    @PUT
    @AddLinks
    @LinkResource(value = CommandDefinition.class, rel = "lock_command", pathParameters = {"${uuid}"})
    @Path("/{uuid}/lock")
    @ApiOperation(value = "Lock command by uuid", hidden = true)
    @IgnoreApiStats
    public Response lockCommand(@ApiParam(value = "UUID of the command") @PathParam("uuid") String uuid) {

        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb = commandDao.getByUuid(uuid);
        if(commandDefinitionDb == null){
            throw new NoObjectFoundException("Command data not found for UUID " + uuid);
        }
        // Answers 200 with an empty body once the facade call returns.
        commandFacade.lockEntity(commandDefinitionDb.getId());
        return Response.status(Response.Status.OK).build();
    }

    @PUT
    @AddLinks
    @LinkResource(value = CommandDefinition.class, rel = "unlock_command", pathParameters = {"${uuid}"})
    @Path("/{uuid}/unlock")
    @ApiOperation(value = "Unlock command by uuid", hidden = true)
    @IgnoreApiStats
    public Response unlockCommand(@ApiParam(value = "UUID of the command.") @PathParam("uuid") String uuid) {

        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb = commandDao.getByUuid(uuid);
        if(commandDefinitionDb == null){
            throw new NoObjectFoundException("Command data not found for UUID " + uuid);
        }

        // Mirrors lockCommand: it resolves the id, calls the facade and answers 200 with no body.
        commandFacade.unlockEntity(commandDefinitionDb.getId());
        return Response.status(Response.Status.OK).build();
    }

    @AddLinks
    @LinkResource(value = CommandDefinition.class, rel = "remove_command", pathParameters = {"${uuid}"})
    @DELETE
    @Path("/{uuid}")
    @ApiOperation(value = "Remove the command", hidden = true)
    @IgnoreApiStats
    public Response removeCommand(@ApiParam(value = "UUID of the command") @PathParam("uuid") String uuid) {

        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb = commandDao.getByUuid(uuid);
        if(commandDefinitionDb == null){
            throw new NoObjectFoundException("Command data not found for UUID " + uuid);
        }
        // removeEntities takes a batch of ids, so the single id is wrapped in a one-element array.
        int[] commandIds = {commandDefinitionDb.getId()};
        commandFacade.removeEntities(commandIds);
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @AddLinks
    @Path("/export")
    @ApiOperation(value = "Export command.", hidden = true)
    @IgnoreApiStats
    public Response exportCommand(@ApiParam(value = "List of command uuid to export.") EntityExportRequest request,
                                  @ApiParam(value = "Name of the file") @QueryParam("fileName") String fileName) {

        if (request == null) {
            throw new InvalidRequestException("Command export request object should not be null.");
        }

        if(StringUtils.isEmpty(fileName)) {
            throw new InvalidRequestException("File name should not be null or empty.");
        }
        List<Integer> entityIds = new ArrayList<>();
        // Every UUID is resolved and checked before anything is exported, so one unknown UUID or
        // one unlicensed command aborts the whole export. Ids are collected in request order.
        for(String uuid : request.getUuidList()) {
            com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb =
                    commandDao.getByUuid(uuid);

            if(commandDefinitionDb == null){
                throw new NoObjectFoundException("Command data not found for UUID " + uuid);
            }

            // Commands with this certification are exported only when RestUtils.isNetAppLicensed
            // reports a suitable license from wfaLicenseService. Commands with any other
            // certification skip the check.
            if(commandDefinitionDb.getCertification().equals(Certification.NETAPP) && !RestUtils.isNetAppLicensed(wfaLicenseService)){
                throw new InvalidRequestException("Not a netapp license.");
            }

            entityIds.add(commandDefinitionDb.getId());
        }
        // The facade returns the name of the file it produced, which may differ from the requested
        // fileName.
        String exportedFileName = commandFacade.exportEntities(entityIds, fileName);

        // Answers 303 See Other with a location built from "//download/" plus the returned name.
        // For example, a returned "cmds.dar" gives //download/cmds.dar.
        return Response.seeOther(UriBuilder.fromUri("//download/" + exportedFileName).build()).build();
    }
    
    /**
     * to test a command 
     * @param commandDefinitionTestRequest
     * @return CommandDefinitionTestResults
     */
    @POST
    @LinkResource(value = CommandDefinition.class, rel = "test_command", pathParameters = {"${uuid}"})
    @Path("/test_command")
    @ApiOperation(value = "Tests a command", notes = "Response contains the CommandDefinitionTestResults element.<br><br>", response = CommandDefinitionTestResults.class)
    public CommandDefinitionTestResults testCongruenceScript(
            @ApiParam(value = "Command definition data.<br><br>") CommandDefinitionTestRequest commandDefinitionTestRequest) {

        // The results object is created first because getParameterValueMap fills its parameter
        // list, so the response echoes the submitted parameters.
        CommandDefinitionTestResults results = new CommandDefinitionTestResults();

        List<KeyAndValuePair> parameterList = results.getParameterValues();

        // Runs outside the try below, so a duplicate parameter name throws InvalidRequestException
        // to the caller instead of becoming reasonForNoResult. The same holds for a failed
        // conversion.
        Map<String, String> parameterValueMap = getParameterValueMap(parameterList, commandDefinitionTestRequest.getParameters());
        CommandDefinition commandDefinitionUI = commandDefinitionTestRequest.getCommandDefinition();
        
        WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
        com.soltevo.wfa.command.model.CommandDefinition convertedCommandDefinition = converter.toEntity(commandDefinitionUI);
        if(StringUtils.isNotEmpty(commandDefinitionUI.getUuid())) {
            com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDB = commandDao.getByUuid(commandDefinitionUI.getUuid());
            // A UUID with no stored match is tolerated here: the command is tested as an unsaved
            // definition with no id.
            if(commandDefinitionDB != null) {
                convertedCommandDefinition.setId(commandDefinitionDB.getId());
            }
        }

        results.setCommandName(commandDefinitionUI.getName());
        // A null reason marks a successful test. The catch below overwrites it with the exception
        // message on failure.
        results.setReasonForNoResult(null);
            
        try {	
            TestQueryResults testResults = testerFacade.testCongruenceScript(convertedCommandDefinition,
                    parameterValueMap, commandDefinitionTestRequest.isApplyReservation());
            // Columns are added before rows are built, so a failure inside getSelectedRows leaves
            // the columns in the response next to the reason.
            results.getColumns().addAll(testResults.getColumns());	
            
            List<Row> rows = getSelectedRows(testResults);
            results.getRows().addAll(rows);
            
        } catch (Exception e) {
            // Any exception from the tester or from row building is reported as the message text
            // in a normal response, not as an error status.
            results.setReasonForNoResult(e.getMessage());
        }

        return results;
    }
    
    /**
     * to execute a command 
     * @param commandDefinitionTestRequest
     * @return the execution result under the key "executionResult"
     */
    @POST
    @LinkResource(value = CommandDefinition.class, rel = "execute_command", pathParameters = {"${uuid}"})
    @Path("/execute_command")
    @ApiOperation(value = "Execute a command", response = Response.class)
    public KeyAndValuePair executeCommand(
            @ApiParam(value = "Command definition data.<br><br>") CommandDefinitionTestRequest commandDefinitionTestRequest) {

        // Built only so getParameterValueMap has a list to fill. The list is discarded, and unlike
        // the test endpoint the submitted parameters are not echoed back.
        CommandDefinitionTestResults results = new CommandDefinitionTestResults();

        List<KeyAndValuePair> parameterList = results.getParameterValues();

        Map<String, String> parameterValueMap = getParameterValueMap(parameterList, commandDefinitionTestRequest.getParameters());
        CommandDefinition commandDefinitionUI = commandDefinitionTestRequest.getCommandDefinition();
        
        WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
        com.soltevo.wfa.command.model.CommandDefinition convertedCommandDefinition = converter.toEntity(commandDefinitionUI);
        if(StringUtils.isNotEmpty(commandDefinitionUI.getUuid())) {
            com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDB = commandDao.getByUuid(commandDefinitionUI.getUuid());
            if(commandDefinitionDB != null) {
                convertedCommandDefinition.setId(commandDefinitionDB.getId());
            }
        }
        // There is no try here, so failures in execution propagate to the caller. The script
        // language comes from the request as given.
        String result = commandFacade.execute(convertedCommandDefinition,
                parameterValueMap, commandDefinitionTestRequest.getScriptLanguage());
        // Wraps the facade's output string as the value under the key "executionResult".
        return new KeyAndValuePair("executionResult",result);
    }

    @POST
    @AddLinks
    @Path("/preferred_language")
    @LinkResource(value = ScriptLanguage.class, rel = "preferred_language")
    @ApiOperation(value = "Get preferred language.", hidden = true)
    @IgnoreApiStats
    public Response getPreferredLanguage(@ApiParam(value = "Command data.<br><br>this API will get preferred language.") CommandDefinition commandDefinition) {
        if (commandDefinition == null) {
            throw new InvalidRequestException("Command data should not be null.");
        }

        WorkflowConverter converter = new WorkflowConverter(commandDao, dictionaryDao);
        com.soltevo.wfa.command.model.CommandDefinition convertedCommandDefinition = converter.toEntity(commandDefinition);
        // Like saveCommand, an unknown UUID is rejected here, while an empty UUID proceeds without
        // an id.
        if(StringUtils.isNotEmpty(commandDefinition.getUuid())) {
            com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDB = commandDao.getByUuid(commandDefinition.getUuid());
            if(commandDefinitionDB == null) {
                throw new InvalidRequestException("Command data not found for UUID: " + commandDefinition.getUuid());
            }
            convertedCommandDefinition.setId(commandDefinitionDB.getId());
        }
        ScriptLanguage scriptLanguage = commandFacade.getPreferredLanguage(convertedCommandDefinition);
        // Returns the language's toString text as the response body with status 200.
        return Response.status(Response.Status.OK).entity(scriptLanguage.toString()).build();
    }
	
    @AddLinks
    @LinkResource(value = CommandHeader.class, rel = "list")
    @GET
    @Path("/command_header")
    @ApiOperation(value = "Returns the list of command header", notes = "Response contains the Command Headers", response = CommandHeader.class)
    @IgnoreApiStats
    public List<CommandHeader> getCommandHeaders() {
    	// Headers are copied field by field into the REST CommandHeader; no WorkflowConverter is
    	// needed for them.
    	List<CommandHeader> commandHeaders = commandFacade.getCommandHeaders().stream()
                .map(commandHeader -> new CommandHeader(
                		commandHeader.getId(), 
                		commandHeader.getName(), 
                		commandHeader.getSchemeNames(), 
                		commandHeader.getDescription(), 
                		commandHeader.getCertification(), 
                		commandHeader.getType(),
                		commandHeader.getMinSoftwareVersions(),
                		commandHeader.isCompatible()
                		))
                .collect(Collectors.toList());
        return commandHeaders;
    }
    
    // Turns each selected row of the test result into a Row of key/value cells, keeping the
    // tester's row order.
    protected List<Row> getSelectedRows(TestQueryResults testResults) {
        List<Row> rows = new LinkedList<Row>();

        for (Map<String, String> selectedRow : testResults.getSelectedRows()) {
            Row row = new Row();
            
            /*
             * Each row is a list of key-value pairs, one per cell. Copying the
             * selected row into a TreeMap orders the cells by cell name.
             */
            List<KeyAndValuePair> cells = row.getCells();
            // TreeMap uses natural String order, which is case-sensitive. For example,
            // {"size":"10","Name":"v1","id":"3"} yields cells Name=v1, id=3, size=10, because
            // uppercase letters sort first.
            for (Map.Entry<String,String> cellEntry : new TreeMap<String,String>(selectedRow).entrySet()) {
                cells.add(new KeyAndValuePair(cellEntry.getKey(), cellEntry.getValue()));
            }
            
            rows.add(row);
        }
        
        return rows;
    }
    
    // Does two jobs at once: it appends every submitted pair to parameterList, and it builds a
    // name-to-value map that rejects repeated names.
    protected Map<String, String> getParameterValueMap(List<KeyAndValuePair> parameterList, List<KeyAndValuePair> queryParameters) {
        Map<String, String> parameterValueMap = new HashMap<String, String>();
        
        for (KeyAndValuePair queryParameter : queryParameters) {
            String parameterName = queryParameter.getKey();
            String parameterValue = queryParameter.getValue();
            
            // The append happens before the duplicate check. For example, [a=1, b=2, a=3] leaves
            // a=1, b=2, a=3 in parameterList and then throws "Duplicate parameter 'a'", so the map
            // is never returned.
            parameterList.add(new KeyAndValuePair(parameterName, parameterValue));
            
            if (!parameterValueMap.containsKey(parameterName)) {
                parameterValueMap.put(parameterName, parameterValue);
            } else {
                throw new InvalidRequestException("Duplicate parameter '" + parameterName + "'");
            }
        }
        
        return parameterValueMap;
    }
}
