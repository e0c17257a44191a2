/*
 * Serves REST endpoints that a locally running script calls about its own script execution
 * instance: where its data source is, the credentials for it, writing a log line, and reading a
 * global configuration value. Each endpoint looks the UUID up through the inherited execution
 * service and goes on only when the result is a ScriptExecutionInstance; otherwise it throws
 * InvalidRequestException. The data source name stored on that instance, together with the UUID,
 * selects the data source whose connection details are returned. The three sub-resources declare
 * themselves as links of DataSourceInvocation (rels credentials, insertlog and globalconfig),
 * which getScript's AddLinks can attach to its response.
 */
package com.soltevo.wfa.rs.execution;

import com.soltevo.wfa.command.execution.instance.ExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ScriptExecutionInstance;
import com.soltevo.wfa.command.model.ConnectionType;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.credential.model.Credential;
import com.soltevo.wfa.rs.execution.model.DataSourceInvocation;
import com.soltevo.wfa.rs.execution.model.Log;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * REST API's on specific script execution instance.
 */
@Api(hidden = true,
        value = "ScriptExecutionResource",
        description = "Operations about script execution instance")
@Path("/execution/script")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@IgnoreApiStats
public class ScriptExecutionResource extends ExecutionResource {

    public ScriptExecutionResource() {
        //Injecting dependencies to this object.
        SessionUtil.injectDependencies(this);
    }

    /*****************************************************************
     * GET /execution/script/{script_execution_instance_uuid}
     *****************************************************************/
    @AddLinks
    @LinkResource
    @GET
    @Path("/{script_execution_instance_uuid}")
    @ApiOperation(value = "Returns the data source invocation details for the given script execution instance UUID",
            notes = "This request is only supported from localhost (URI must refer to local host)",
            response = DataSourceInvocation.class)
    public DataSourceInvocation getScript(
            @Context HttpServletRequest req,
            @ApiParam(value = "Script execution instance UUID")
            @PathParam("script_execution_instance_uuid") String scriptExecutionInstanceUuid) {

        // The inherited localhost check runs before any lookup, so the execution service is
        // queried only once it returns; each endpoint here starts this way except credentials
        // requested with a hostId.
        assertRequestFromLocalHost(req);

        DataSourceInvocation script = new DataSourceInvocation();

        // instanceof is false for null, so a UUID for which the service returns null ends in the
        // same mismatch error as a UUID of another command type.
        ExecutionInstance executionInstance = super.executionService.getExecutionInstance(scriptExecutionInstanceUuid);
        if (executionInstance instanceof ScriptExecutionInstance) {
            ScriptExecutionInstance scriptExecutionInstance = (ScriptExecutionInstance) executionInstance;

            String dataSourceName = scriptExecutionInstance.getDataSourceName();
            // The data source is resolved with both the instance UUID and the name recorded on the
            // instance, not by name alone.
            DataSourceInfo dataSource = super.executionService.getDataSourceInfo(scriptExecutionInstanceUuid, dataSourceName);

            // Only id, name, host and port are filled here; user name and password are served
            // separately by the credentials sub-resource linked to this type.
            script.setId(scriptExecutionInstanceUuid);
            script.setDataSourceName(dataSourceName);
            script.setHost(dataSource.getConnectionDetails().getIp());
            script.setPort(dataSource.getConnectionDetails().getPort());

            return script;
        } else {
            throw new InvalidRequestException("Mismatch between command type and UUID");
        }
    }

