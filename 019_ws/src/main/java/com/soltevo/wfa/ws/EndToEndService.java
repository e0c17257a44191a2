/*
 * Admin-only SOAP endpoint that groups maintenance and inspection operations. It can restore the
 * database from a file, import a file through the DAR facade, read workflow and acquisition
 * history, list and remove reservations, run congruence tests and validate the configuration.
 * Restore and import both stop the service manager first and restart it afterwards. The query
 * methods resolve entities through the injected DAOs and facades and convert the results into the
 * two nested bean classes. Those classes have public no-argument constructors and getter/setter
 * pairs so that the SOAP binding can serialize them.
 */
package com.soltevo.wfa.ws;

import com.soltevo.wfa.backupandrestore.DbRestorer;
import com.soltevo.wfa.cache.job.CacheJobsFacade;
import com.soltevo.wfa.cache.reservations.ReservationCongruenceTestRunner;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.service.ServiceManager;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.engine.reservations.Reservation;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.reservations.ReservationsRunner;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.engine.workflow.table.WorkflowExecution;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.ImmediateJobSchedule;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobScheduleInfo;
import com.soltevo.wfa.job.model.RecurringJobSchedule;
import com.soltevo.wfa.ui.DARFacade;
import com.soltevo.wfa.ui.ServerWorkflowFacade;
import com.soltevo.wfa.ui.ValidationFacade;
import com.soltevo.wfa.ui.domain.validation.ValidationItem;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionStatus;
import com.soltevo.wfa.upgrade.DbUpgrader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@Stateless
@WebService
@RolesAllowed("admin")
public class EndToEndService {

	@EJB
	private DbRestorer dbRestorer;

	@EJB
	private DbUpgrader dbUpgrader;

	@EJB
	private TabularWorkflowDao workflowDao;

	@EJB
	private CacheJobsFacade cacheJobsFacade;

	@EJB
	private DataSourceInfoDao dataSourceDao;

	@EJB
	private SchemeDao schemeDao;

	@EJB
	private ServerWorkflowFacade workflowFacade;

	@EJB
	private ReservationsDao reservationsDao;

	@EJB
	private ReservationsRunner reservationsRunner;

	@EJB
	private ReservationCongruenceTestRunner reservationCongruenceTestRunner;

	/**
	 * Shared by the restore and import operations, which stop it before touching data and start it
	 * again in their finally blocks.
	 */
	@EJB
	private ServiceManager serviceManager;

	@EJB
	private DARFacade darFacade;

	@EJB
	private ValidationFacade validationFacade;

	@EJB
	private JobsDao jobsDao;

	/**
	 * Returns the message unchanged, so a round trip exercises only the transport and the admin
	 * role check.
	 */
	@WebMethod(action="echo")
	public String echo(@WebParam(name = "message")String message){
		return message;
	}

	@WebMethod(action="databaseRestoreFromLocalFile")
	public void databaseRestoreFromLocalFile(@WebParam(name="backupFileName") String backupFileName){
		// Services are stopped before the database is replaced and restarted in finally, so they
		// come back whether the restore and the upgrade succeed or fail.
		serviceManager.stop();

		try{
			File backupFile = new File(backupFileName);

			dbRestorer.restore(backupFile);
			// Runs only if restore returned without an exception, so it always works on the
			// freshly restored database.
			dbUpgrader.upgrade();
		}
		catch (Exception e){
			System.err.println("An error while restoring file " + backupFileName);
			e.printStackTrace();
			throw new WfaException("Error restoring DB " + backupFileName + " " + e.getMessage());
		}
		finally {
			serviceManager.start();
		}
	}

	@WebMethod(action="importFromLocalFile")
	public void importFromLocalFile(@WebParam(name="fileName") String fileName){
		// Uses the same stop/start bracket as the database restore, so services restart even when
		// the import throws.
		serviceManager.stop();

		try{
			File darFile = new File(fileName);
			darFacade.importDarFromFile(darFile);
		}
		catch (Exception e){
			System.err.println("An error while restoring file " + fileName);
			e.printStackTrace();
			throw new WfaException("Error importing" + e.getMessage());
		}
		finally {
			serviceManager.start();
		}
	}

	@WebMethod
	public WorkflowExecution[] getWorkflowExecutionHistory(@WebParam(name="resultLimit") int resultLimit){
		// resultLimit goes straight to the DAO, and the returned list is copied into an array of
		// exactly its size for the SOAP response.
		List<WorkflowExecution> workflowExecutionsData = workflowDao.getWorkflowExecutionsData(resultLimit);

		return workflowExecutionsData.toArray(new WorkflowExecution[workflowExecutionsData.size()]);
	}

