/*
 * JPA entity recording that a command definition, with a map of parameter values, is reserved for
 * a workflow, optionally linked to a workflow job execution. Each row also carries a verified flag
 * and the last error message. The named queries pick rows by that flag and by the linked
 * execution's status or id, or list the distinct linked executions. equals and hashCode compare
 * every persistent field except the generated id, while the nested comparator orders by id alone.
 */
package com.soltevo.wfa.engine.reservations;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.engine.job.WorkflowJobExecution;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Index;

/**
 * Mapped into the wfa catalog, the same catalog as the parameter table below.
 */
@Entity
@Table(catalog = "wfa")
@NamedQueries({
		// Descending id puts the highest generated ids first.
		@NamedQuery(name = Reservation.QUERY_ALL_RESERVATIONS, query = "SELECT r FROM Reservation AS r ORDER BY r.id DESC"),
		@NamedQuery(name = Reservation.QUERY_PENDING_RESERVATIONS, query = "SELECT r FROM Reservation AS r WHERE r.verified = false"),
		@NamedQuery(name = Reservation.QUERY_EXECUTED_WORKFLOWS_RESERVATIONS, 
							query = "SELECT r FROM Reservation AS r WHERE r.verified = false AND r.workflowJobExecution.status NOT IN ('SCHEDULED', 'PENDING', 'EXECUTING', 'PLANNING')"),
		@NamedQuery(name = Reservation.QUERY_EXECUTING_WORKFLOWS_RESERVATIONS, 
							query = "SELECT r FROM Reservation AS r WHERE r.verified = false AND r.workflowJobExecution.status = 'EXECUTING'"),
		@NamedQuery(name = Reservation.QUERY_RESERVATIONS_BY_WORKFLOW_JOB_EXECUTION_ID, query = "SELECT r FROM Reservation AS r WHERE r.workflowJobExecution.id = :workflowJobExecutionId"),
		@NamedQuery(name = Reservation.QUERY_ALL_RESERVATION_WORKFLOW_JOB_EXECUTIONS, query = "SELECT DISTINCT r.workflowJobExecution FROM Reservation AS r") })
public class Reservation {

	// Each constant's value equals its name and is the key passed when looking up the matching
	// named query.
	public static final String QUERY_ALL_RESERVATIONS = "QUERY_ALL_RESERVATIONS";
	public static final String QUERY_PENDING_RESERVATIONS = "QUERY_PENDING_RESERVATIONS";
    public static final String QUERY_EXECUTED_WORKFLOWS_RESERVATIONS = "QUERY_EXECUTED_WORKFLOWS_RESERVATIONS";
    public static final String QUERY_EXECUTING_WORKFLOWS_RESERVATIONS = "QUERY_EXECUTING_WORKFLOWS_RESERVATIONS";
	public static final String QUERY_RESERVATIONS_BY_WORKFLOW_JOB_EXECUTION_ID = "QUERY_RESERVATIONS_BY_WORKFLOW_JOB_EXECUTION_ID";
	public static final String QUERY_ALL_RESERVATION_WORKFLOW_JOB_EXECUTIONS = "QUERY_ALL_RESERVATION_WORKFLOW_JOB_EXECUTIONS";
	
	// Assigned by the provider on persist; until then it stays 0.
	@Id
	@GeneratedValue
	private int id;
	
	// Nullable link; toString, equals and hashCode all handle a null execution.
	@ManyToOne
	@JoinColumn(name="job_execution_id")
	private WorkflowJobExecution workflowJobExecution;
	
	// Checked by bean validation; toString relies on it being set.
	@NotNull
	@ManyToOne
	@JoinColumn(name="command_definition_id")
	private CommandDefinition commandDefinition;
	
