/*
 * Converts workflow definitions, user inputs, display settings and execution results between the
 * engine's persisted entities and the UI domain objects, in both directions. The top-level
 * fromEntity(TabularWorkflow) and toEntity(Workflow) drive the work by calling the smaller
 * overloads for input groups, commands, rows, loop info, return parameters and constants. Commands
 * are converted before rows so that each row's command details can point at the converted command
 * objects, found by alias. Conditional links between user inputs are resolved in a second pass by
 * matching input names across every group. Execution results are converted recursively through
 * child results: argument values starting with "$" are masked in place, and the monitoring DAO is
 * asked for the job phase of each persisted status.
 */
package com.soltevo.wfa.ui.convert;

import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.monitoring.model.StepExecutionDetail;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.workflow.BooleanUserInputType;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.engine.workflow.EnumUserInputType;
import com.soltevo.wfa.engine.workflow.NumberUserInputType;
import com.soltevo.wfa.engine.workflow.PasswordUserInputType;
import com.soltevo.wfa.engine.workflow.QueryMultiSelectUserInputType;
import com.soltevo.wfa.engine.workflow.QueryUserInputType;
import com.soltevo.wfa.engine.workflow.ReturnParameter;
import com.soltevo.wfa.engine.workflow.StringUserInputType;
import com.soltevo.wfa.engine.workflow.TableUserInputType;
import com.soltevo.wfa.engine.workflow.WorkflowConstant;
import com.soltevo.wfa.engine.workflow.settings.ColumnDisplaySettings;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.ui.domain.workflow.CommandDetails;
import com.soltevo.wfa.ui.domain.workflow.LoopVariable;
import com.soltevo.wfa.ui.domain.workflow.Row;
import com.soltevo.wfa.ui.domain.workflow.RowLoopInfo;
import com.soltevo.wfa.ui.domain.workflow.UserInput;
import com.soltevo.wfa.ui.domain.workflow.UserInputGroup;
import com.soltevo.wfa.ui.domain.workflow.UserInputType;
import com.soltevo.wfa.ui.domain.workflow.Workflow;
import com.soltevo.wfa.ui.domain.workflow.WorkflowDisplaySettings;
import com.soltevo.wfa.ui.domain.workflow.monitoring.CommandExecutionProgress;
import com.soltevo.wfa.ui.domain.workflow.monitoring.MonitoringTable;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionResult;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionStatus;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowJobHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds only the two DAOs given to the constructor; every conversion method reads its inputs and
 * builds new objects, so one instance can be reused across calls.
 */
public class WorkflowConverter {
	public static final Logger logger = Logger.getLogger(WorkflowConverter.class);
	/**
	 * Used only by the execution status conversion, to look up the phase of a status that already
	 * has a non-zero id.
	 */
	private WorkflowMonitoringDao workflowMonitoringDao;
	/**
	 * Used only by fromEntity(TabularWorkflow) to fetch the category names for the workflow id.
	 */
	private CategoryDao categoryDao;

	public WorkflowConverter(WorkflowMonitoringDao workflowMonitoringDao, CategoryDao categoryDao) {
		this.workflowMonitoringDao = workflowMonitoringDao;
		this.categoryDao = categoryDao;
	}

	/**
	 * A null list gives null rather than an empty list. Each element is converted by
	 * fromEntity(WorkflowCommand), and the order is kept, which matters because rows later find
	 * commands in this list by alias.
	 */
	public List<com.soltevo.wfa.ui.domain.workflow.WorkflowCommand> fromEntityWorkflowCommandsList(
			List<WorkflowCommand> workflowCommandsEntity) {
		if (workflowCommandsEntity == null) {
			return null;
		}
		List<com.soltevo.wfa.ui.domain.workflow.WorkflowCommand> workflowCommandsUi = new ArrayList<>();
		for (WorkflowCommand workflowCommand : workflowCommandsEntity) {
			workflowCommandsUi.add(fromEntity(workflowCommand));
		}

		return workflowCommandsUi;
	}

	/**
	 * Unlike the reverse direction there is no null check, so a null list throws
	 * NullPointerException at the loop. The order of the result sets the order of command details
	 * in each converted row.
	 */
	public List<WorkflowCommand> toEntityWorkflowCommandsList(
			List<com.soltevo.wfa.ui.domain.workflow.WorkflowCommand> workflowCommandsUi) {
		List<WorkflowCommand> workflowCommands = new ArrayList<>();
		for (com.soltevo.wfa.ui.domain.workflow.WorkflowCommand workflowCommandUi : workflowCommandsUi) {
			workflowCommands.add(toEntity(workflowCommandUi));
		}
		return workflowCommands;
	}

	/**
	 * Copies the scalar fields one to one. A child workflow is converted recursively by the
	 * matching fromEntity overload, so a command that nests a workflow pulls the whole child
	 * definition into the UI object.
	 */
	public com.soltevo.wfa.ui.domain.workflow.WorkflowCommand fromEntity(
			WorkflowCommand workflowCommand) {
		com.soltevo.wfa.ui.domain.workflow.WorkflowCommand workflowCommandUi = new com.soltevo.wfa.ui.domain.workflow.WorkflowCommand();
		workflowCommandUi.setId(workflowCommand.getId());
		workflowCommandUi.setUuid(workflowCommand.getUuid());
		workflowCommandUi.setBreakpointBeforeCommand(workflowCommand.isBreakpointBeforeCommand());
		workflowCommandUi.setBreakpointComment(workflowCommand.getBreakpointComment());
		workflowCommandUi.setCommandAlias(workflowCommand.getCommandAlias());
		workflowCommandUi.setCommandDefinition(workflowCommand.getCommandDefinition());
		workflowCommandUi.setBreakpointCondition(workflowCommand.getBreakpointCondition());

		// Commands without a child workflow leave the UI field unset instead of passing null into
		// the recursive conversion.
		if (workflowCommand.getChildWorkflow() != null) {
			workflowCommandUi.setChildWorkflow(fromEntity(workflowCommand.getChildWorkflow()));
		}
		return workflowCommandUi;
	}

	/**
	 * Mirror of fromEntity(WorkflowCommand): it copies the same fields and recursively converts a
	 * child workflow only when one is present.
	 */
	public WorkflowCommand toEntity(
			com.soltevo.wfa.ui.domain.workflow.WorkflowCommand workflowCommandUi) {
		WorkflowCommand workflowCommand = new WorkflowCommand();
		workflowCommand.setId(workflowCommandUi.getId());
		workflowCommand.setUuid(workflowCommandUi.getUuid());
		workflowCommand.setBreakpointBeforeCommand(workflowCommandUi.isBreakpointBeforeCommand());
		workflowCommand.setBreakpointComment(workflowCommandUi.getBreakpointComment());
		workflowCommand.setCommandAlias(workflowCommandUi.getCommandAlias());
		workflowCommand.setCommandDefinition(workflowCommandUi.getCommandDefinition());
		workflowCommand.setBreakpointCondition(workflowCommandUi.getBreakpointCondition());
		if (workflowCommandUi.getChildWorkflow() != null) {
			workflowCommand.setChildWorkflow(toEntity(workflowCommandUi.getChildWorkflow()));
		}
		return workflowCommand;
	}

