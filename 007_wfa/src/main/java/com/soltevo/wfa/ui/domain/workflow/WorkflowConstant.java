package com.soltevo.wfa.ui.domain.workflow;

/**
 * A named constant of a workflow: name, value expression and description.
 */
public class WorkflowConstant extends NamedValue {

	public WorkflowConstant() {
	}

	public WorkflowConstant(int id, String name, String value, String description) {
		super(id, name, value, description);
	}
}
