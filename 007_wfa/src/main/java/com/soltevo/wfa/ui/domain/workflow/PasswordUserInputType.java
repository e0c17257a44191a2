/*
 * getType gives the string form of the engine's PASSWORD constant; toString prints a fixed masked
 * text.
 */
package com.soltevo.wfa.ui.domain.workflow;

public class PasswordUserInputType extends UserInputType {

	@Override
	public String getType() {
		return com.soltevo.wfa.engine.workflow.UserInputType.Type.PASSWORD.toString();
	}
	
	@Override
	public String toString() {
		return "PasswordUserInputType{" + "value = ******" + '}';
	}
}
