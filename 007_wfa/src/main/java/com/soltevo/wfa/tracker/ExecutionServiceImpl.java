/*
 * Serves callers that identify themselves by an execution instance UUID. Each UUID-taking method
 * first calls validate(String), which loads the instance and rejects it if it is missing, not
 * IN_PROGRESS or past its expiration date; only then does it delegate to a DAO. An instance found
 * expired is marked expired through the DAO before the exception is thrown.
 * getCredentialsOfRemoteSystemType and createApiExecutionInstance take no UUID and do no
 * validation. Progress reports and return parameters are accepted only for job execution
 * instances.
 */
package com.soltevo.wfa.tracker;

import com.soltevo.wfa.command.execution.CredentialDao;
import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.command.execution.instance.ApiExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceDao;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceStatus;
import com.soltevo.wfa.command.execution.instance.JobExecutionInstance;
import com.soltevo.wfa.command.log.Level;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.persistence.EncryptedStringType;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;

import java.util.Collection;
import java.util.Date;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

@Stateless
public class ExecutionServiceImpl implements ExecutionService {
	private final static Logger logger = Logger.getLogger(ExecutionServiceImpl.class);

	@EJB
	private ExecutionInstanceDao executionInstanceDao;

	@EJB
	private CredentialDao credentialDao;

	@EJB
	private WorkflowMonitoringDao workflowMonitoringDao;

	@EJB
	private DataSourceInfoDao dataSourceInfoDao;

	@EJB
	private GlobalConfigDao globalConfigDao;

	@EJB
	protected RemoteSystemTypeDao remoteSystemTypeDao;

	@Override
	public int log(String theUuid, Level theLevel, String theText) {
		validate(theUuid);
		// Validation runs first, so no log entry is written for an unknown, finished or expired
		// UUID.
		return executionInstanceDao.log(theUuid, theLevel, theText);
	}

	@Override
	public ExecutionInstance getExecutionInstance(String theUuid) {
		return validate(theUuid);
	}

	@Override
	public CommandCredential getCredentialsOfRemoteSystemType(RemoteSystemType theRemoteSystemType) {
		Collection<CommandCredential> result = credentialDao.getCommandCredentialsByRemoteSystemType(theRemoteSystemType);
		// An empty result becomes NoObjectFoundException instead of a null return.
		if (result.isEmpty()) {
			throw new NoObjectFoundException("No credentials defined for remote system type " + theRemoteSystemType.getName());
		}
		if (result.size() > 1) {
			// Several credentials are only warned about; the first one is used.
			logger.warn("Found more than one credential configured for remote system type " + StringUtils.singleQuote(theRemoteSystemType.getName()));
		}
		// Which credential counts as first depends on the iteration order of the collection the
		// DAO returns.
		return result.iterator().next();
	}

	@Override
	public ApiExecutionInstance createApiExecutionInstance() {

		// The new instance's lifetime comes from the default session timeout in the global
		// configuration.
		return executionInstanceDao.createApiExecutionInstance(globalConfigDao.getExecutionDefaultSessionTimeOut());
	}

	/**
	 * Returns the same instance it loaded, so callers can use it after the checks without loading
	 * it again.
	 */
	protected ExecutionInstance validate(String theUuid) {
		ExecutionInstance executionInstance = executionInstanceDao.getExecutionInstance(theUuid);
		validate(executionInstance);
		return executionInstance;
	}

	protected void validate(ExecutionInstance theInstance) {
		// The null check must come first, because the checks below call getters on the instance.
		if (theInstance == null) {
			throw new InvalidUUIDException("No Execution instance exists");
		}
		// The status check comes before the expiry check, so an instance that is no longer
		// IN_PROGRESS is rejected without being expired again.
		if (theInstance.getStatus() != ExecutionInstanceStatus.IN_PROGRESS) {
			throw new InvalidUUIDException("Execution instance for " + theInstance.getUuid() + " is not valid anymore");
		}

		// Only an expiration strictly earlier than now fails; for example, expiration at 10:00:00
		// checked at 10:00:01 fails, while one equal to the current millisecond passes.
		if (theInstance.getExpirationDate().before(new Date())) {

			// The expiry is recorded before throwing, so even a rejected call changes stored
			// state.
			executionInstanceDao.expireExecutionInstance(theInstance.getUuid());
			throw new InvalidUUIDException("Execution instance for " + theInstance.getUuid() + " is not valid anymore");
		}
	}