	/**
	 * Copies the detail fields, then links the detail to a command from the already converted list
	 * instead of converting the command again, so the row and the workflow share one command
	 * object. The match is by alias. If two commands had the same alias the later one wins; if
	 * none matches, the command stays unset. The entity's command and every alias in the list must
	 * be non-null, or equals throws. Example: list aliases ["A", "B"], detail alias "B" gives the
	 * second object.
	 */
	public CommandDetails fromEntity(
			com.soltevo.wfa.engine.workflow.simple.CommandDetails commandDetails,
			List<com.soltevo.wfa.ui.domain.workflow.WorkflowCommand> workflowCommands) {
		CommandDetails commandDetailsUi = new CommandDetails();
		commandDetailsUi.setId(commandDetails.getId());
		commandDetailsUi.setCommandMappedObjects(commandDetails.getCommandMappedObjects());
		commandDetailsUi.setDescription(commandDetails.getDescription());
		commandDetailsUi.setExecutionCondition(commandDetails.getExecutionCondition());
		commandDetailsUi.setOtherParameters(commandDetails.getOtherParameters());
		commandDetailsUi.setFailureStrategy(commandDetails.getFailureStrategy());

		for (com.soltevo.wfa.ui.domain.workflow.WorkflowCommand workflowCommand : workflowCommands) {
			if (workflowCommand.getCommandAlias().equals(
					commandDetails.getWorkflowCommand().getCommandAlias())) {
				commandDetailsUi.setWorkflowCommand(workflowCommand);
			}
		}
		return commandDetailsUi;
	}

	/**
	 * Same alias matching as the UI-to-entity direction. toEntity(Workflow) passes the entity's
	 * own command list, so the entity rows reference the very instances stored in
	 * TabularWorkflow.getCommands().
	 */
	public com.soltevo.wfa.engine.workflow.simple.CommandDetails toEntity(CommandDetails commandDetailsUi,
			List<WorkflowCommand> workflowCommands) {
		com.soltevo.wfa.engine.workflow.simple.CommandDetails commandDetails = new com.soltevo.wfa.engine.workflow.simple.CommandDetails();
		commandDetails.setId(commandDetailsUi.getId());
		commandDetails.setCommandMappedObjects(commandDetailsUi.getCommandMappedObjects());
		commandDetails.setDescription(commandDetailsUi.getDescription());
		commandDetails.setExecutionCondition(commandDetailsUi.getExecutionCondition());
		commandDetails.setOtherParameters(commandDetailsUi.getOtherParameters());
		commandDetails.setFailureStrategy(commandDetailsUi.getFailureStrategy());

		for (WorkflowCommand workflowCommand : workflowCommands) {
			if (commandDetailsUi.getWorkflowCommand().getCommandAlias().equals(
					workflowCommand.getCommandAlias())) {
				commandDetails.setWorkflowCommand(workflowCommand);
			}
		}
		return commandDetails;
	}

	/**
	 * Returns null for a null list. Otherwise each constant becomes a new UI constant built from
	 * its id, name, value and description, in the same order.
	 */
	public List<com.soltevo.wfa.ui.domain.workflow.WorkflowConstant> fromEntityWorkflowConstants(
			List<WorkflowConstant> workflowConstants) {
		if (workflowConstants == null) {
			return null;
		}
		List<com.soltevo.wfa.ui.domain.workflow.WorkflowConstant> result = new ArrayList<>();
		for (WorkflowConstant workflowConstant : workflowConstants) {
			result.add(new com.soltevo.wfa.ui.domain.workflow.WorkflowConstant(workflowConstant
					.getId(), workflowConstant.getName(), workflowConstant.getValue(),
					workflowConstant.getDescription()));
		}
		return result;
	}

	/**
	 * No null check, so a null list throws. The entity constructor is given no id, so the id is
	 * copied afterwards through its setter.
	 */
	public List<WorkflowConstant> toEntityWorkflowConstants(List<com.soltevo.wfa.ui.domain.workflow.WorkflowConstant> workflowConstants) {
		List<WorkflowConstant> result = new ArrayList<>();
		for (com.soltevo.wfa.ui.domain.workflow.WorkflowConstant workflowConstant : workflowConstants) {
			WorkflowConstant entry = new WorkflowConstant(workflowConstant.getName(), workflowConstant.getValue(), workflowConstant.getDescription());
			entry.setId(workflowConstant.getId());
			entry.setDescription(workflowConstant.getDescription());
			result.add(entry);
		}
		return result;
	}

	/**
	 * Returns null for a null list. Otherwise it builds one UI return parameter per entity from
	 * id, name, value and description, keeping the order.
	 */
	public List<com.soltevo.wfa.ui.domain.workflow.ReturnParameter> fromEntityReturnParameters(
			List<ReturnParameter> returnParameters) {
		if (returnParameters == null) {
			return null;
		}
		List<com.soltevo.wfa.ui.domain.workflow.ReturnParameter> result = new ArrayList<>();
		for (ReturnParameter returnParameter : returnParameters) {
			result.add(new com.soltevo.wfa.ui.domain.workflow.ReturnParameter(returnParameter
					.getId(), returnParameter.getName(), returnParameter.getValue(),
					returnParameter.getDescription()));
		}
		return result;
	}

	/**
	 * The entity constructor takes only name and value, so id and description are copied through
	 * setters. A null list throws at the loop.
	 */
	public List<ReturnParameter> toEntityReturnParameters(
			List<com.soltevo.wfa.ui.domain.workflow.ReturnParameter> returnParameters) {
		List<ReturnParameter> result = new ArrayList<>();
		for (com.soltevo.wfa.ui.domain.workflow.ReturnParameter returnParameter : returnParameters) {
			ReturnParameter entry = new ReturnParameter(returnParameter.getName(), returnParameter.getValue());
			entry.setId(returnParameter.getId());
			entry.setDescription(returnParameter.getDescription());
			result.add(entry);
		}
		return result;
	}

	/**
	 * Builds a map from command alias to converted details, so the UI can find a row's cell by
	 * command. Null entries in the entity list are skipped. A repeated alias keeps the last
	 * details. HashMap order is not kept; toEntity(Row, ...) rebuilds the order from the command
	 * list.
	 */
	public Row fromEntity(com.soltevo.wfa.engine.workflow.table.Row row,
			List<com.soltevo.wfa.ui.domain.workflow.WorkflowCommand> workflowCommands) {
		Map<String, CommandDetails> commandAliasToCommandDetails = new HashMap<>();
		for (com.soltevo.wfa.engine.workflow.simple.CommandDetails commandDetails : row.getCommandDetailsList()) {
			if (commandDetails != null) {
				commandAliasToCommandDetails.put(commandDetails.getWorkflowCommand().getCommandAlias(),
						fromEntity(commandDetails, workflowCommands));
			}
		}

		// The loop info may be null and is passed on as null by fromEntity(RowLoopInfo).
		return new Row(row.getId(), fromEntity(row.getRowLoopInfo()), commandAliasToCommandDetails,
				row.getExecutionCondition());
	}