	@WebMethod
	public WorkflowExecutionStatus getWorkflowExecutionStatus(@WebParam(name="jobId") int jobId){
		return workflowFacade.getWorkflowExecutionStatus(jobId);
	}

	@WebMethod
	public JobExecutionData[] getAcquisitionHistory(@WebParam(name="dataSourceName") String dataSourceName,
													@WebParam(name="cachingSchemeName") String cachingSchemeName,
													@WebParam(name="resultLimit") int resultLimit){
		// Both names are resolved to entities before any history query. A null lookup result for
		// either one raises a WfaException that quotes the name the caller supplied.
		DataSourceInfo dataSource = dataSourceDao.getDataSource(dataSourceName);
		if(dataSource == null)
			throw new WfaException("Failed to find data source info by provided name '" + dataSourceName + "'");

		Scheme scheme = schemeDao.getByName(cachingSchemeName);
		if(scheme == null)
			throw new WfaException("Failed to find scheme by provided name '" + cachingSchemeName + "'");

		// The history is queried by the two resolved ids, and each JobExecution is wrapped in a
		// flat JobExecutionData. An empty history yields an empty array.
		List<JobExecution> acquisitionHistory = cacheJobsFacade.getAcquisitionHistory(dataSource.getId(), scheme.getId(), resultLimit);

		List<JobExecutionData> result = new ArrayList<>();
		for (JobExecution jobExecution : acquisitionHistory) {
			result.add(new JobExecutionData(jobExecution));
		}

		return result.toArray(new JobExecutionData[result.size()]);
	}

	@WebMethod
	public List<ReservationData> getReservations(@WebParam(name="jobId") int jobId){
		List<Reservation> reservations = reservationsDao.getReservations(jobId);

		List<ReservationData> reservationDataList = new LinkedList<>();

		for (Reservation reservation : reservations) {
			// Each reservation's command definition and parameters are rendered by the runner into
			// a string, which is stored alongside the reservation data. No reservations yields an
			// empty list.
			reservationDataList.add(new ReservationData(reservation, reservationsRunner.evaluateReservationStringRepresentation(reservation.getCommandDefinition(), reservation.getCommandParameters())));
		}

		return reservationDataList;
	}

	@WebMethod
	public void runCongruenceTest(){
		reservationCongruenceTestRunner.runCongruenceTests();
	}

	@WebMethod
	public void validateConfiguration(){
		// Throws on the first invalid item it meets, but the message lists every returned item,
		// valid or not, one per line. If the list is empty or every item is valid, the method
		// returns normally.
		List<ValidationItem> validationItems = validationFacade.validateConfiguration();
		for (ValidationItem validationItem : validationItems) {
			if(!validationItem.isValid()){
				throw new WfaException("Configuration is invalid:\n" + formatValidationItems(validationItems));
			}
		}
	}

	@WebMethod
	public void removeReservations(@WebParam(name="jobId") int jobId){
		// The job must exist, so an unknown id raises NoObjectFoundException instead of silently
		// removing nothing.
		if (jobsDao.getJobExecutionById(jobId) == null) {
		    throw new NoObjectFoundException("No job found for id: '" + jobId + "'");
        }

		reservationsDao.removeWorkflowReservations(jobId);
	}

	/**
	 * Joins each item's toString, each followed by a newline. An empty list gives an empty string.
	 */
	private String formatValidationItems(List<ValidationItem> validationItems){
		StringBuilder stringBuilder = new StringBuilder();

		for (ValidationItem validationItem : validationItems) {
			stringBuilder.append(validationItem).append("\n");
		}

		return stringBuilder.toString();
	}


	/**
	 * Flat, serializable copy of a JobExecution. The schedule type and the status are turned into
	 * strings.
	 */
	public static class JobExecutionData{
		private int id;
		private String jobType;
		private Long startTime;
		private Long endTime;
		private String status;
		private Long nextPlannedExecution;
		private String message;

		public JobExecutionData() {
		}

