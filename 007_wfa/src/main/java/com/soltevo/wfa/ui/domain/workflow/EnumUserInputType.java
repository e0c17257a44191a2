package com.soltevo.wfa.ui.domain.workflow;

/**
 * UI form of the engine's EnumUserInputType: the allowed values as one comma-separated string.
 */
public class EnumUserInputType extends UserInputType {
	private String enumValues;
	private boolean viewAsRadio;

	public String getEnumValues() {
		return enumValues;
	}

	public void setEnumValues(String enumValues) {
		this.enumValues = enumValues;
	}

	public boolean getViewAsRadio() {
		return viewAsRadio;
	}

	public void setViewAsRadio(boolean viewAsRadio) {
		this.viewAsRadio = viewAsRadio;
	}

	@Override
	public String getType() {
		return com.soltevo.wfa.engine.workflow.UserInputType.Type.ENUM.toString();
	}

}
