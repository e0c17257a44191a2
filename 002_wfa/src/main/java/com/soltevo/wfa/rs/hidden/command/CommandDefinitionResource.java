/*
 * Serves create, read, update and delete of command definitions at /hidden/commands, converting
 * between the REST model CommandDefinition and the persistent
 * com.soltevo.wfa.command.model.CommandDefinition. Reads go through commandFacade, with commandDao
 * used only for the lookup by scheme and name. Each write first runs the license check in
 * RestUtils with wfaLicenseService, then builds a fresh entity from the request with
 * commandDefinitionToDb. An update then merges that fresh entity into the stored one with
 * updatedCommandDefinitionForDb, matching parameters, mappings and implementations by a key so
 * that existing children keep their ids. The merged stored entity, not the fresh one, is what gets
 * saved.
 */
package com.soltevo.wfa.rs.hidden.command;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.rs.hidden.model.CommandDefinition;
import com.soltevo.wfa.rs.hidden.model.CommandImplementation;
import com.soltevo.wfa.rs.hidden.model.CommandParameterMapping;
import com.soltevo.wfa.rs.hidden.model.ParameterDefinition;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.ui.ServerCommandFacade;

import io.swagger.annotations.Api;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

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

/**
 * Because RolesAllowed sits on the class, every method requires the architect role; hidden = true
 * keeps these operations out of the generated Swagger listing.
 */
@Api(value = "CommandDefinitionResource", hidden = true, description = "Operations on command management")
@Path("/hidden/commands")
@Consumes({MediaType.APPLICATION_XML , MediaType.APPLICATION_JSON })
@Produces({MediaType.APPLICATION_XML , MediaType.APPLICATION_JSON })
@RolesAllowed("architect")
@IgnoreApiStats
public class CommandDefinitionResource {

    // Used only to resolve each command parameter mapping's type from the typeUuid sent in the
    // request.
    @EJB
    private DictionaryDao dictionaryDao;

    // Passed to RestUtils.throwIfNotNetAppLicensed at the start of each create, update and delete;
    // reads do not consult it.
    @EJB
    protected WfaLicenseService wfaLicenseService;
    
    // Used only for the lookup by scheme and name in getCommandDefinitions.
    @EJB
    private CommandDao commandDao;

    // Handles all other reads, every save and the removal.
    @EJB
    private ServerCommandFacade commandFacade;
    
    // Every method depends on the @EJB fields, and the constructor passes this instance to
    // SessionUtil.injectDependencies before any method can run.
    public CommandDefinitionResource() {
        SessionUtil.injectDependencies(this);
    }

    /**
     * Get a list of command definitions. If a name is given, only the command with that name
     * (within the given scheme) is returned.
     *
     * @return A list of command definitions
     */
    @AddLinks
    @LinkResource(rel = "list", value = CommandDefinition.class)
    @GET
    public List<CommandDefinition> getCommandDefinitions(@QueryParam("name") String name, @QueryParam("scheme_name") String schemeName) {
        // An unknown name yields this empty list rather than an error.
        List<CommandDefinition> apiCommandDefinitions = new LinkedList<>();
        // A null or empty name lists every definition, and schemeName is then ignored.
        if(StringUtils.isEmpty(name)){
            List<com.soltevo.wfa.command.model.CommandDefinition> commandDefinitionsFromDb = commandFacade.getAllEntities();
            for (com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb : commandDefinitionsFromDb) {
                apiCommandDefinitions.add(new CommandDefinition(commandDefinitionDb));
            }            
        } else {
            // StringUtils.defaultString turns a missing scheme_name into an empty string, so the
            // lookup always receives a non-null scheme.
            com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb = commandDao.getCommandBySchemeAndName(StringUtils.defaultString(schemeName), name);
            if(commandDefinitionDb != null) {
                // The DAO result supplies only the id; the object that gets converted is the one
                // commandFacade.getById returns for that id.
                commandDefinitionDb = commandFacade.getById(commandDefinitionDb.getId());
                apiCommandDefinitions.add(new CommandDefinition(commandDefinitionDb));
            }
        }
        
        return apiCommandDefinitions;
    }