	/**
	 * The entity list of command details is rebuilt in the order of workflowCommands, not map
	 * order. A command the row has no details for adds nothing, and map entries whose alias
	 * matches no command are dropped. Example: commands [A, B, C] and row map {C, A} give the list
	 * [A details, C details]. The row's alias map must be non-null.
	 */
	public com.soltevo.wfa.engine.workflow.table.Row toEntity(Row row,
			List<WorkflowCommand> workflowCommands) {
		com.soltevo.wfa.engine.workflow.table.Row rowEntity = new com.soltevo.wfa.engine.workflow.table.Row();
		rowEntity.setId(row.getId());
		// A row without loop info keeps null here, because toEntity(RowLoopInfo) returns null for
		// null.
		rowEntity.setRowLoopInfo(toEntity(row.getRowLoopInfo()));
		rowEntity.setExecutionCondition(row.getExecutionCondition());
		for (WorkflowCommand workflowCommand : workflowCommands) {
			CommandDetails commandDetails = row.getCommandAliasToCommandDetails()
					.get(workflowCommand.getCommandAlias());
			if (commandDetails != null) {
				rowEntity.getCommandDetailsList().add(toEntity(commandDetails, workflowCommands));
			}
		}
		return rowEntity;
	}

	/**
	 * A null entity gives null. The iterator, selector, iteration expression and member variable
	 * go through the constructor. The loop variables are converted one by one in order, and the
	 * entity's variable list must be non-null.
	 */
	public RowLoopInfo fromEntity(
			com.soltevo.wfa.engine.workflow.table.RowLoopInfo rowLoopInfoEntity) {
		if (rowLoopInfoEntity == null) {
			return null;
		}
		RowLoopInfo rowLoopInfo = new RowLoopInfo(rowLoopInfoEntity.getId(),
				rowLoopInfoEntity.getIteratorName(), rowLoopInfoEntity.getResourceSelector(),
				rowLoopInfoEntity.getNumberOfIterationsExpression(),
				rowLoopInfoEntity.getMemberVariable());
		
		// The group size variable is not a constructor argument, so it must be set separately or
		// it would be lost in the UI object.
		rowLoopInfo.setGroupSizeVariable(rowLoopInfoEntity.getGroupSizeVariable());
		
		List<LoopVariable> loopVariables = new ArrayList<>();
		for (com.soltevo.wfa.engine.workflow.table.LoopVariable loopVariableEntity : rowLoopInfoEntity
				.getLoopVariables()) {
			loopVariables.add(fromEntity(loopVariableEntity));
		}
		rowLoopInfo.setLoopVariables(loopVariables);
		return rowLoopInfo;
	}

	/**
	 * Mirror of fromEntity(RowLoopInfo). The converted variables are appended to the list returned
	 * by the new entity's getLoopVariables(), in the UI order.
	 */
	public com.soltevo.wfa.engine.workflow.table.RowLoopInfo toEntity(
			RowLoopInfo rowLoopInfo) {
		if(rowLoopInfo == null) {
			return null;
		}
		com.soltevo.wfa.engine.workflow.table.RowLoopInfo serverRowLoopInfo = new com.soltevo.wfa.engine.workflow.table.RowLoopInfo(
				rowLoopInfo.getId(), rowLoopInfo.getIteratorName(),
				rowLoopInfo.getResourceSelector(), rowLoopInfo.getNumberOfIterationsExpression(),
				rowLoopInfo.getMemberVariable());
		// Set outside the constructor for the same reason as in the reverse direction.
		serverRowLoopInfo.setGroupSizeVariable(rowLoopInfo.getGroupSizeVariable());
		for (LoopVariable loopVariable : rowLoopInfo.getLoopVariables()) {
			serverRowLoopInfo.getLoopVariables().add(toEntity(loopVariable));
		}
		return serverRowLoopInfo;
	}

	/**
	 * Name, initial value and expression go through the constructor. The id is set afterwards
	 * because that constructor takes none.
	 */
	public com.soltevo.wfa.engine.workflow.table.LoopVariable toEntity(
			LoopVariable loopVariable) {
		com.soltevo.wfa.engine.workflow.table.LoopVariable loopVariableEntity = new com.soltevo.wfa.engine.workflow.table.LoopVariable(
				loopVariable.getName(), loopVariable.getInitialValue(), loopVariable.getExpression());
		loopVariableEntity.setId(loopVariable.getId());
		return loopVariableEntity;
	}

	/**
	 * All four fields, id included, go straight into the UI constructor.
	 */
	public LoopVariable fromEntity(
			com.soltevo.wfa.engine.workflow.table.LoopVariable loopVariableEntity) {
		return new LoopVariable(loopVariableEntity.getId(), loopVariableEntity.getName(),
				loopVariableEntity.getInitialValue(), loopVariableEntity.getExpression());
	}

	/**
	 * The conditional user input argument is always passed as null here, because the input it
	 * points to may not be converted yet. Only the conditional values are copied. The link is set
	 * later by fromEntity(TabularWorkflow), which walks group-level inputs only, so table column
	 * inputs converted through this method keep a null link.
	 */
	public UserInput fromEntity(com.soltevo.wfa.engine.workflow.UserInput userInputEntity) {
		if(userInputEntity == null) {
			return null;
		}
		return new UserInput(userInputEntity.getId(), userInputEntity.getUuid(), userInputEntity.getName(),
				userInputEntity.getDisplayName(), userInputEntity.getDescription(),
				userInputEntity.getDefaultValue(), userInputEntity.getLocked(), userInputEntity.isMandatory(),
				fromEntity(userInputEntity.getUserInputType()), null, userInputEntity.getConditionalUserInputValues());
	}

	/**
	 * Copies an input into a new entity. Name, description and display name that are only
	 * whitespace become null, while any other text is kept untrimmed: "  " becomes null, " x "
	 * stays " x ". The conditional link object is not set here; toEntities and toEntity(Workflow)
	 * set it after all inputs exist.
	 */
	public com.soltevo.wfa.engine.workflow.UserInput toEntity(UserInput userInput) {
		if (userInput == null) {
			return null;
		}
		com.soltevo.wfa.engine.workflow.UserInput userInputEntity = new com.soltevo.wfa.engine.workflow.UserInput();
		userInputEntity.setId(userInput.getId());
		userInputEntity.setUuid(userInput.getUuid());
		String name = userInput.getName();
		// The null check comes first because trim() on null would throw.
		if (name != null) {
			name = userInput.getName().trim().isEmpty() ? null : name;
		}
		userInputEntity.setName(name);
		String desc = userInput.getDescription();
		if (desc != null) {
			desc = userInput.getDescription().trim().isEmpty() ? null : userInput
					.getDescription();
		}
		userInputEntity.setDescription(desc);
		String displayName = userInput.getDisplayName();
		if (displayName != null) {
			displayName = userInput.getDisplayName().trim().isEmpty() ? null : displayName;
		}
		userInputEntity.setDisplayName(displayName);
		userInputEntity.setDefaultValue(userInput.getDefaultValue());
		UserInputType userInputType = userInput.getUserInputType();
		// The type is converted by toEntity(UserInputType), which returns null for a null type or
		// for a class not in its list.
		userInputEntity.setUserInputType(toEntity(userInputType));
		userInputEntity.setLocked(userInput.getLocked());
		userInputEntity.setMandatory(userInput.isMandatory());
		// Conditional values are copied only when a conditional input is set, so values left
		// without a target input are dropped from the entity.
		UserInput conditionalUserInput = userInput.getConditionalUserInput();
		if (conditionalUserInput != null) {
			userInputEntity.setConditionalUserInputValues(userInput.getConditionalUserInputValues());
		}
		return userInputEntity;
	}

