/*
 * Exposes data-source, credential, scheme and cache operations to the UI as a stateless EJB,
 * delegating storage to injected DAOs and scheduling to the cache jobs facade. Saving a data
 * source persists it and then schedules recurring acquisition for its provider's scheme. Deleting
 * data sources first gathers the cache job configurations of every id and refuses the whole
 * deletion while any of them is running. Credentials are validated before storage: exact-match
 * entries have their host resolved to one address and a host name, and pattern entries lose their
 * name. Read methods turn DAO results into DOM documents through private XmlPrinter subclasses,
 * one per row type.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.generate.CacheTableGenerator;
import com.soltevo.wfa.cache.job.CacheJob;
import com.soltevo.wfa.cache.job.CacheJobsFacade;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.CacheQueryValidator;
import com.soltevo.wfa.command.execution.CommandExecutionService;
import com.soltevo.wfa.command.execution.CredentialDao;
import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.InvalidStateException;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.dar.SchemeUpdater;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.ImmediateJobSchedule;
import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobScheduleInfo;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.job.model.RecurringJobSchedule;
import com.soltevo.wfa.ui.domain.cache.CacheTable;
import com.soltevo.wfa.ui.utils.XmlPrinter;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class-level role restriction applies to every business method, so only callers in the
 * architect role reach any of them.
 */
@Stateless
@RolesAllowed("architect")
@Interceptors(ExceptionLoggingInterceptor.class)
public class ExecutionFacadeImpl implements ExecutionFacade {
	
	private static final Logger logger = Logger.getLogger(ExecutionFacadeImpl.class);
	
	@EJB
	private DataSourceInfoDao dataSourceDao;
	@EJB
	private DataProviderTypeDao dataProviderTypeDao;
	@EJB
	private CredentialDao credentialDao;
	@EJB
	private SchemeDao schemeDao;
	@EJB
	private RemoteSystemTypeDao remoteSystemTypeDao;
	@EJB
	private CacheJobsFacade cacheJobsFacade;
	@EJB
	private JobsDao jobsDao;
	@EJB
	private CommandExecutionService commandExecutionService;
	@EJB
	private SchemeUpdater schemeUpdater;
	@EJB
	private CacheTableGenerator cacheTableGenerator;
	@EJB
	private DictionaryDao dictionaryDao;
	@EJB
	private FindersExecutor findersExecutor;
	@EJB
	private FilterDao filtersDao;
	
	@Override
	public List<Scheme> getAllSchemes() {
		return schemeDao.getAll();
	}
	
	@Override
	public CacheTable getCacheTable(int dictionaryEntryId) {
		DictionaryEntry dictionaryEntry = dictionaryDao.getById(dictionaryEntryId);
		// The generator's cache-model table is copied into the UI CacheTable, keeping only the
		// create-table command alongside the looked-up dictionary entry.
		com.soltevo.wfa.cache.model.CacheTable cacheTable = cacheTableGenerator.getCacheTable(dictionaryEntry);
		CacheTable ct = new CacheTable();
		ct.setCreateTableCommand(cacheTable.getCreateTableCommand());
		ct.setDictionaryEntry(dictionaryEntry);
		return ct;
	}
	
	@Override
	public Document getAllDataSources() {
		return new DataSourceXmlPrinter().toXml(cacheJobsFacade.getAcquisitionConfiguration());
	}
	
	@Override
	public Document getAllCredentials() {
		return new CredentialXmlPrinter().toXml(credentialDao.getAllCommandCredentials());
	}
	
	@Override
	public void addCredentials(CommandCredential credential) {
		// Validation runs first because it can rewrite the credential's IP and name and throws on
		// a blank IP, so nothing is stored in that case.
		validateAndUpdateCredential(credential);
		credentialDao.addCommandCredential(credential);
	}
	
	@Override
	public void validateAndUpdateCredential(CommandCredential credential) {
		// A null or whitespace-only IP is rejected with WfaException, and a null match type makes
		// the switch throw NullPointerException; match types other than EXACT and PATTERN leave
		// the credential unchanged.
		if(credential.getIp() != null && !credential.getIp().trim().isEmpty()) {
			switch (credential.getMatchType()) {
			case EXACT:
				determineCredentialNameAndIP(credential);
				break;
			case PATTERN:
				credential.setName(null);
				break;
			}
		}
		else {
			throw new WfaException("Credential's IP address mustn't be empty: " + credential);
		}
		
	}