	@Override
	public void reportProgress(String theUuid, String theCurrentSize, String theTotalSize, int theProgressPercentage, String theNote) {

		ExecutionInstance executionInstance = validate(theUuid);
		// Only job instances carry the job id and result id that monitoring needs; any other
		// instance type is rejected even if its UUID is valid.
		if (executionInstance instanceof JobExecutionInstance) {
			JobExecutionInstance jobExecutionInstance = (JobExecutionInstance) executionInstance;
			// Sizes are passed on as the strings received, unparsed, together with the percentage
			// and note.
			workflowMonitoringDao.reportProgress(jobExecutionInstance.getJobId(),
			                                     jobExecutionInstance.getWorkflowExecutionResultId(),
			                                     theCurrentSize,
			                                     theTotalSize,
			                                     theProgressPercentage,
			                                     theNote);
		}
		else {
			throw new InvalidUUIDException("Wrong Execution instance " + executionInstance.getUuid());
		}

	}

	public DataSourceInfo getDataSourceInfo(String theUuid, String theDataSourceName) {
		validate(theUuid);
		// The data source is looked up by name alone; the UUID only gates access.
		return dataSourceInfoDao.getDataSource(theDataSourceName);
	}

	/* (non-Javadoc)
	 * @see com.soltevo.wfa.tracker.ExecutionService#logToFile(java.lang.String, com.soltevo.wfa.command.log.Level, java.lang.String)
	 */
	@Override
	public void logToFile(String theUuid, Level theLevel, String theText) {
		validate(theUuid);
		// The UUID is not passed on; the DAO receives only the level and the text.
		executionInstanceDao.logToFile(theLevel, theText);
	}

	/* (non-Javadoc)
	 * @see com.soltevo.wfa.tracker.ExecutionService#getCredentials(java.lang.String, java.lang.String)
	 */
	@Override
	public CommandCredential getCredentials(String theUuid, String theRemoteSystemName) {
		validate(theUuid);
		// The credential is found by remote system name alone, regardless of which instance asks.
		return credentialDao.findCommandCredential(theRemoteSystemName);
	}

	@Override
	public String getGlobalConfigValue(String theUuid, String theKey) {
		validate(theUuid);
		return globalConfigDao.getValue(theKey);
	}

	@Override
	public RemoteSystemType getRemoteSystemType(String theUuid, String theRemoteSystemTypeName) {

		validate(theUuid);

		return remoteSystemTypeDao.getByName(theRemoteSystemTypeName);
	}

	@Override
	public void addWorkflowReturnParameter(String theUuid, String theName, String theValue) {
		ExecutionInstance executionInstance = validate(theUuid);

		if (executionInstance instanceof JobExecutionInstance) {
			JobExecutionInstance jobExecutionInstance = (JobExecutionInstance) executionInstance;
			// Unlike reportProgress, only the job id is passed, not the workflow execution result
			// id.
			workflowMonitoringDao.addWorkflowReturnParameter(jobExecutionInstance.getJobId(), theName, theValue);
		}
		else {
			throw new InvalidUUIDException("Wrong Execution instance " + executionInstance.getUuid());
		}

	}

	@Override
	public String getWfaInputPassword(String theUuid, String theEncryptedPassword) {
		validate(theUuid);
		// A new EncryptedStringType is created for each call to decrypt the value.
		return new EncryptedStringType().decrypt(theEncryptedPassword);
	}

}