	/**
	 * Chooses the UI type by an instanceof chain, and the first matching branch wins. An entity
	 * type not in the chain gives null. Null text settings become empty strings for the UI: a null
	 * regular expression becomes "", and null bounds become "", but query text is copied as is,
	 * null included.
	 */
	public UserInputType fromEntity(
			com.soltevo.wfa.engine.workflow.UserInputType userInputTypeEntity) {
		UserInputType userInputType = null;
		if (userInputTypeEntity == null) {
			return null;
		}
		if (userInputTypeEntity instanceof StringUserInputType) {
			com.soltevo.wfa.ui.domain.workflow.StringUserInputType stringUserInputType = new com.soltevo.wfa.ui.domain.workflow.StringUserInputType();
			String regEx = ((StringUserInputType) userInputTypeEntity).getRegularExpression();
			// Turns null into "" so the UI field always holds a string; toEntity(UserInputType)
			// sends "" back unchanged, so a null read from the entity is stored back as "".
			stringUserInputType.setRegularExpression((regEx != null) ? regEx : "");
			userInputType = stringUserInputType;
		} else if (userInputTypeEntity instanceof EnumUserInputType) {
			com.soltevo.wfa.ui.domain.workflow.EnumUserInputType enumUserInputType = new com.soltevo.wfa.ui.domain.workflow.EnumUserInputType();
			String enumValues = ((EnumUserInputType) userInputTypeEntity).getEnumValues();
			enumUserInputType.setEnumValues((enumValues != null) ? enumValues : "");
			// The radio-button display flag is copied together with the enum value text.
			enumUserInputType.setViewAsRadio(((EnumUserInputType) userInputTypeEntity)
					.isViewAsRadio());
			userInputType = enumUserInputType;
		} else if (userInputTypeEntity instanceof QueryUserInputType) {
			com.soltevo.wfa.ui.domain.workflow.QueryUserInputType queryUserInputType = new com.soltevo.wfa.ui.domain.workflow.QueryUserInputType();
			queryUserInputType.setQuery(((QueryUserInputType) userInputTypeEntity).getQuery());
			userInputType = queryUserInputType;
		} else if (userInputTypeEntity instanceof QueryMultiSelectUserInputType) {
			com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType queryMultiSelectUserInputType = new com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType();
			queryMultiSelectUserInputType
					.setQuery(((QueryMultiSelectUserInputType) userInputTypeEntity).getQuery());

			queryMultiSelectUserInputType
					.setRowSelectionType(((QueryMultiSelectUserInputType) userInputTypeEntity)
							.getRowSelectionType());

			userInputType = queryMultiSelectUserInputType;
		} else if (userInputTypeEntity instanceof NumberUserInputType) {
			com.soltevo.wfa.ui.domain.workflow.NumberUserInputType numberUserInputType = new com.soltevo.wfa.ui.domain.workflow.NumberUserInputType();
			String lowerBound = ((NumberUserInputType) userInputTypeEntity).getLowerBound();
			String upperBound = ((NumberUserInputType) userInputTypeEntity).getUpperBound();
			numberUserInputType.setLowerBound((lowerBound != null) ? lowerBound : "");
			numberUserInputType.setUpperBound((upperBound != null) ? upperBound : "");
			userInputType = numberUserInputType;
		} else if (userInputTypeEntity instanceof TableUserInputType) {
			com.soltevo.wfa.ui.domain.workflow.TableUserInputType tableUserInputType = new com.soltevo.wfa.ui.domain.workflow.TableUserInputType();
			for (com.soltevo.wfa.engine.workflow.UserInput userInput : ((TableUserInputType) userInputTypeEntity).getColumns()) {
				tableUserInputType.getColumns().add(fromEntity(userInput));
			}
			userInputType = tableUserInputType;
		} else if (userInputTypeEntity instanceof BooleanUserInputType) {
			userInputType = new com.soltevo.wfa.ui.domain.workflow.BooleanUserInputType();
		} else if (userInputTypeEntity instanceof PasswordUserInputType) {
			userInputType = new com.soltevo.wfa.ui.domain.workflow.PasswordUserInputType();
		} else if (userInputTypeEntity instanceof DictionaryEntryUserInputType) {
			com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType dictionaryEntryUserInputType = new com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType();
			DictionaryEntryUserInputType dictionaryEntryUserInputTypeEntity = (DictionaryEntryUserInputType)userInputTypeEntity;
			dictionaryEntryUserInputType
					.setRowSelectionType(dictionaryEntryUserInputTypeEntity.getRowSelectionType());
			dictionaryEntryUserInputType.setDictionaryEntry(dictionaryEntryUserInputTypeEntity.getDictionaryEntry());
			dictionaryEntryUserInputType.setDictionaryEntryAttributes(dictionaryEntryUserInputTypeEntity.getDictionaryEntryAttributes());
			dictionaryEntryUserInputType.setCriteria(dictionaryEntryUserInputTypeEntity.getCriteria());
			userInputType = dictionaryEntryUserInputType;
		}
		return userInputType;
	}

