/*
 * Holds the UI side of one workflow user input as a mutable bean: an id and uuid, the variable
 * name and display texts, a default value, the locked and mandatory flags, its type, and an
 * optional dependency on another input. Each of the eleven fields has a getter and a setter that
 * store and return the value as given, with no checks or copies. Any rule about these values is
 * therefore up to the code that calls them.
 */
package com.soltevo.wfa.ui.domain.workflow;

/**
 * UI form of engine.workflow.UserInput. The conditional input is another UserInput of the same workflow,
 * linked by name in WorkflowConverter; its values are one comma-separated string, as in the engine.
 */
public class UserInput {
	private int id;
	private String uuid;
	private String name;
	private String displayName;
	private String description;
	private String defaultValue;
	private boolean locked;
	private boolean mandatory;
	private UserInputType userInputType;
	/**
	 * Holds a reference to the other input object, not its name. The converter test expects this
	 * to be the very same instance that sits in the group's input list.
	 */
	private UserInput conditionalUserInput;
	private String conditionalUserInputValues;

	/**
	 * Leaves every field at its Java default: null references, id 0 and both flags false.
	 */
	public UserInput() {
	}

	public UserInput(int id, String uuid, String name, String displayName, String description, String defaultValue, boolean locked, boolean mandatory, UserInputType userInputType, UserInput conditionalUserInput, String conditionalUserInputValues) {
		this.id = id;
		this.uuid = uuid;
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		this.defaultValue = defaultValue;
		this.locked = locked;
		this.mandatory = mandatory;
		this.userInputType = userInputType;
		this.conditionalUserInput = conditionalUserInput;
		this.conditionalUserInputValues = conditionalUserInputValues;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public UserInputType getUserInputType() {
		return userInputType;
	}

	public void setUserInputType(UserInputType userInputType) {
		this.userInputType = userInputType;
	}

	public UserInput getConditionalUserInput() {
		return conditionalUserInput;
	}

	public void setConditionalUserInput(UserInput conditionalUserInput) {
		this.conditionalUserInput = conditionalUserInput;
	}

	public String getConditionalUserInputValues() {
		return conditionalUserInputValues;
	}

	public void setConditionalUserInputValues(String conditionalUserInputValues) {
		this.conditionalUserInputValues = conditionalUserInputValues;
	}

	/**
	 * Prints only the name and the type; a null type prints as the text null.
	 */
	public String toString() {
		return "UserInput name : " + name + ", type : " + userInputType;
	}

}
