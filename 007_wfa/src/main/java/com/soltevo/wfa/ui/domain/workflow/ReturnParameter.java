package com.soltevo.wfa.ui.domain.workflow;

import javax.xml.bind.annotation.XmlType;

/**
 * A value a workflow returns: name, the expression giving its value, and a description.
 */
// The SOAP workflow service also binds ws.model.ReturnParameter: the two need distinct XML type names.
@XmlType(name = "workflowReturnParameter")
public class ReturnParameter extends NamedValue {

	public ReturnParameter() {
	}

	public ReturnParameter(int id, String name, String value, String description) {
		super(id, name, value, description);
	}
}