    /******************************************************************************************
     * Get datasource credential (no hostId settings)
     * GET /execution/script/{script_execution_instance_uuid}/credentials
     ******************************************************************************************/
    @GET
    @LinkResource(value = DataSourceInvocation.class, rel = "credentials")
    @Path("/{script_execution_instance_uuid}/credentials")
    @ApiOperation(value = "Returns the user credentials details for the given script execution instance",
            notes = "This request is only supported from localhost (URI must refer to local host)",
            response = Credential.class)
    public Credential getDataSourceCredentials(
            @Context HttpServletRequest req,
            @ApiParam(value = "Script execution instance UUID")
            @PathParam("script_execution_instance_uuid") String scriptExecutionInstanceUuid,
            @ApiParam(value = "Host name or IP")
            @QueryParam("hostId") String hostId) {

        if (StringUtils.isNotEmpty(hostId)) {
            return getCommandCredentials(req, scriptExecutionInstanceUuid, hostId);
        }

        assertRequestFromLocalHost(req);

        //we need to find the data source name from the command
        ExecutionInstance executionInstance = super.executionService.getExecutionInstance(scriptExecutionInstanceUuid);
        if (executionInstance instanceof ScriptExecutionInstance) {
            ScriptExecutionInstance scriptExecutionInstance = (ScriptExecutionInstance) executionInstance;

            // Same resolution as in getScript: the instance's data source name is needed because
            // the UUID alone does not name the data source.
            DataSourceInfo dataSourceInfo =
                    super.executionService.getDataSourceInfo(
                            scriptExecutionInstanceUuid, scriptExecutionInstance.getDataSourceName());
            // The credential copies IP, user name and password from the data source connection
            // details.
            Credential credential = new Credential();
            credential.setIp(dataSourceInfo.getConnectionDetails().getIp());
            credential.setUserName(dataSourceInfo.getConnectionDetails().getUserName());
            credential.setPassword(dataSourceInfo.getConnectionDetails().getPassword());
            // The connection type is set to OTHER for every data source, whatever its kind.
            credential.setConnectionType(ConnectionType.OTHER);

            return credential;
        } else {
            throw new InvalidRequestException("Mismatch between command type and UUID");
        }
    }

    /*******************************************************************
     * Update log message for data source log file
     * POST
     * /execution/script/{script_execution_instance_uuid}/log
     ********************************************************************/
    @POST
    @LinkResource(value = DataSourceInvocation.class, rel = "insertlog")
    @Path("/{script_execution_instance_uuid}/log")
    @ApiOperation(value = "Creates the log message for given script execution instance UUID",
            notes = "Response contains the log message. This request is only supported from localhost (URI must refer to local host)")
    public Response log(
            @Context HttpServletRequest req,
            @ApiParam(value = "script execution instance UUID")
            @PathParam("script_execution_instance_uuid") String scriptExecutionInstanceUuid,
            @ApiParam(value = "Log message")
            Log log) {

        // Localhost is checked first, before the instance lookup and before the log body is read.
        assertRequestFromLocalHost(req);

        //We need to find the data source name from the command
        ExecutionInstance executionInstance = super.executionService.getExecutionInstance(scriptExecutionInstanceUuid);
        if (executionInstance instanceof ScriptExecutionInstance) {
            ScriptExecutionInstance scriptExecutionInstance = (ScriptExecutionInstance) executionInstance;

            // Each line written is prefixed with the data source name and a colon at the level the
            // caller sent; for example data source db1 and message "started" are written as
            // "db1:started".
            super.executionService.logToFile(
                    scriptExecutionInstanceUuid,
                    log.getLevel(),
                    scriptExecutionInstance.getDataSourceName() + ":" + log.getMessage());

            // Replies 201 Created with the received Log echoed back as the body, holding the
            // message as sent rather than the prefixed text.
            return Response.status(Status.CREATED).entity(log).build();
        } else {
            throw new InvalidRequestException("Mismatch between command type and UUID");
        }
    }

    /*******************************************************************
     * Retrieve global configuration value based on key
     * GET
     * /execution/script/{script_execution_instance_uuid}/globalconfig
     ********************************************************************/
    @GET
    @LinkResource(value = DataSourceInvocation.class, rel = "globalconfig")
    @Path("/{script_execution_instance_uuid}/globalconfig")
    @ApiOperation(value = "Returns the global configuration value for the given configuration key",
            notes = "This request is only supported from localhost (URI must refer to local host)",
            response = KeyAndValuePair.class)
    public KeyAndValuePair getConfiguration(
            @Context HttpServletRequest req,
            @ApiParam(value = "script execution instance UUID")
            @PathParam("script_execution_instance_uuid") String scriptExecutionInstanceUuid,
            @ApiParam(value = "global configuration key")
            @QueryParam("configKey") String configKey) {

        assertRequestFromLocalHost(req);

        // The instance is fetched only to confirm that the UUID belongs to a script execution; its
        // contents are not used, and the key lookup is left to the inherited getGlobalConfigValue.
        ExecutionInstance executionInstance = super.executionService.getExecutionInstance(scriptExecutionInstanceUuid);
        if (executionInstance instanceof ScriptExecutionInstance) {
            return getGlobalConfigValue(req, scriptExecutionInstanceUuid, configKey);
        } else {
            throw new InvalidRequestException("Mismatch between command type and UUID");
        }
    }
}