	/**
	 * Reverse of fromEntity(UserInputType), using the same order of instanceof checks. Values are
	 * copied as given, so empty strings stay empty instead of becoming null. A null type or an
	 * unlisted class gives null.
	 */
	public com.soltevo.wfa.engine.workflow.UserInputType toEntity(UserInputType userInputType) {
		com.soltevo.wfa.engine.workflow.UserInputType userInputTypeEntity = null;
		if (userInputType == null) {
			return null;
		}

		if (userInputType instanceof com.soltevo.wfa.ui.domain.workflow.StringUserInputType) {
			StringUserInputType stringUserInputType = new StringUserInputType();
			stringUserInputType
					.setRegularExpression(((com.soltevo.wfa.ui.domain.workflow.StringUserInputType) userInputType)
							.getRegularExpression());
			userInputTypeEntity = stringUserInputType;
		} else if (userInputType instanceof com.soltevo.wfa.ui.domain.workflow.EnumUserInputType) {
			EnumUserInputType enumUserInputType = new EnumUserInputType();
			enumUserInputType.setEnumValues(((com.soltevo.wfa.ui.domain.workflow.EnumUserInputType) userInputType)
					.getEnumValues());

			enumUserInputType.setViewAsRadio(((com.soltevo.wfa.ui.domain.workflow.EnumUserInputType) userInputType)
					.getViewAsRadio());
			userInputTypeEntity = enumUserInputType;
		} else if (userInputType instanceof com.soltevo.wfa.ui.domain.workflow.QueryUserInputType) {
			QueryUserInputType queryUserInputType = new QueryUserInputType();
			queryUserInputType.setQuery(((com.soltevo.wfa.ui.domain.workflow.QueryUserInputType) userInputType)
					.getQuery());
			userInputTypeEntity = queryUserInputType;
		} else if (userInputType instanceof com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType) {
			QueryMultiSelectUserInputType queryMultiSelectUserInputType = new QueryMultiSelectUserInputType();
			queryMultiSelectUserInputType
					.setQuery(((com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType) userInputType)
							.getQuery());

			queryMultiSelectUserInputType
					.setRowSelectionType(((com.soltevo.wfa.ui.domain.workflow.QueryMultiSelectUserInputType) userInputType)
							.getRowSelectionType());
			userInputTypeEntity = queryMultiSelectUserInputType;
		} else if (userInputType instanceof com.soltevo.wfa.ui.domain.workflow.NumberUserInputType) {
			NumberUserInputType numberUserInputType = new NumberUserInputType();
			numberUserInputType.setLowerBound(((com.soltevo.wfa.ui.domain.workflow.NumberUserInputType) userInputType)
					.getLowerBound());
			numberUserInputType.setUpperBound(((com.soltevo.wfa.ui.domain.workflow.NumberUserInputType) userInputType)
					.getUpperBound());
			userInputTypeEntity = numberUserInputType;
		} else if (userInputType instanceof com.soltevo.wfa.ui.domain.workflow.TableUserInputType) {
			TableUserInputType tableUserInputType = new TableUserInputType();
			for (UserInput userInput : ((com.soltevo.wfa.ui.domain.workflow.TableUserInputType) userInputType).getColumns()) {
				tableUserInputType.getColumns().add(toEntity(userInput));
			}
			userInputTypeEntity = tableUserInputType;
		} else if (userInputType instanceof com.soltevo.wfa.ui.domain.workflow.BooleanUserInputType) {
			userInputTypeEntity = new BooleanUserInputType();
		} else if (userInputType instanceof com.soltevo.wfa.ui.domain.workflow.PasswordUserInputType) {
			userInputTypeEntity = new PasswordUserInputType();
		} else if (userInputType instanceof com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType) {
			DictionaryEntryUserInputType dictionaryEntryUserInputTypeEntity = new DictionaryEntryUserInputType();
			com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType dictionaryEntryUserInputType = (com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType)userInputType;
			dictionaryEntryUserInputTypeEntity
					.setRowSelectionType(dictionaryEntryUserInputType.getRowSelectionType());
			dictionaryEntryUserInputTypeEntity.setDictionaryEntry(dictionaryEntryUserInputType.getDictionaryEntry());
			dictionaryEntryUserInputTypeEntity.setDictionaryEntryAttributes(dictionaryEntryUserInputType.getDictionaryEntryAttributes());
			dictionaryEntryUserInputTypeEntity.setCriteria(dictionaryEntryUserInputType.getCriteria());
			userInputTypeEntity = dictionaryEntryUserInputTypeEntity;
		}
		return userInputTypeEntity;
	}

	/**
	 * Converts each input in the group's order. Conditional links are still empty at this point
	 * and are filled in by the caller's second pass.
	 */
	public UserInputGroup fromEntity(com.soltevo.wfa.engine.workflow.UserInputGroup userInputGroup) {
		List<UserInput> userInputs = new ArrayList<>();
		for (com.soltevo.wfa.engine.workflow.UserInput userInput : userInputGroup.getUserInputs()) {
			userInputs.add(fromEntity(userInput));
		}

		return new UserInputGroup(userInputGroup.getId(), userInputGroup.getName(), userInputGroup.getExpandByDefault(), userInputs);
	}

	/**
	 * A group name that is only whitespace becomes "" rather than null, unlike input names in
	 * toEntity(UserInput); a null name stays null. Example: "   " becomes "", " G " stays " G ".
	 */
	public com.soltevo.wfa.engine.workflow.UserInputGroup toEntity(UserInputGroup userInputGroup) {
		com.soltevo.wfa.engine.workflow.UserInputGroup userInputGroupEntity = new com.soltevo.wfa.engine.workflow.UserInputGroup();
		userInputGroupEntity.setId(userInputGroup.getId());
		String name = userInputGroup.getName();
		if(name != null) {
			name = userInputGroup.getName().trim().isEmpty() ? "" : name;
		}
		userInputGroupEntity.setName(name);
		
		userInputGroupEntity.setExpandByDefault(userInputGroup.getExpandByDefault());

		List<com.soltevo.wfa.engine.workflow.UserInput> userInputsEntity = new ArrayList<>();
		for (UserInput userInputEntity : userInputGroup.getUserInputs()) {
			userInputsEntity.add(toEntity(userInputEntity));
		}
		userInputGroupEntity.setUserInputs(userInputsEntity);
		return userInputGroupEntity;
	}
	
	/**
	 * Works in two passes. The first converts every input. The second links each conditional input
	 * to its converted target, found by name in the converted list. Two passes are needed because
	 * a target may come after the input that depends on it. The lookup calls getName().equals on
	 * each converted input it scans, so a blank name, stored as null by toEntity(UserInput),
	 * throws NullPointerException once the scan reaches it. Duplicate names resolve to the first
	 * match.
	 */
	public List<com.soltevo.wfa.engine.workflow.UserInput> toEntities(
			List<UserInput> userInputs) {
		List<com.soltevo.wfa.engine.workflow.UserInput> serverUserInputs = new ArrayList<>();
		for (UserInput clientUserInput: userInputs) {
			serverUserInputs.add(toEntity(clientUserInput));
		}
		//we need to copy the conditional inputs too;
		for (UserInput clientUserInput: userInputs) {
			com.soltevo.wfa.engine.workflow.UserInput serverUserInput = getServerUserInput(serverUserInputs, clientUserInput);
			if (clientUserInput.getConditionalUserInput() != null) {
				serverUserInput.setConditionalUserInput(getServerUserInput(serverUserInputs, clientUserInput.getConditionalUserInput()));
			}
		}
		return serverUserInputs;
	}

