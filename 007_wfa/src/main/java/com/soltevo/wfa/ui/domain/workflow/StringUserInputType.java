/*
 * Carries the regular expression as plain text, neither compiled nor checked here, and reports its
 * kind through getType as the engine's STRING type name.
 */
package com.soltevo.wfa.ui.domain.workflow;

/**
 * UI form of the engine's StringUserInputType.
 */
public class StringUserInputType extends UserInputType {
	private String regularExpression;

	public String getRegularExpression() {
		return regularExpression;
	}

	public void setRegularExpression(String regularExpression) {
		this.regularExpression = regularExpression;
	}

	@Override
	public String getType() {
		return com.soltevo.wfa.engine.workflow.UserInputType.Type.STRING.toString();
	}

}