    /**
     * Get a command definition
     *
     * @param uuid
     * @return CommandDefinition
     */
    @AddLinks
    @LinkResource
    @GET
    @Path("/{command_definition_uuid}")
    public CommandDefinition getCommandDefinition(@PathParam("command_definition_uuid") String uuid) {
        // An unknown UUID becomes a NoObjectFoundException here instead of a null body.
        com.soltevo.wfa.command.model.CommandDefinition commandDefinition = commandFacade.getByUuid(uuid);
        if (commandDefinition == null) {
            throw new NoObjectFoundException("No command by UUID '" + uuid + "' exists.");
        }
        return new CommandDefinition(commandDefinition);
    }

    /**
     * Create a command definition. The UUID must not be specified.
     *
     * @param commandDefinitionApi
     * @return Response
     */
    @AddLinks
    @LinkResource(rel = "add", value = CommandDefinition.class)
    @POST
    public Response createCommandDefinition(CommandDefinition commandDefinitionApi) {
        // The license check runs before conversion, so an unlicensed call fails before any
        // dictionary lookups are made.
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb = commandDefinitionToDb(commandDefinitionApi);

        // The UUID is read from the converted entity, so this check sees whatever
        // RestUtils.beanCopy carried over from the request.
        if (StringUtils.isNotEmpty(commandDefinitionDb.getUuid())) {
            throw new InvalidInputException("UUID cannot be specified when creating a new command definition");
        }
        commandFacade.saveEntity(commandDefinitionDb);
        // The response body is built from the entity after saveEntity has run, and it is sent with
        // status 201.
        return Response.status(Response.Status.CREATED).entity(new CommandDefinition(commandDefinitionDb)).build();

    }

    /**
     * Update a command definition
     *
     * @param commandDefinitionUuid
     * @param commandDefinitionApi
     * @return Response
     */
    @AddLinks
    @LinkResource(rel = "edit", value = CommandDefinition.class)
    @PUT
    @Path("/{command_definition_uuid}")
    public Response editCommandDefinition(@PathParam("command_definition_uuid") String commandDefinitionUuid, CommandDefinition commandDefinitionApi) {
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        // The path UUID alone picks the stored definition to change.
        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionFromDb = commandFacade.getByUuid(commandDefinitionUuid);

        if (commandDefinitionFromDb == null) {
            throw new NoObjectFoundException("No command definition by UUID '" + commandDefinitionUuid + "' exists.");
        }
        // The stored entity is mutated in place and returned, so the variable keeps pointing at
        // the same object.
        commandDefinitionFromDb = updatedCommandDefinitionForDb(commandDefinitionFromDb, commandDefinitionApi);

        commandFacade.saveEntity(commandDefinitionFromDb);
        return Response.status(Response.Status.OK).entity(new CommandDefinition(commandDefinitionFromDb)).build();

    }

    /**
     * Remove a command definition
     *
     * @param commandDefinitionUuid
     */
    @AddLinks
    @LinkResource(rel = "remove", value = CommandDefinition.class)
    @DELETE
    @Path("/{command_definition_uuid}")
    public void removeCommandDefinition(@PathParam("command_definition_uuid") String commandDefinitionUuid) {
        RestUtils.throwIfNotNetAppLicensed(wfaLicenseService);
        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionFromDb = commandFacade.getByUuid(commandDefinitionUuid);

        if (commandDefinitionFromDb == null) {
            throw new NoObjectFoundException("No command definition by UUID '" + commandDefinitionUuid + "' exists.");
        }

        // removeEntities takes an array of numeric ids, so the single id is wrapped in a
        // one-element array.
        commandFacade.removeEntities(new int[] {commandDefinitionFromDb.getId()});
    }