	private void determineCredentialNameAndIP(CommandCredential credential) {
		try {
			InetAddress[] addresses = InetAddress.getAllByName(credential.getIp());
			
			List<InetAddress> ipAddresses = new ArrayList<InetAddress>();
			
			for(InetAddress address: addresses) {
				if( InetAddressUtils.isIPv4Address(address.getHostAddress())) {
					ipAddresses.add(address);	
				}
				if( InetAddressUtils.isIPv6Address(address.getHostAddress())) {
					ipAddresses.add(address);
				}
			}
			//Sort the list by host address in descending order and pick the first one
			Collections.sort(ipAddresses, (o1, o2) -> o2.getHostAddress().compareTo(o1.getHostAddress()));
			InetAddress address = ipAddresses.get(0);

			String hostName = address.getHostName();
			String hostAddress = address.getHostAddress();
			// getHostName falls back to the literal address when no name can be found, so equal
			// strings mean no name is known; the name is then cleared and the IP is left as
			// entered.
			if (!hostName.equals(hostAddress)) {
				credential.setName(address.getHostName());
				credential.setIp(address.getHostAddress());
			} else {
				credential.setName(null);
			}
		} catch (UnknownHostException e) {
			logger.error("Failed to resolve the host name '" + credential.getIp() + "' to IP address.");
			credential.setName(null);
		}
	}
	
	@Override
	public CommandCredential getCredentials(int id) {
		return credentialDao.getCommandCredential(id);
	}
	
	@Override
	public void removeCredentials(int[] ids) {
		// Each id is removed through its own DAO call, in array order.
		for(int id : ids) {
			credentialDao.removeCommandCredential(id);
		}
	}
	
	@Override
	public int saveDataSourceInfo(DataSourceInfo dataSourceInfo){
		// The data source is stored first so its id exists before the recurring acquisition is
		// scheduled with the provider type's scheme and the configured interval.
		int dataSourceId = dataSourceDao.addDataSource(dataSourceInfo);
		cacheJobsFacade.scheduleRecurringAcquisition(dataSourceInfo, dataSourceInfo.getDataProviderType().getScheme(), dataSourceInfo.getIntervalInMinutes());
		return dataSourceId;
	}

	/**
	 * Converts entities to ids so bulk removal goes through the same running-job check as the
	 * public overload.
	 */
	private void removeDataSourceInfos(List<DataSourceInfo> dataSourceInfos) {
		int[] ids = new int[dataSourceInfos.size()];
		for( int i=0 ; i < dataSourceInfos.size() ; i++){
			ids[i] = dataSourceInfos.get(i).getId();
		}
		removeDataSourceInfos(ids);
	}
	@Override
	public void removeDataSourceInfos(int[] dataSourceInfoIds) {
		// Job configurations for all ids are collected before any deletion, so if any job is
		// running nothing is removed and JobExecutingException is thrown.
		List<JobConfiguration> allJobConfigurations = new ArrayList<JobConfiguration>();
		for( int dataSourceInfoId: dataSourceInfoIds){
			allJobConfigurations.addAll(cacheJobsFacade.getCacheJobByDataSourceId(dataSourceInfoId));
		}
		if( ! jobsDao.isAnyJobRunning(allJobConfigurations) ){
			for(int dataSourceInfoId: dataSourceInfoIds){
				dataSourceDao.removeDataSource(dataSourceInfoId);
			}
			return;
		}
		throw new JobExecutingException("Cache Acquisition Job In Progress. Cannot Delete Now. Please Try Later");
	}
	
	@Override
	public Document getDataSourceAcquisitionHistory(int dataSourceId, int cachingSchemeId, int resultsLimit) {
		return new DataAcquisitionHistoryXmlPrinter().toXml(cacheJobsFacade.getAcquisitionHistory(dataSourceId, cachingSchemeId, resultsLimit));
	}
	
	@Override
	public void acquireNow(int dataSourceId, int schemeId) {
		DataSourceInfo dataSourceInfo = dataSourceDao.getDataSourceInfoById(dataSourceId);
		Scheme scheme = schemeDao.getById(schemeId);
		// An immediate schedule makes this a one-off acquisition for the given data source and
		// scheme, separate from its recurring job.
		CacheJob cacheJob = new CacheJob(new ImmediateJobSchedule(), dataSourceInfo, scheme);
		jobsDao.saveJobAndScheduleExecutionIfNeeded(cacheJob, null, false);
	}
	
	@Override
	public DataSourceInfo getDataSourceInfo(int dataSourceId) {
		return dataSourceDao.getDataSourceInfoById(dataSourceId);
	}
	