    // Stored as name/value rows in reservation_command_parameter keyed by reservation_id and
    // parameter_name; eager loading keeps the map readable after the entity is detached.
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "reservation_command_parameter", joinColumns = @JoinColumn(name = "reservation_id"))
    @MapKeyColumn(name = "parameter_name")
    @Column(name = "parameter_value")
	private Map<String, String> commandParameters;
	private String workflowName;
	
	// Indexed because the pending and workflow queries all filter on verified = false.
	@Index(name="verifiedIdx")
	private boolean verified;
	private String lastErrorMessage;
	

	// The id is left for the provider, and the given map is kept as the same reference, not
	// copied.
	public Reservation(WorkflowJobExecution workflowJobExecution,
			CommandDefinition commandDefinition,
			Map<String, String> commandParameters, String workflowName,
			boolean verified, String lastErrorMessage) {
		super();
		this.workflowJobExecution = workflowJobExecution;
		this.commandDefinition = commandDefinition;
		this.commandParameters = commandParameters;
		this.workflowName = workflowName;
		this.verified = verified;
		this.lastErrorMessage = lastErrorMessage;
	}

	// No-argument constructor that JPA needs to build instances when loading rows.
	public Reservation() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	

	public WorkflowJobExecution getWorkflowJobExecution() {
		return workflowJobExecution;
	}

	public void setWorkflowJobExecution(WorkflowJobExecution workflowJobExecution) {
		this.workflowJobExecution = workflowJobExecution;
	}

	public CommandDefinition getCommandDefinition() {
		return commandDefinition;
	}

	public void setCommandDefinition(CommandDefinition commandDefinition) {
		this.commandDefinition = commandDefinition;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}
	
	public Map<String, String> getCommandParameters() {
		return commandParameters;
	}

	public void setCommandParameters(Map<String, String> commandParameters) {
		this.commandParameters = commandParameters;
	}

	
	// Related objects are printed only by id, so the string does not pull in their own fields.
	@Override
	public String toString() {
		// The command definition must be set; if it is null this throws NullPointerException.
		return "Reservation{" + "id=" + id + ", workflowJobExecution id="
				+ (workflowJobExecution != null ? workflowJobExecution.getId() : null)
				+ ", commandDefinition is=" + commandDefinition.getId() + ", workflowName='" + workflowName + '\''
				+ ", verified=" + verified + ", lastErrorMessage='" + lastErrorMessage + '\'' + '}';
	}

	// The id is not compared, so an unsaved reservation equals a saved one whose other fields
	// match.
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Reservation that = (Reservation) o;

		if (verified != that.verified)
			return false;
		if (commandDefinition != null ? !commandDefinition.equals(that.commandDefinition)
				: that.commandDefinition != null)
			return false;
		if (commandParameters != null ? !commandParameters.equals(that.commandParameters)
				: that.commandParameters != null)
			return false;
		if (lastErrorMessage != null ? !lastErrorMessage.equals(that.lastErrorMessage)
				: that.lastErrorMessage != null)
			return false;
		if (workflowJobExecution != null ? !workflowJobExecution.equals(that.workflowJobExecution)
				: that.workflowJobExecution != null)
			return false;
		if (workflowName != null ? !workflowName.equals(that.workflowName) : that.workflowName != null)
			return false;

		return true;
	}

	// Mixes the same fields as equals with factor 31; changing any of them while the object sits
	// in a hash set or map key breaks lookup.
	@Override
	public int hashCode() {
		int result = workflowJobExecution != null ? workflowJobExecution.hashCode() : 0;
		result = 31 * result + (commandDefinition != null ? commandDefinition.hashCode() : 0);
		result = 31 * result + (commandParameters != null ? commandParameters.hashCode() : 0);
		result = 31 * result + (workflowName != null ? workflowName.hashCode() : 0);
		result = 31 * result + (verified ? 1 : 0);
		result = 31 * result + (lastErrorMessage != null ? lastErrorMessage.hashCode() : 0);
		return result;
	}

	// Orders ascending by id only, so two reservations with the same id compare as 0 even when
	// equals is false.
	public static class ReservationComparator implements Comparator<Reservation>, Serializable {
		@Override
		public int compare(Reservation o1, Reservation o2) {
			// Explicit comparison instead of subtracting ids, which could overflow, for example
			// with ids near the int limits.
			if (o1.id > o2.id)
				return 1;
			else if (o1.id < o2.id)
				return -1;
			return 0;
		}
	}
}
