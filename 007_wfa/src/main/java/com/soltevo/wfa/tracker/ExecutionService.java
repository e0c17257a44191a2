package com.soltevo.wfa.tracker;

import com.soltevo.wfa.command.execution.instance.ApiExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ExecutionInstance;
import com.soltevo.wfa.command.log.Level;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;

import javax.ejb.Local;

@Local
public interface ExecutionService {

	/**
	 * 
	 * This method retrieves a valid {@link ExecutionInstance} which is currently running. The method is called from the
	 * remote clients connected to the Server ( WFA, Client or API consumer from remote systems).<br>
	 * This call assumes there is an ExecutionInstance entry in the database for the UUID passed.<br>
	 * This call does not carry out a security check. An attacker can assume the role of a valid WFA Client ( in WF Engine eyes )
	 * if the UUID is known and captured during the network transmission. Although validations are carried out on UUID ( the expiry
	 * and validity of Execution instance) there is no other means to prevent an attacker . It is recommended to secure
	 * network communication between the client and server.<br>
	 * 
	 * @param theUuid
	 *            . Unique ID of the Execution instance.
	 * @return The validated {@link ExecutionInstance}.
	 */
	public ExecutionInstance getExecutionInstance(String theUuid);

	/**
	 * This method is called by WF Engine for logging messages during the execution of a workflow to the appropriate
	 * logging framework. The logs are persisted in the database. This call assumes there is an
	 * ExecutionInstance entry in the database for the UUID passed.<br>
	 * This call assumes the UUID passed to be valid. An attacker can assume the role of a valid WFA Client ( in WF Engine
	 * eyes ) if the UUID is known and captured during the network transmission. Although validations are carried out on UUID
	 * ( the expiry and validity of Execution instance) there is no other means to prevent an attacker . It is recommended to
	 * secure
	 * network communication between the client and server.<br>
	 * 
	 * @param theUuid
	 *            . Unique ID of the Execution instance.
	 * @return A Unique Log id, which can be used to read the logs persisted in the database.
	 */
	public int log(String theUuid, Level theLevel, String theText);

	/**
	 * This method is called by WF Engine to get remote system credentials of which will be required to connect to the remote
	 * system during the execution.<br>
	 * This call assumes there is an ExecutionInstance entry in the database for the UUID passed.<br>
	 * This call assumes the UUID passed to be valid. An attacker can assume the role of a valid WFA Client ( in WF Engine
	 * eyes ) if the UUID is known and captured during the network transmission. Although validations are carried out on UUID
	 * ( the expiry and validity of Execution instance) there is no other means to prevent an attacker . It is recommended to
	 * secure
	 * network communication between the client and server.<br>
	 * 
	 * @param theUuid
	 *            . Unique ID of the Execution instance.
	 * @return Credential, which consists of the username and password associated with the remote system name.
	 */
	public CommandCredential getCredentials(String theUuid, String theRemoteSystemName);

	/**
	 * This method is called by WF Engine to get RemoteSystemType with the given name to be used for executing remote objects.<br>
	 * This call assumes there is an ExecutionInstance entry in the database for the UUID passed.<br>
	 * This call assumes the UUID passed to be valid. An attacker can assume the role of a valid WFA Client ( in WF Engine
	 * eyes ) if the UUID is known and captured during the network transmission. Although validations are carried out on UUID
	 * ( the expiry and validity of Execution instance) there is no other means to prevent an attacker . It is recommended to
	 * secure
	 * network communication between the client and server.<br>
	 * 
	 * @param theUuid
	 *            Unique ID of the Execution instance.
	 * @param theRemoteSystemTypeName
	 *            Name of the {@link RemoteSystemType}
	 * @return {@link RemoteSystemType} with the given name.
	 */
	public RemoteSystemType getRemoteSystemType(String theUuid, String theRemoteSystemTypeName);

	/**
	 * This method is called by WF Engine to get CommandCredential of the remote system type. The purpose is to get the first
	 * Credential if multiple credentials are configured for the remote system type.<br>
	 * 
	 * @param theRemoteSystemType
	 *            {@link RemoteSystemType} of the remote system.
	 * @return Credential, which consists of the username and password associated with the remote system type. A
	 *         NoObjectFoundException is thrown if no credential is found.
	 */
	public CommandCredential getCredentialsOfRemoteSystemType(RemoteSystemType theRemoteSystemType);

	/**
	 * This method creates an {@link ExecutionInstance} for use by third party applications invoking the WFA Client API. An
	 * API Execution is one through which there is no connection between WF Engine and WFA Server ( i.e it would be like the
	 * WFA Client selecting to invoke the WF Engine API directly). As such the remote client is identified through the UUID
	 * associated with the Execution Instance. This call does not carry out a security check. An attacker can assume the role
	 * of a valid user (in WFA server eyes ) if the UUID is known and captured during the network transmission. Although
	 * validations are carried out on UUID ( the expiry and validity of Execution instance) there is no other means to
	 * detect
	 * an attacker . It is recommended to secure network communication with SSL.
	 * 
	 * @return A valid ExecutionInstance.
	 */
	public ApiExecutionInstance createApiExecutionInstance();

	/**
	 * This method updates the jobs progress. It is called
	 * by Client ( both WFA and third party applications).
	 * 
	 * @param theUuid
	 *            Unique ID of the Execution instance.
	 * @param theCurrentSize
	 *            Current number of records/files/ processed.
	 * @param theTotalSize
	 *            Total number of records/files to process.
	 * @param theProgressPercentage
	 *            The progress percentage of the batch operation!
	 * @param theNote
	 *            Note attached to the progress report.
	 */
	public void reportProgress(String theUuid, String theCurrentSize, String theTotalSize, int theProgressPercentage, String theNote);

	/**
	 * This method returns a {@link DataSourceInfo} with the given name. It is called by WF Engine for executing remote objects
	 * or accessing the DataSource store.
	 * 
	 * @param theUuid
	 *            Unique ID of the Execution instance.
	 * @param theName
	 *            of the {@link DataSourceInfo}
	 * @return {@link DataSourceInfo} with the given name
	 */
	public DataSourceInfo getDataSourceInfo(String theUuid, String theName);

	/**
	 * This method is called by WF Engine for logging messages during the execution of a workflow to a file system.
	 * 
	 * @param theUuid
	 *            . Unique ID of the Execution instance.
	 * @param theLevel
	 *            The logging level of a message
	 * @param theText
	 *            The message to log
	 */
	public void logToFile(String theUuid, Level theLevel, String theText);

	/**
	 * This method returns the global config value for the GlobalConfig key name.
	 * 
	 * @param theUuid
	 *            {@link ExecutionInstance} UUID
	 * @param theKey
	 *            name of global config key
	 * @return global config value for the given key.
	 */
	public String getGlobalConfigValue(String theUuid, String theKey);

	/**
	 * This method stores the workflow return parameter to the workflow job return parameter table.
	 * 
	 * @param theUuid
	 *            {@link ExecutionInstance} UUID
	 * @param theName
	 *            of the return parameter
	 * @param theValue
	 *            of the return parameter
	 * 
	 */
	public void addWorkflowReturnParameter(String theUuid, String theName, String theValue);

	/**
	 * This method decrypts the encrypted GUI 'string' parameter of a Workflow.
	 * 
	 * @param theUuid
	 *            {@link ExecutionInstance} UUID
	 * @param theEncryptedPassword
	 *            Encrypted password
	 * 
	 * @return Decrypted (plain-text) password
	 * 
	 */
	public String getWfaInputPassword(String theUuid, String theEncryptedPassword);
}