	@Override
	public void resetScheme(String schemeName){
		Scheme scheme = schemeDao.getByName(schemeName);
		if (scheme == null) {
			throw new WfaException("No scheme by name '" + schemeName + "' exists.");
		}

		if (StringUtils.isReservedDatabaseName(schemeName)) {
			throw new WfaException("Can not reset reserved scheme name '" + schemeName + "'.");
		}
		
		Set<String> crossSchemaList = schemeDao.getCrossConstraintsSchemaList(scheme);
		if (crossSchemaList != null && crossSchemaList.size() > 0) {
			throw new InvalidStateException("Foreign key constraints exists from '" + schemeName + "' to '"
					+ crossSchemaList + "'. Please reset '" + crossSchemaList
					+ "' or delete foreign key constraints before resetting '" + schemeName + "'.");
		}		
		schemeUpdater.resetSchemeTables(scheme);	
		// The to-be-reset flag is cleared only after resetSchemeTables returns; if it throws, the
		// flag stays set.
		scheme.setToBeReset(false);
	}

	@Override
	public void waitForFirstAcquisitionToComplete(int dataSourceId, int numOfSeconds){
		final int WAIT_INTERVAL_IN_MILLISECONDS = 1000;
		for(int i=0; i<numOfSeconds; i++){
			JobExecution jobExecution = cacheJobsFacade.getFirstAcquisition(dataSourceId);
			JobStatus status = jobExecution.getStatus();
			if ( status == JobStatus.COMPLETED ) {
				return;
			}
			if ( status == JobStatus.FAILED ) {
				throw new WfaException("Data Source Acquisition has failed due to :" + jobExecution.getMessage());
			}
			try {
				Thread.sleep(WAIT_INTERVAL_IN_MILLISECONDS);
			} catch (InterruptedException e) {
				throw new WfaException("Failed to acquire Data Source: " + jobExecution.getMessage());
			}
		}
		throw new WfaException("Time out occurred while waiting for acquisition");
	}
	
	/**
	 * Renders each row map from the acquisition configuration as one element, reading values by
	 * their column keys.
	 */
	private static class DataSourceXmlPrinter extends XmlPrinter<Map<String, String>> {
		
		MessageFormat IP_PORT_FORMAT = new MessageFormat("{0}:{1}");
		
		@Override
		protected void addAttributes(Element row, Map<String, String> data) {
			// The id joins data source and scheme ids, e.g. "3-7", so each data source and scheme
			// pair gets its own row key.
			row.setAttribute("id", data.get("data_source_id") + "-" + data.get("scheme_id"));
			row.setAttribute("dataSourceId", data.get("data_source_id"));
			row.setAttribute("name", data.get("data_source_name"));
			row.setAttribute("provider", DataProviderType.calcProviderStringRepresentation(data.get("product_type"), 
					data.get("product_version"), data.get("driver_type"), data.get("script_language")));
			row.setAttribute("ipPort", IP_PORT_FORMAT.format(new Object[]{data.get("ip"),data.get("port")}));
			row.setAttribute("userName", data.get("user_name"));			
			// Boolean.valueOf yields true only for "true" in any case, and false for null, so the
			// " (reset)" suffix appears only then.
			boolean resetCache = Boolean.valueOf(data.get("reset_cache"));
			row.setAttribute("schemeName", data.get("scheme_name") + (resetCache ? " (reset)" : ""));
			row.setAttribute("schemeId", data.get("scheme_id"));
			// A missing interval is shown as "0".
			row.setAttribute("interval", data.get("interval_in_minutes") == null ? Integer.toString(0) : data.get("interval_in_minutes"));
			
			// Times arrive as numeric strings; the duration is their difference divided by 1000
			// and truncated, e.g. start 1000 and end 4500 give "3", and it is omitted unless both
			// are present.
			Long startTime = (data.get("start_time") == null) ?  null : Long.parseLong(data.get("start_time"));
			Long endTime   = (data.get("end_time")   == null) ?  null : Long.parseLong(data.get("end_time"));
			row.setAttribute("startTime", formatTime(startTime));
			if (startTime != null && endTime != null) {
				row.setAttribute("duration", Long.toString((endTime - startTime) / 1000));
			}
			// A null status means the pair has never been acquired and is shown as
			// "NoAcquisition".
			if ( data.get("status") != null ) {
				row.setAttribute("status", toStatusTitleCase(data.get("status")));
			}
			else {
				row.setAttribute("status", "NoAcquisition");
			}
			
			if ( data.get("message") != null) {
				row.setAttribute("message", data.get("message"));
			}
			
			row.setAttribute("jobExecutionId", data.get("last_job_execution_id"));
		}
		
