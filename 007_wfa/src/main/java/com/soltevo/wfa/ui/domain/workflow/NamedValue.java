/*
 * Abstract base that holds id, name, value and description for its subclasses, which pass them
 * through the protected constructor. @XmlTransient keeps JAXB from mapping this class as its own
 * XML type, so its properties appear in each subclass's type instead.
 */
package com.soltevo.wfa.ui.domain.workflow;

import javax.xml.bind.annotation.XmlTransient;

/**
 * What a workflow's return parameters and constants carry to the UI: id, name, value expression and description.
 */
@XmlTransient
public abstract class NamedValue {
	private int id;
	private String name;
	private String value;
	private String description;

	/**
	 * Protected, so only subclasses can build one, either empty or filled.
	 */
	protected NamedValue() {
	}

	protected NamedValue(int id, String name, String value, String description) {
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