		public JobExecutionData(JobExecution jobExecution) {
			this.id = jobExecution.getId();

			// The job type is chosen by schedule subclass: RecurringJobSchedule gives "Recurring"
			// and ImmediateJobSchedule gives "Immediate". Any other class, or a null schedule
			// (instanceof is false for null), gives "Unknown".
			JobScheduleInfo jobScheduleInfo = jobExecution.getJobConfiguration().getScheduleInfo();
			String jobType;

			if (jobScheduleInfo instanceof RecurringJobSchedule){
				jobType = "Recurring";
			}
			else if (jobScheduleInfo instanceof ImmediateJobSchedule){
				jobType = "Immediate";
			}
			else {
				jobType = "Unknown";
			}

			this.jobType = jobType;
			this.startTime = jobExecution.getStartTime();
			this.endTime = jobExecution.getEndTime();
			// Stores the enum constant's name, for example the constant FAILED becomes "FAILED".
			this.status = jobExecution.getStatus().name();
			this.nextPlannedExecution = jobExecution.getNextPlannedExecution();
			this.message = jobExecution.getMessage();
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getJobType() {
			return jobType;
		}

		public void setJobType(String jobType) {
			this.jobType = jobType;
		}

		public Long getStartTime() {
			return startTime;
		}

		public void setStartTime(Long startTime) {
			this.startTime = startTime;
		}

		public Long getEndTime() {
			return endTime;
		}

		public void setEndTime(Long endTime) {
			this.endTime = endTime;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Long getNextPlannedExecution() {
			return nextPlannedExecution;
		}

		public void setNextPlannedExecution(Long nextPlannedExecution) {
			this.nextPlannedExecution = nextPlannedExecution;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	/**
	 * Flattened view of a Reservation, drawing on its workflow job execution, that execution's
	 * configuration and its command definition, plus the rendered reservation string supplied by
	 * the caller.
	 */
	public static class ReservationData{
		private int reservationId;
		private int jobId;
		private String workflowName;
		private Date executionTime; //nextPlannedExecution
		private Date reservationTime; //created
		private String commandName;
		private String reservationToString;
		private String workflowStatus;
		private boolean cacheUpdated;
		private String lastError;

		public ReservationData() {
		}

		public ReservationData(Reservation reservation, String reservationToString) {
			this.reservationId = reservation.getId();
			this.jobId = reservation.getWorkflowJobExecution().getId();
			this.workflowName = reservation.getWorkflowName();
			// The next planned execution value is read as epoch milliseconds by the Date
			// constructor.
			this.executionTime = new Date(reservation.getWorkflowJobExecution().getNextPlannedExecution());
			this.reservationTime = reservation.getWorkflowJobExecution().getJobConfiguration().getCreated();
			this.commandName = reservation.getCommandDefinition().getName();
			// String.valueOf turns a null status into the text "null", whereas JobExecutionData
			// calls name() on its status.
			this.workflowStatus = String.valueOf(reservation.getWorkflowJobExecution().getStatus());
			// cacheUpdated is taken from the reservation's verified flag.
			this.cacheUpdated = reservation.isVerified();
			this.lastError = reservation.getLastErrorMessage();
			this.reservationToString = reservationToString;
		}

		public int getReservationId() {
			return reservationId;
		}

		public void setReservationId(int reservationId) {
			this.reservationId = reservationId;
		}

		public int getJobId() {
			return jobId;
		}

		public void setJobId(int jobId) {
			this.jobId = jobId;
		}

		public String getWorkflowName() {
			return workflowName;
		}

		public void setWorkflowName(String workflowName) {
			this.workflowName = workflowName;
		}

		public Date getExecutionTime() {
			return executionTime;
		}

		public void setExecutionTime(Date executionTime) {
			this.executionTime = executionTime;
		}

		public Date getReservationTime() {
			return reservationTime;
		}

		public void setReservationTime(Date reservationTime) {
			this.reservationTime = reservationTime;
		}

		public String getCommandName() {
			return commandName;
		}

		public void setCommandName(String commandName) {
			this.commandName = commandName;
		}

		public String getReservationToString() {
			return reservationToString;
		}

		public void setReservationToString(String reservationToString) {
			this.reservationToString = reservationToString;
		}

		public String getWorkflowStatus() {
			return workflowStatus;
		}

		public void setWorkflowStatus(String workflowStatus) {
			this.workflowStatus = workflowStatus;
		}

		public boolean isCacheUpdated() {
			return cacheUpdated;
		}

		public void setCacheUpdated(boolean cacheUpdated) {
			this.cacheUpdated = cacheUpdated;
		}

		public String getLastError() {
			return lastError;
		}

		public void setLastError(String lastError) {
			this.lastError = lastError;
		}
	}
}
