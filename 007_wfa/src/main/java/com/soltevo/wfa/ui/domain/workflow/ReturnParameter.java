package com.soltevo.wfa.ui.domain.workflow;

import javax.xml.bind.annotation.XmlType;

/**
 * A value a workflow returns: name, the expression giving its value, and a description.
 */
// The SOAP workflow service also binds ws.model.ReturnParameter: the two need distinct XML type names.
@XmlType(name = "workflowReturnParameter")
public class ReturnParameter {
	private int id;
	private String name;
	private String value;
	private String description;

	public ReturnParameter() {
	}

	public ReturnParameter(int id, String name, String value, String description) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.description = description;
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
