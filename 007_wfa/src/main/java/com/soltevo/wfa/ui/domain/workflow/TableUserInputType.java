/*
 * Table user input whose columns are themselves user inputs, held in a list that starts empty.
 * getType gives the string form of the engine's TABLE constant.
 */
package com.soltevo.wfa.ui.domain.workflow;

import java.util.ArrayList;
import java.util.List;

public class TableUserInputType extends UserInputType {

	private List<UserInput> columns = new ArrayList<UserInput>();

	public TableUserInputType() {
		super();
	}

	public List<UserInput> getColumns() {
		return columns;
	}

	public void setColumns(List<UserInput> columns) {
		this.columns = columns;
	}

	@Override
	public String getType() {
		return com.soltevo.wfa.engine.workflow.UserInputType.Type.TABLE.toString();
	}

	/**
	 * Adds the list's own string form, which builds on each column's toString.
	 */
	public String toString() {
		return "TableUserInputType columns : " + columns.toString();
	}
}
