/*
 * Bean with an id, a name and two string fields, built empty or from all four values, with a
 * getter and setter for each.
 */
package com.soltevo.wfa.ui.domain.workflow;

/**
 * A variable of a row loop: its initial value and the expression that updates it each iteration.
 */
public class LoopVariable {
	private int id;
	private String name;
	/**
	 * initialValue and expression are kept as raw text; nothing here parses or evaluates them.
	 */
	private String initialValue;
	private String expression;

	/**
	 * Leaves id at 0 and the strings null.
	 */
	public LoopVariable() {
	}

	public LoopVariable(int id, String name, String initialValue, String expression) {
		this.id = id;
		this.name = name;
		this.initialValue = initialValue;
		this.expression = expression;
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

	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

}
