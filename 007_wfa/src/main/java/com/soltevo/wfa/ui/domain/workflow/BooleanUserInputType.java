/*
 * Boolean user input kind: getType gives the string form of the engine's BOOLEAN constant, and
 * toString a fixed label.
 */
package com.soltevo.wfa.ui.domain.workflow;

public class BooleanUserInputType extends UserInputType {

	@Override
	public String getType() {
		return com.soltevo.wfa.engine.workflow.UserInputType.Type.BOOLEAN.toString();
	}
	
	public String toString(){
		return "Boolean";
	}
}