	/**
	 * Builds the UI workflow in order. Groups are converted and their inputs collected into one
	 * flat list, and conditional links are then resolved against that list by name, so a link may
	 * cross groups. Commands are converted before rows so row details share the command objects.
	 * Categories come from the DAO. The custom HTTP method NA is shown as POST. updatedOn becomes
	 * a string of its getTime() value.
	 */
	public Workflow fromEntity(TabularWorkflow tabularWorkflow) {
		ArrayList<UserInputGroup> userInputGroups = new ArrayList<>();
		List<UserInput> clientUserInputs = new ArrayList<>();//by the time we copy conditional inputs, we finished populating clientUserInputs
		for (com.soltevo.wfa.engine.workflow.UserInputGroup userInputGroup : tabularWorkflow.getUserInputGroups()) {
			UserInputGroup clientUserInputGroup = fromEntity(userInputGroup);
			clientUserInputs.addAll(clientUserInputGroup.getUserInputs());
			userInputGroups.add(clientUserInputGroup);
		}
		// Second pass over the entity groups. Each entity input is paired with its UI copy by
		// name, and its conditional target is looked up the same way. A target missing from the
		// flat list leaves the link null.
		for (com.soltevo.wfa.engine.workflow.UserInputGroup serverUserInputGroup : tabularWorkflow.getUserInputGroups()) {
			for (com.soltevo.wfa.engine.workflow.UserInput serverUserInput : serverUserInputGroup.getUserInputs()) {
				UserInput clientUserInput = getClientUserInput(clientUserInputs, serverUserInput);
				if (serverUserInput.getConditionalUserInput() != null) {
					clientUserInput.setConditionalUserInput(getClientUserInput(clientUserInputs, serverUserInput.getConditionalUserInput()));
				}
			}
		}
		// Must run before the rows loop, because fromEntity(Row, ...) links command details to
		// these exact objects by alias.
		List<com.soltevo.wfa.ui.domain.workflow.WorkflowCommand> workflowCommands = fromEntityWorkflowCommandsList(tabularWorkflow
				.getCommands());

		ArrayList<Row> rows = new ArrayList<>();
		for (com.soltevo.wfa.engine.workflow.table.Row row : tabularWorkflow.getRows()) {
			rows.add(fromEntity(row, workflowCommands));
		}

		// touches the find charts so the collection is loaded
		tabularWorkflow.getFindCharts().size();
		// The list is stored as its toString text. For example ["A", "B"] becomes "[A, B]", and a
		// null list becomes "[]".
		List<String> categories = categoryDao.getCategoryNamesByWorkflowId(tabularWorkflow.getId());
		Workflow workflow = new Workflow(tabularWorkflow.getId(), tabularWorkflow.getName(), tabularWorkflow.getDescription(), categories != null ? categories.toString() : "[]", rows, userInputGroups,
				tabularWorkflow.getFindCharts(), tabularWorkflow.isReadyForProduction(), fromEntityReturnParameters(tabularWorkflow
						.getReturnParameters()), fromEntityWorkflowConstants(tabularWorkflow
						.getWorkflowConstants()), workflowCommands);
		workflow.setUuid(tabularWorkflow.getUuid());
		workflow.setCertification(tabularWorkflow.getCertification());
		workflow.setConsiderReservedElements(tabularWorkflow.isConsiderReservedElements());
		workflow.setCustomUriPath(tabularWorkflow.getCustomUriPath());
		// NA is shown as POST. toEntity(Workflow) maps POST back to NA only when the custom URI
		// path is empty. For example, NA with no path shows as POST and saves as NA, while POST
		// with a path shows and saves as POST.
		workflow.setCustomHttpMethodType(tabularWorkflow.getCustomHttpMethodType() == CustomHttpMethodType.NA ? CustomHttpMethodType.POST : tabularWorkflow.getCustomHttpMethodType());
		workflow.setEnableElementExistenceValidation(tabularWorkflow.isEnableElementExistenceValidation());
		workflow.setMinSoftwareVersions(tabularWorkflow.getMinSoftwareVersions());
		workflow.setVersion(tabularWorkflow.getVersion());
		
		workflow.setSchemeNames(tabularWorkflow.getSchemeNames());

		workflow.setHelpContentAvailable(tabularWorkflow.hasHelpContent());
		
		workflow.setUpdatedBy(tabularWorkflow.getUpdatedBy());
		// A null timestamp stays null; otherwise the getTime() value is written as a decimal
		// string, as the execution start time is in the result conversion.
		String updatedOn = (tabularWorkflow.getUpdatedOn() == null ? null : String.valueOf(tabularWorkflow.getUpdatedOn().getTime()));
		workflow.setUpdatedOn(updatedOn);
		
		return workflow;
	}

	/**
	 * Linear scan that returns the first UI input with the same name, or null. Every UI input
	 * scanned must have a non-null name, since equals is called on it; duplicate names resolve to
	 * the first one.
	 */
	private UserInput getClientUserInput(
			List<UserInput> clientUserInputs,
			com.soltevo.wfa.engine.workflow.UserInput serverUserInput) {
		for (UserInput clientUserInput: clientUserInputs) {
			if (clientUserInput.getName().equals(serverUserInput.getName())) {
				return clientUserInput;
			}
		}
		return null;
	}


	/**
	 * Builds a new entity from the UI workflow. Groups and inputs are converted first and
	 * conditional links resolved by name; then commands, then rows that share those command
	 * instances, then return parameters and constants. Fields not set here, such as categories,
	 * help content flag, updatedBy and updatedOn, keep the defaults of the new TabularWorkflow.
	 */
	public TabularWorkflow toEntity(Workflow workflow) {
		TabularWorkflow workflowEntity = new TabularWorkflow();
		workflowEntity.setId(workflow.getId());
		workflowEntity.setDescription(workflow.getDescription());
		workflowEntity.setName(workflow.getName());
		workflowEntity.setReadyForProduction(workflow.isReadyForProduction());
		workflowEntity.setMinSoftwareVersions(workflow.getMinSoftwareVersions());
		workflowEntity.setCustomUriPath(workflow.getCustomUriPath());
		// POST with an empty or null custom URI path is stored as NA. Any other combination keeps
		// the UI value, which undoes the NA-to-POST mapping done for display.
		workflowEntity.setCustomHttpMethodType(StringUtils.isEmpty(workflow.getCustomUriPath()) && workflow.getCustomHttpMethodType() == CustomHttpMethodType.POST ? CustomHttpMethodType.NA : workflow.getCustomHttpMethodType());

		List<com.soltevo.wfa.engine.workflow.UserInput> serverUserInputs = new ArrayList<>();
		for (UserInputGroup userInputGroup : workflow.getUserInputGroups()) {
			com.soltevo.wfa.engine.workflow.UserInputGroup group = toEntity(userInputGroup);
			workflowEntity.getUserInputGroups().add(group);
			// The flat list spans all groups, so the second pass can link a conditional input to a
			// target in another group.
			serverUserInputs.addAll(group.getUserInputs());
		}
		// Second pass, needed because a target input may be converted after the input that refers
		// to it. getServerUserInput returns the first entity input with the same name.
		for (UserInputGroup clientUserInputGroup: workflow.getUserInputGroups()) {
			for (UserInput clientUserInput: clientUserInputGroup.getUserInputs()) {
				com.soltevo.wfa.engine.workflow.UserInput serverUserInput = getServerUserInput(serverUserInputs, clientUserInput);
				if (clientUserInput.getConditionalUserInput() != null) {
					serverUserInput.setConditionalUserInput(getServerUserInput(serverUserInputs, clientUserInput.getConditionalUserInput()));
				}
			}
		}
		workflowEntity.setFindCharts(workflow.getFindCharts());

		// Commands are stored on the entity first, and the rows loop then passes
		// workflowEntity.getCommands(), so row details point at the same command instances the
		// entity holds.
		workflowEntity.setCommands(toEntityWorkflowCommandsList(workflow.getWorkflowCommands()));
		for (Row row : workflow.getRows()) {
			workflowEntity.getRows().add(toEntity(row, workflowEntity.getCommands()));
		}
		// Appended to the entity's own lists. The UI lists must be non-null, because the list
		// conversions do not check for null.
		workflowEntity.getReturnParameters().addAll(
				toEntityReturnParameters(workflow.getReturnParameters()));
		workflowEntity.getWorkflowConstants().addAll(
				toEntityWorkflowConstants(workflow.getWorkflowConstants()));
		workflowEntity.setUuid(workflow.getUuid());
		workflowEntity.setCertification(workflow.getCertification());
		// The UI version value is passed to the Version constructor rather than copied directly.
		workflowEntity.setVersion(new Version(workflow.getVersion()));
		workflowEntity.setConsiderReservedElements(workflow.isConsiderReservedElements());
		workflowEntity.setEnableElementExistenceValidation(workflow.isEnableElementExistenceValidation());
		workflowEntity.setSchemeNames(workflow.getSchemeNames());
		
		return workflowEntity;
	}