    // Builds a new, unsaved entity from the request. Child lists are converted one element at a
    // time, and only the mapping type needs a lookup. For example, a request with two parameters
    // and one mapping gives an entity with two parameters and one mapping whose type is the
    // dictionary entry for that mapping's typeUuid.
    private com.soltevo.wfa.command.model.CommandDefinition commandDefinitionToDb(CommandDefinition commandDefinitionApi) {
        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb = new com.soltevo.wfa.command.model.CommandDefinition();

        RestUtils.beanCopy(commandDefinitionApi, commandDefinitionDb);
        // The version is rebuilt from its string form instead of being left to beanCopy.
        commandDefinitionDb.setVersion(new Version(commandDefinitionApi.getVersion().getVersionString()));

        for (ParameterDefinition parameterDefinition : commandDefinitionApi.getParameterList()) {
            com.soltevo.wfa.command.model.ParameterDefinition parameterDefinitionDb = new com.soltevo.wfa.command.model.ParameterDefinition();
            RestUtils.beanCopy(parameterDefinition, parameterDefinitionDb);
            commandDefinitionDb.getParameters().add(parameterDefinitionDb);
        }

        for (CommandParameterMapping commandParameterMapping : commandDefinitionApi.getCommandParameterMappingList()) {
            com.soltevo.wfa.command.model.CommandParameterMapping commandParameterMappingDb = new com.soltevo.wfa.command.model.CommandParameterMapping();
            RestUtils.beanCopy(commandParameterMapping, commandParameterMappingDb);
            // The API mapping carries only a type UUID, so the type entity is fetched from
            // dictionaryDao after the bean copy.
            commandParameterMappingDb.setType(dictionaryDao.getByUuid(commandParameterMapping.getTypeUuid()));
            commandDefinitionDb.getCommandParameterMappings().add(commandParameterMappingDb);
        }

        for (CommandImplementation commandImplementation : commandDefinitionApi.getCommandImplementationList()) {
            com.soltevo.wfa.command.model.CommandImplementation commandImplementationDb = new com.soltevo.wfa.command.model.CommandImplementation();
            RestUtils.beanCopy(commandImplementation, commandImplementationDb);
            commandDefinitionDb.getCommandImplementations().add(commandImplementationDb);
        }

        return commandDefinitionDb;
    }

