/*
 * Builds the REST form of one command's execution arguments through two parallel transform
 * overloads, one for an engine monitoring plan entity and one for a UI monitoring domain object.
 * Each overload copies the scalar fields and the argument map, then converts any child workflow
 * result through WorkflowExecutionResultRepresentation using the DAO it is given. Only when that
 * child exists does it derive the approval flag and the child UUID. Neither overload changes the
 * instance it is called on; each returns a new object.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.jaxb.JAXBCustomMapAdaptor;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;

import io.swagger.annotations.ApiModel;

import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value="commandExecutionArguments")
@Data
@NoArgsConstructor
public class CommandExecutionArguments {
    
   @XmlElement(name = "commandDefinitionName")
   private String commandDefinitionName;
   
   @XmlElement(name = "rowNumber")
   private int rowNumber;
   
   @XmlElement(name = "columnNumber")
   private int columnNumber;
   
   @XmlElement(name = "commandAlias")
   private String commandAlias;
   
   /**
    * The same flag, read from a child workflow's commands, decides childWorkflowHasApprovalPoints.
    */
   @XmlElement(name = "breakBeforeCommand")
   private boolean breakBeforeCommand;
   
   @XmlElement(name="childWorkflowExecutionResultId")
   private Integer childWorkflowExecutionResultId;
   
   @XmlElement(name = "childWorkflowExecutionResult")
   private WorkflowExecutionResultRepresentation childWorkflowExecutionResult;
   
   /**
    * The TreeMap default keeps keys sorted, but transform and the all-arguments constructor
    * replace it with the source map as it is. In JSON, Jackson names this property arguments.
    */
   @XmlElement(name = "argument")
   @JsonProperty("arguments")
   @XmlJavaTypeAdapter(JAXBCustomMapAdaptor.class)
   private Map<String, String> arguments = new TreeMap<String, String>();
   
   /**
    * Stays false unless transform finds a child result in which at least one command breaks before
    * running.
    */
   @XmlElement(name="childWorkflowHasApprovalPoints")
   private boolean childWorkflowHasApprovalPoints=false;
   
   @XmlElement(name="childWorkflowUuid")
   private String childWorkflowUuid;
   
   /**
    * Uses no state from this instance. The child result is converted first, and the approval flag
    * and UUID are filled in only afterwards, when that conversion produced a result.
    */
   public CommandExecutionArguments transform(com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments commandExecutionArgumentEntity, WorkflowMonitoringDao workflowMonitoringDao) {
		CommandExecutionArguments commandExecutionArgument = new CommandExecutionArguments();
	    commandExecutionArgument.setCommandDefinitionName(commandExecutionArgumentEntity.getCommandDefinitionName());
		commandExecutionArgument.setBreakBeforeCommand(commandExecutionArgumentEntity.isBreakBeforeCommand());
		if(commandExecutionArgumentEntity.getChildWorkflowExecutionResult() != null ) {
			commandExecutionArgument.setChildWorkflowExecutionResult(new WorkflowExecutionResultRepresentation().transform(
					commandExecutionArgumentEntity.getChildWorkflowExecutionResult(),workflowMonitoringDao));
		}
		commandExecutionArgument.setChildWorkflowExecutionResultId(commandExecutionArgumentEntity.getChildWorkflowExecutionResultId());
		commandExecutionArgument.setColumnNumber(commandExecutionArgumentEntity.getColumnNumber());
		commandExecutionArgument.setCommandAlias(commandExecutionArgumentEntity.getCommandAlias());
		commandExecutionArgument.setRowNumber(commandExecutionArgumentEntity.getRowNumber());
		commandExecutionArgument.setArguments(commandExecutionArgumentEntity.getArguments());
		// The converted child is set only from a non-null entity child, so workflowHasApprovals
		// never gets null here. The UUID comes from the WorkflowUuid argument, and a missing key
		// gives null.
		if(commandExecutionArgument.getChildWorkflowExecutionResult() != null) {
			commandExecutionArgument.setChildWorkflowHasApprovalPoints(workflowHasApprovals(commandExecutionArgumentEntity.getChildWorkflowExecutionResult()));
			commandExecutionArgument.setChildWorkflowUuid(commandExecutionArgumentEntity.getArguments().get("WorkflowUuid"));
		}
		return commandExecutionArgument;
   }
   
   /**
    * Follows the engine overload step by step for the UI domain type, so any change to the copying
    * logic belongs in both.
    */
   public CommandExecutionArguments transform(com.soltevo.wfa.ui.domain.workflow.monitoring.CommandExecutionArguments commandExecutionArgumentEntity, WorkflowMonitoringDao workflowMonitoringDao) {
		CommandExecutionArguments commandExecutionArgument = new CommandExecutionArguments();
	    commandExecutionArgument.setCommandDefinitionName(commandExecutionArgumentEntity.getCommandDefinitionName());
		commandExecutionArgument.setBreakBeforeCommand(commandExecutionArgumentEntity.isBreakBeforeCommand());
		if(commandExecutionArgumentEntity.getChildWorkflowExecutionResult() != null ) {
			commandExecutionArgument.setChildWorkflowExecutionResult(new WorkflowExecutionResultRepresentation().transform(
					commandExecutionArgumentEntity.getChildWorkflowExecutionResult(),workflowMonitoringDao));
		}
		commandExecutionArgument.setChildWorkflowExecutionResultId(commandExecutionArgumentEntity.getChildWorkflowExecutionResultId());
		commandExecutionArgument.setColumnNumber(commandExecutionArgumentEntity.getColumnNumber());
		commandExecutionArgument.setCommandAlias(commandExecutionArgumentEntity.getCommandAlias());
		commandExecutionArgument.setRowNumber(commandExecutionArgumentEntity.getRowNumber());
		commandExecutionArgument.setArguments(commandExecutionArgumentEntity.getArguments());
		if(commandExecutionArgument.getChildWorkflowExecutionResult() != null) {
			commandExecutionArgument.setChildWorkflowHasApprovalPoints(workflowHasApprovals(commandExecutionArgumentEntity.getChildWorkflowExecutionResult()));
			commandExecutionArgument.setChildWorkflowUuid(commandExecutionArgumentEntity.getArguments().get("WorkflowUuid"));
		}
		return commandExecutionArgument;
   }
   
   /**
    * Stops at the first command that breaks before running. For example, flags false, true, false
    * return true after two checks, and an empty list returns false.
    */
   private boolean workflowHasApprovals(WorkflowExecutionResult workflowExecutionResult) {
	   for(com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments commandExecutionArguments
			   :workflowExecutionResult.getCommandExecutionArguments()) {
		   if(commandExecutionArguments.isBreakBeforeCommand()) {
			   return true;
		   }
	   }
	   return false;
   }
   
   /**
    * Runs the same scan over the commands of the UI domain result.
    */
   private boolean workflowHasApprovals(com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionResult workflowExecutionResult) {
	   for(com.soltevo.wfa.ui.domain.workflow.monitoring.CommandExecutionArguments commandExecutionArguments
			   :workflowExecutionResult.getCommandExecutionArguments()) {
		   if(commandExecutionArguments.isBreakBeforeCommand()) {
			   return true;
		   }
	   }
	   return false;
   }

/**
 * Assigns every field as given and keeps the arguments map by reference, so a null map replaces
 * the sorted empty default.
 */
public CommandExecutionArguments(String commandDefinitionName, int rowNumber, int columnNumber, String commandAlias,
			boolean breakBeforeCommand, Integer childWorkflowExecutionResultId,
				WorkflowExecutionResultRepresentation childWorkflowExecutionResult, Map<String, String> arguments,
					boolean childWorkflowHasApprovalPoints, String childWorkflowUuid) {
		this.commandDefinitionName = commandDefinitionName;
		this.rowNumber = rowNumber;
		this.columnNumber = columnNumber;
		this.commandAlias = commandAlias;
		this.breakBeforeCommand = breakBeforeCommand;
		this.childWorkflowExecutionResultId = childWorkflowExecutionResultId;
		this.childWorkflowExecutionResult = childWorkflowExecutionResult;
		this.arguments = arguments;
		this.childWorkflowHasApprovalPoints = childWorkflowHasApprovalPoints;
		this.childWorkflowUuid = childWorkflowUuid;
	}
}
