/*
 * Keeps both bounds as strings, unparsed and unchecked against each other, and reports its kind
 * through getType as the engine's NUMBER type name.
 */
package com.soltevo.wfa.ui.domain.workflow;

/**
 * UI form of the engine's NumberUserInputType.
 */
public class NumberUserInputType extends UserInputType {
	private String lowerBound;
	private String upperBound;

	public String getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(String lowerBound) {
		this.lowerBound = lowerBound;
	}

	public String getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(String upperBound) {
		this.upperBound = upperBound;
	}

	@Override
	public String getType() {
		return com.soltevo.wfa.engine.workflow.UserInputType.Type.NUMBER.toString();
	}

}