	/**
	 * Returns the first entity input whose name equals the UI input's name, or null when none
	 * does. equals is called on the entity name, so any scanned entity input with a null name
	 * throws.
	 */
	private com.soltevo.wfa.engine.workflow.UserInput getServerUserInput(
			List<com.soltevo.wfa.engine.workflow.UserInput> inputs,
			UserInput fromInput) {
		for (com.soltevo.wfa.engine.workflow.UserInput input: inputs) {
			if (input.getName().equals(fromInput.getName())) {
				return input;
			}
		}
		return null;
	}

	/**
	 * Copies the id and converts each preview column setting under the same key. A null preview
	 * map leaves the UI map as created by WorkflowDisplaySettings.
	 */
	public WorkflowDisplaySettings fromEntity(com.soltevo.wfa.engine.workflow.settings.WorkflowDisplaySettings workflowDisplaySettings) {
		WorkflowDisplaySettings domain = new WorkflowDisplaySettings();
		domain.setId(workflowDisplaySettings.getId());

		if (workflowDisplaySettings.getPreviewDisplaySettings() != null) {
			for (Entry<String, ColumnDisplaySettings> entry : workflowDisplaySettings.getPreviewDisplaySettings().entrySet()) {
					domain.getPreviewColumnsToDisplaySettings().put(entry.getKey(), fromEntity(entry.getValue()));
			}
		}

		return domain;
	}

	/**
	 * Mirror of the UI direction: each column setting is converted under its key, and a null UI
	 * map leaves the entity map untouched.
	 */
	public com.soltevo.wfa.engine.workflow.settings.WorkflowDisplaySettings toEntity(WorkflowDisplaySettings workflowDisplaySettings) {
		com.soltevo.wfa.engine.workflow.settings.WorkflowDisplaySettings server = new com.soltevo.wfa.engine.workflow.settings.WorkflowDisplaySettings();
		server.setId(workflowDisplaySettings.getId());
		if(workflowDisplaySettings.getPreviewColumnsToDisplaySettings() != null) {
			for (Entry<String, com.soltevo.wfa.ui.domain.workflow.ColumnDisplaySettings> entry : workflowDisplaySettings.getPreviewColumnsToDisplaySettings().entrySet()) {
				server.getPreviewDisplaySettings().put(entry.getKey(), toEntity(entry.getValue()));
			}
		}
		return server;
	}


	/**
	 * Visibility, width and column index are the only fields carried between the two column
	 * setting classes.
	 */
	public com.soltevo.wfa.ui.domain.workflow.ColumnDisplaySettings fromEntity(
			ColumnDisplaySettings columnDisplaySettings) {
		return new com.soltevo.wfa.ui.domain.workflow.ColumnDisplaySettings(columnDisplaySettings.isVisible(), columnDisplaySettings.getWidth(), columnDisplaySettings.getColumnIndex());
	}

	public ColumnDisplaySettings toEntity(
			com.soltevo.wfa.ui.domain.workflow.ColumnDisplaySettings columnDisplaySettings) {
		return new ColumnDisplaySettings(columnDisplaySettings.isVisible(), columnDisplaySettings.getWidth(), columnDisplaySettings.getColumnIndex());
	}

