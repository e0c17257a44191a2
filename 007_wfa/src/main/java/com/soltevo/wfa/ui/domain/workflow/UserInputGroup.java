/*
 * Holds a named list of UI user inputs, with an id and a flag for whether the group starts
 * expanded.
 */
package com.soltevo.wfa.ui.domain.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of user inputs, shown expanded or collapsed.
 */
public class UserInputGroup {
	private int id;
	private String name;
	private boolean expandByDefault;
	/**
	 * Starts as an empty list in the no-argument constructor; the other constructor and the setter
	 * replace it with whatever list is given, null included.
	 */
	private List<UserInput> userInputs = new ArrayList<UserInput>();

	public UserInputGroup() {
	}

	public UserInputGroup(int id, String name, boolean expandByDefault, List<UserInput> userInputs) {
		this.id = id;
		this.name = name;
		this.expandByDefault = expandByDefault;
		this.userInputs = userInputs;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getExpandByDefault() {
		return expandByDefault;
	}

	public void setExpandByDefault(boolean expandByDefault) {
		this.expandByDefault = expandByDefault;
	}

	/**
	 * Returns the stored list itself, so adding to it changes the group.
	 */
	public List<UserInput> getUserInputs() {
		return userInputs;
	}

	public void setUserInputs(List<UserInput> userInputs) {
		this.userInputs = userInputs;
	}

}