    private com.soltevo.wfa.command.model.CommandDefinition updatedCommandDefinitionForDb(com.soltevo.wfa.command.model.CommandDefinition commandDefinitionOldDb,
            CommandDefinition commandDefinitionApi) {
        // The request is first converted to a throwaway entity so that its values and children can
        // be compared with the stored ones.
        com.soltevo.wfa.command.model.CommandDefinition commandDefinitionNewDb = commandDefinitionToDb(commandDefinitionApi);

        // Only the fields set below are taken from the request. Name and UUID are not among them,
        // so the stored definition keeps its own whatever the request contains.
        commandDefinitionOldDb.setDescription(commandDefinitionNewDb.getDescription());
        commandDefinitionOldDb.setCongruenceTest(commandDefinitionNewDb.getCongruenceTest());
        commandDefinitionOldDb.setMinSoftwareVersions(commandDefinitionNewDb.getMinSoftwareVersions());
        commandDefinitionOldDb.setReservationRepresentation(commandDefinitionNewDb.getReservationRepresentation());
        commandDefinitionOldDb.setReservationScript(commandDefinitionNewDb.getReservationScript());
        commandDefinitionOldDb.setSamplingIntervalInSeconds(commandDefinitionNewDb.getSamplingIntervalInSeconds());
        commandDefinitionOldDb.setTimeoutInSeconds(commandDefinitionNewDb.getTimeoutInSeconds());

        commandDefinitionOldDb.setType(commandDefinitionNewDb.getType());
        commandDefinitionOldDb.setVersion(commandDefinitionNewDb.getVersionObject());
        commandDefinitionOldDb.setStringRepresentation(commandDefinitionNewDb.getStringRepresentation());

        // parameters are identified by name; existing ones keep their id and UUID

        for (com.soltevo.wfa.command.model.ParameterDefinition newParameterDefinition : commandDefinitionNewDb.getParameters()) {
            // Parameters match by name. beanCopy would overwrite id and UUID, so both are saved
            // first and restored afterwards. For example, stored {a, b} and requested {b, c}: b is
            // updated in place with its old id, c is appended, and a is dropped by the removal
            // step below.
            if (commandDefinitionOldDb.getParameter(newParameterDefinition.getName()) != null) {
                com.soltevo.wfa.command.model.ParameterDefinition oldParameterDefinition = commandDefinitionOldDb.getParameter(newParameterDefinition.getName());
                int parameterId = oldParameterDefinition.getId();
                String parameterUuid = oldParameterDefinition.getUuid();
                RestUtils.beanCopy(newParameterDefinition, oldParameterDefinition);
                oldParameterDefinition.setId(parameterId);
                oldParameterDefinition.setUuid(parameterUuid);
            } else {
                // add the new one
                commandDefinitionOldDb.getParameters().add(newParameterDefinition);
            }
        }
        // parameters that are not in the new list are removed

        Set<com.soltevo.wfa.command.model.ParameterDefinition> parameterDefinitionsToRemove = new HashSet<>();

        // Removals are collected into a set first and applied afterwards, because removing from a
        // standard collection while iterating it throws ConcurrentModificationException.
        // Parameters appended above are in the new list, so they are never collected.
        for (com.soltevo.wfa.command.model.ParameterDefinition parameterDefinition : commandDefinitionOldDb.getParameters()) {
            if (commandDefinitionNewDb.getParameter(parameterDefinition.getName()) == null) {
                parameterDefinitionsToRemove.add(parameterDefinition);
            }
        }

        // removeAll relies on the equality of the parameter objects themselves; the collected
        // objects are the very instances held in the list.
        commandDefinitionOldDb.getParameters().removeAll(parameterDefinitionsToRemove);

        // cpm are identified by the parametername. If they exist in the new collection, then replace them with the new. However, it still needs an id

        for (com.soltevo.wfa.command.model.CommandParameterMapping newCommandParameterMapping : commandDefinitionNewDb.getCommandParameterMappings()) {

            // Mappings are keyed by parameter name. Only the id is preserved here, and no UUID is
            // restored.
            if (commandDefinitionOldDb.getCommandParameterMappingByParameterName(newCommandParameterMapping.getParameterName()) != null) {
                com.soltevo.wfa.command.model.CommandParameterMapping oldCommandParameterMapping = commandDefinitionOldDb
                        .getCommandParameterMappingByParameterName(newCommandParameterMapping.getParameterName());
                int cpmId = oldCommandParameterMapping.getId();
                RestUtils.beanCopy(newCommandParameterMapping, oldCommandParameterMapping);
                // The type is set explicitly from the dictionary entry that commandDefinitionToDb
                // resolved.
                oldCommandParameterMapping.setType(newCommandParameterMapping.getType());
                oldCommandParameterMapping.setId(cpmId);
            } else {
                // add the new one
                commandDefinitionOldDb.getCommandParameterMappings().add(newCommandParameterMapping);
            }
        }
        // mappings that are not in the new list are removed

        Set<com.soltevo.wfa.command.model.CommandParameterMapping> commandParameterMappingSetToRemove = new HashSet<>();

        // This follows the same collect-then-remove pattern as for parameters, keyed by parameter
        // name.
        for (com.soltevo.wfa.command.model.CommandParameterMapping commandParameterMapping : commandDefinitionOldDb.getCommandParameterMappings()) {
            if (commandDefinitionNewDb.getCommandParameterMappingByParameterName(commandParameterMapping.getParameterName()) == null) {
                commandParameterMappingSetToRemove.add(commandParameterMapping);
            }
        }

        commandDefinitionOldDb.getCommandParameterMappings().removeAll(commandParameterMappingSetToRemove);

        // command implementations are identified by the script language

        for (com.soltevo.wfa.command.model.CommandImplementation newCommandImplementation : commandDefinitionNewDb.getCommandImplementations()) {

            // Implementations are keyed by command language, so a request holds at most one
            // implementation per language that can be matched. Only the id survives the bean copy.
            if (commandDefinitionOldDb.getCommandImplementationByScriptLanguage(newCommandImplementation.getCommandLanguage()) != null) {
                com.soltevo.wfa.command.model.CommandImplementation oldCommandImplementation = commandDefinitionOldDb
                        .getCommandImplementationByScriptLanguage(newCommandImplementation.getCommandLanguage());
                int commandImplementationId = oldCommandImplementation.getId();
                RestUtils.beanCopy(newCommandImplementation, oldCommandImplementation);
                oldCommandImplementation.setId(commandImplementationId);
            } else {
                // add the new one
                commandDefinitionOldDb.getCommandImplementations().add(newCommandImplementation);
            }
        }
        // implementations that are not in the new list are removed

        Set<com.soltevo.wfa.command.model.CommandImplementation> commandImplementationSetToRemove = new HashSet<>();

        // Any implementation whose language is absent from the request is collected for removal.
        // An empty implementation list in the request therefore removes all of them.
        for (com.soltevo.wfa.command.model.CommandImplementation commandImplementation : commandDefinitionOldDb.getCommandImplementations()) {
            if (commandDefinitionNewDb.getCommandImplementationByScriptLanguage(commandImplementation.getCommandLanguage()) == null) {
                commandImplementationSetToRemove.add(commandImplementation);
            }
        }

        commandDefinitionOldDb.getCommandImplementations().removeAll(commandImplementationSetToRemove);
        // The instance passed in is returned after mutation, not a copy.
        return commandDefinitionOldDb;
    }
}