		/**
		 * An empty status gives an empty string; any other text must name a JobStatus constant, or
		 * valueOf throws IllegalArgumentException.
		 */
		private String toStatusTitleCase(String status) {
			return (status == null || status.isEmpty()) ? "" : JobStatus.valueOf(status).getInTitleCase();
		}		
	}
	
	private static class CredentialXmlPrinter extends XmlPrinter<CommandCredential> {
		@Override
		protected void addAttributes(Element row, CommandCredential commandCredential) {
			row.setAttribute("id", String.valueOf(commandCredential.getId()));
			row.setAttribute("type", commandCredential.getRemoteSystemType().getName());
			row.setAttribute("ip", commandCredential.getIp());
			row.setAttribute("name", commandCredential.getName());
			row.setAttribute("userName", commandCredential.getUserName());
			row.setAttribute("match", commandCredential.getMatchType().getDisplayName());
		}
	}
	
	private static class DataAcquisitionHistoryXmlPrinter extends XmlPrinter<JobExecution> {
		@Override
		protected void addAttributes(Element row, JobExecution jobExecution) {
			row.setAttribute("jobExecutionId", Integer.toString(jobExecution.getId()));
			JobScheduleInfo jobScheduleInfo = jobExecution.getJobConfiguration().getScheduleInfo();
			String jobType;
			// The job type follows the schedule class; any schedule other than recurring or
			// immediate is reported as "Unknown".
			if( jobScheduleInfo instanceof RecurringJobSchedule)
				jobType = "Recurring";
			else if( jobScheduleInfo instanceof ImmediateJobSchedule)
				jobType = "Immediate";
			else
				jobType = "Unknown";
			row.setAttribute("jobType", jobType);
			
			Long startTime = jobExecution.getStartTime();
			Long endTime   = jobExecution.getEndTime();
			
			row.setAttribute("startTime", formatTime(startTime));
			if (startTime != null && endTime != null) {
				row.setAttribute("duration", Long.toString((endTime - startTime) / 1000));
			}
			row.setAttribute("status", jobExecution.getStatus().getInTitleCase());
			row.setAttribute("nextPlannedExecution", formatTime(jobExecution.getNextPlannedExecution()));
			row.setAttribute("message", jobExecution.getMessage());
		}
	}
	
	@Override
	public String getServerIP() {
		InetAddress addr;
		try {
			// Returns the address InetAddress resolves for the local host name, turning a
			// resolution failure into WfaException.
			addr = InetAddress.getLocalHost();
			return addr.getHostAddress();
		} catch (UnknownHostException e) {
			throw new WfaException("Could not find server IP");
		}	
	}

	@Override
	public boolean isLogViewerEnabled() {
		// The log viewer counts as enabled when a "jboss" entry exists inside log.war under the
		// JBoss deploy directory.
		File jBossSoftLink = new File(ExecutionUtils.getJBossDeployDirectory()+ File.separator + "log.war" + File.separator + "jboss");
		return jBossSoftLink.exists();
	}
	
	@Override
	public void removeAllDataSourcesSchemesAndCredentials() {
		List<DataSourceInfo> allDataSources = dataSourceDao.getAllDataSources();
		// Schemes are gathered before the data sources are removed; removal goes through the
		// running-job check, so a running job throws before any scheme is reset or credential
		// deleted.
		if( !allDataSources.isEmpty() ) {
			Set<Scheme> schemeSet = new HashSet<Scheme>();
			for( DataSourceInfo dataSourceInfo: allDataSources ) {
				schemeSet.addAll(SetUtils.asSet(dataSourceInfo.getDataProviderType().getScheme()));
			}
			removeDataSourceInfos(allDataSources);
			for(Scheme scheme: schemeSet)
				schemeUpdater.resetSchemeTables(scheme);
		}
		// Credentials are removed whether or not any data sources existed.
		Collection<CommandCredential> allCommandsCredentials = credentialDao.getAllCommandCredentials();
		for(CommandCredential commandCredential: allCommandsCredentials) {
			credentialDao.removeCommandCredential(commandCredential.getId());
		}
	}

	@Override
	public void validateCredential(CommandCredential commandCredential) {
		commandExecutionService.validateCommandCredential(commandCredential);
	}

	@Override
	public CommandCredential validateCredential(String ip,
			RemoteSystemType remoteSystemType) {
		return commandExecutionService.validateCommandCredential(ip, remoteSystemType);
	}

	@Override
	public void validateCacheQuery(CacheQuery cacheQuery,
			DataProviderType dataProviderType) {
		// A new validator is built for each call from the given provider type.
		new CacheQueryValidator(dataProviderType).validate(cacheQuery);
	}
}