	/**
	 * Returns null for a null entity. Most collections are passed across by reference. The
	 * argument lists are masked in place before the copy loop, so the loop reads masked values and
	 * the entity is left masked as well. Each child result is converted recursively, so masking
	 * and phase lookup run again at every nested level.
	 */
	public WorkflowExecutionResult fromEntity(com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult entity,
			List<WorkflowJobHistory> histories) {
		if (entity == null) {
			return null;
		}

		WorkflowExecutionResult workflowExecutionResult = new WorkflowExecutionResult();
		workflowExecutionResult.setId(entity.getId());
		workflowExecutionResult.setWorkflowId(entity.getWorkflowId());
		workflowExecutionResult.setWorkflowExecutionId(entity.getWorkflowExecutionId());
		workflowExecutionResult.setWorkflowName(entity.getWorkflowName());
		// A null start time stays null; otherwise its getTime() value is stored as a string.
		workflowExecutionResult.setExecutionStartTime(entity.getExecutionStartTime() == null ? null : String.valueOf(entity.getExecutionStartTime().getTime()));
		// May cost one DAO query, because the status conversion looks up the phase of every
		// persisted status.
		workflowExecutionResult.setWorkflowExecutionStatus(fromEntity(entity.getWorkflowExecutionStatus(), histories));
		workflowExecutionResult.setBreakPointCommands(entity.getBreakPointCommands());
		workflowExecutionResult.setPreview(fromEntity(entity.getPreview()));
		workflowExecutionResult.setOverview(fromEntity(entity.getOverview()));
		workflowExecutionResult.setReturnParameters(entity.getReturnParameters());
		workflowExecutionResult.setWorkflowConstants(entity.getWorkflowConstants());
		workflowExecutionResult.setUserInput(entity.getUserInput());		
		workflowExecutionResult.setCommandsStatus(entity.getCommandsStatus());		
		workflowExecutionResult.setFailedCommands(entity.getFailedCommands());		
		workflowExecutionResult.setGotToEvaluateReturnParameters(entity.isGotToEvaluateReturnParameters());		
		workflowExecutionResult.setChildWorkflowExecutionResult(entity.isChild());
		// A fresh list that the loop below fills, so the UI arguments are new objects even though
		// their argument maps come from the entity.
		workflowExecutionResult.setCommandExecutionArguments(new ArrayList<com.soltevo.wfa.ui.domain.workflow.monitoring.CommandExecutionArguments>());

		maskCommandExecutionArguments(entity.getCommandExecutionArguments());
		
		for (CommandExecutionArguments commandExecutionArgumentsEntity : entity.getCommandExecutionArguments()) {
			com.soltevo.wfa.ui.domain.workflow.monitoring.CommandExecutionArguments commandExecutionArguments = new com.soltevo.wfa.ui.domain.workflow.monitoring.CommandExecutionArguments();
			commandExecutionArguments.setBreakBeforeCommand(commandExecutionArgumentsEntity.isBreakBeforeCommand());
			// Child results get an empty history list. A null child gives null because the
			// recursive call returns null for null.
			commandExecutionArguments.setChildWorkflowExecutionResult(fromEntity(commandExecutionArgumentsEntity.getChildWorkflowExecutionResult(), new ArrayList<WorkflowJobHistory>()));
			commandExecutionArguments.setChildWorkflowExecutionResultId(commandExecutionArgumentsEntity.getChildWorkflowExecutionResultId());
			commandExecutionArguments.setColumnNumber(commandExecutionArgumentsEntity.getColumnNumber());
			commandExecutionArguments.setCommandAlias(commandExecutionArgumentsEntity.getCommandAlias());
			commandExecutionArguments.setCommandDefinitionName(commandExecutionArgumentsEntity.getCommandDefinitionUuid());
			commandExecutionArguments.setRowNumber(commandExecutionArgumentsEntity.getRowNumber());
			commandExecutionArguments.setArguments(commandExecutionArgumentsEntity.getArguments());
			
			// Only commands that ran a child workflow get the approval flag and child UUID. The
			// flag is true when any command of the child breaks before running.
			if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
				commandExecutionArguments.setChildWorkflowHasApprovalPoints(workflowHasApprovals(commandExecutionArgumentsEntity
						.getChildWorkflowExecutionResult()));
				// Read after masking, so a value starting with "$" arrives here as the mask
				// string.
				commandExecutionArguments.setChildWorkflowUuid(commandExecutionArgumentsEntity
						.getArguments().get("WorkflowUuid"));
			}
			workflowExecutionResult.getCommandExecutionArguments().add(commandExecutionArguments);
		}
		return workflowExecutionResult;
	}

	/**
	 * Unlike the result conversion, a null status gives an empty UI status object rather than
	 * null. A non-null status has its fields copied, its step details converted one by one, and
	 * its progress copied only when present. Its phase is PLANNING for id 0 and is otherwise read
	 * from the monitoring DAO.
	 */
	public WorkflowExecutionStatus fromEntity(
			com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus workflowExecutionStatusDb,
			List<WorkflowJobHistory> histories) {
		WorkflowExecutionStatus workflowExecutionStatusUi = new WorkflowExecutionStatus();
		if (workflowExecutionStatusDb != null) {
			workflowExecutionStatusUi.setId(workflowExecutionStatusDb.getId());
			workflowExecutionStatusUi.setCurrentRow(workflowExecutionStatusDb.getCurrentRow());
			workflowExecutionStatusUi.setCurrentColumn(workflowExecutionStatusDb
					.getCurrentColumn());
			workflowExecutionStatusUi.setCurrentCommand(workflowExecutionStatusDb
					.getCurrentCommand());
			workflowExecutionStatusUi.setCurrentCommandIndex(workflowExecutionStatusDb
								.getCurrentCommandIndex());
			workflowExecutionStatusUi.setCurrentArgumentInPreview(workflowExecutionStatusDb.getCurrentArgumentInPreview());
			workflowExecutionStatusUi.setErrorMessage(workflowExecutionStatusDb.getErrorMessage());
			workflowExecutionStatusUi.setStatus(workflowExecutionStatusDb.getStatus());
			// The given history list is attached as is. Nested child results pass an empty list.
			workflowExecutionStatusUi.setJobHistories(histories);
			workflowExecutionStatusUi.setLastBreakpoint(workflowExecutionStatusDb
							.getLastBreakpoint());
			for (StepExecutionDetail stepExecutionDetail : workflowExecutionStatusDb
					.getStepExecutionDetails()) {
				workflowExecutionStatusUi.getStepExecutionDetails().add(
						fromEntity(stepExecutionDetail));
			}

			// Progress is copied field by field into a new UI object; without progress the UI
			// field keeps its default.
			if (workflowExecutionStatusDb.getCommandExecutionProgress() != null) {
				CommandExecutionProgress commandExecutionProgress = new CommandExecutionProgress();
				commandExecutionProgress.setCurrent(workflowExecutionStatusDb.getCommandExecutionProgress().getCurrent());
				commandExecutionProgress.setNote(workflowExecutionStatusDb.getCommandExecutionProgress().getNote());
				commandExecutionProgress.setProgressPercentage(workflowExecutionStatusDb.getCommandExecutionProgress().getProgressPercentage());
				commandExecutionProgress.setTotal(workflowExecutionStatusDb.getCommandExecutionProgress().getTotal());
				workflowExecutionStatusUi.setCommandExecutionProgress(commandExecutionProgress);
			}
			
			// An id of 0 skips the DAO. Every non-zero id costs one query, and this happens once
			// per status in the nested result tree.
			if (workflowExecutionStatusDb.getId() == 0) {
				// This means the WorkflowExecutionStatus wasn't persisted yet (preparing
				// phase)
				workflowExecutionStatusUi.setPhase(Phase.PLANNING);
			} else {
				workflowExecutionStatusUi.setPhase(workflowMonitoringDao
						.getWorkflowExecutionJobPhaseByWorkflowExecutionStatusId(workflowExecutionStatusDb
								.getId()));
			}
		}
		return workflowExecutionStatusUi;
	}

	/**
	 * Keeps only row number, column number and instance status of the engine step detail.
	 */
	private com.soltevo.wfa.ui.domain.workflow.monitoring.StepExecutionDetail fromEntity(
			StepExecutionDetail stepExecutionDetail) {
		return new com.soltevo.wfa.ui.domain.workflow.monitoring.StepExecutionDetail(
				stepExecutionDetail.getRowNumber(), stepExecutionDetail.getColumnNumber(),
				stepExecutionDetail.getExecutionInstanceStatus());
	}

	/**
	 * Returns null for a null entity. Commands, column mapping, rows and both alias maps are
	 * passed across by reference into a new UI table.
	 */
	private MonitoringTable<String> fromEntity(com.soltevo.wfa.engine.monitoring.model.table.MonitoringTable<String> entity) {
		if (entity == null) {
			return null;
		}
		MonitoringTable<String> monitoringTable = new MonitoringTable<>();
		monitoringTable.setCommands(entity.getCommands());
		monitoringTable.setCommandToColumns(entity.getCommandToColumns());
		monitoringTable.setRows(entity.getRows());
		monitoringTable.setAliasesByChildWorkflowUuid(entity.getAliasesByChildWorkflowUuid());
		monitoringTable.setAliasesByCommandUuid(entity.getAliasesByCommandUuid());
		return monitoringTable;
	}
	
	/**
	 * Returns true at the first command marked to break before running. An empty argument list
	 * gives false.
	 */
	private boolean workflowHasApprovals(
			com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult workflowExecutionResult) {
		for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult
				.getCommandExecutionArguments()) {
			if (commandExecutionArguments.isBreakBeforeCommand()) {
				return true;
			}
		}
		return false;
	}



	/**
	 * Public and static, so callers outside this class can mask results without a converter
	 * instance. For each argument map, every non-null value starting with "$" is replaced in place
	 * with six asterisks through Entry.setValue, so the map must allow that. Example: {a: "$x", b:
	 * "y"} becomes {a: "******", b: "y"}. A null list or a null map throws.
	 */
	public static void maskCommandExecutionArguments(List<CommandExecutionArguments> commandExecutionArgumentsList) {
		for (CommandExecutionArguments commandExecutionArguments : commandExecutionArgumentsList) {
			Map<String, String> arguments = commandExecutionArguments.getArguments();
			for (Entry<String, String>entry : arguments.entrySet()) {
				if(entry.getValue() != null && entry.getValue().startsWith("$")) {
					entry.setValue("******");
				}
			}
		}
	}	
}
