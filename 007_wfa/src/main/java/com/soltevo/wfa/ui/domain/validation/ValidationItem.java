package com.soltevo.wfa.ui.domain.validation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A single entry of an aggregated validation response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationItem {
	/**
	 * The kind of the item, e.g. "alias" or "step", or blank for a generic
	 * input error.
	 */
	@XmlAttribute
	private String type;

	/**
	 * The identifiers the item refers to, e.g. a list of command alias names
	 * or the name of the attribute that needs fixing.
	 */
	@XmlElement
	private String identifiers;

	/**
	 * The actual error message.
	 */
	@XmlElement
	private String message;

	/**
	 * The database id of the object the item refers to.
	 */
	@XmlAttribute
	private int databaseId;

	/**
	 * Field access means JAXB reads and writes the fields directly, not through the getters and
	 * setters.
	 */
	@XmlAttribute
	private boolean valid;

	/**
	 * JAXB needs this no-arg constructor to build instances when unmarshalling.
	 */
	public ValidationItem() {
	}

	/**
	 * The order is valid, type, identifiers, message, databaseId, which is not the field order.
	 * The three String arguments are easy to swap by mistake.
	 */
	public ValidationItem(boolean valid, String type, String identifiers, String message, int databaseId) {
		this.type = type;
		this.identifiers = identifiers;
		this.message = message;
		this.databaseId = databaseId;
		this.valid = valid;
	}

	public String getType() {
		return type;
	}

	public String getIdentifiers() {
		return identifiers;
	}

	public String getMessage() {
		return message;
	}

	public int getDatabaseId() {
		return databaseId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIdentifiers(String identifiers) {
		this.identifiers = identifiers;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Used for logging only. It is not part of the XML form.
	 */
	@Override
	public String toString() {
		return "ValidationItem{" + "type='" + type + '\'' + ", identifiers='" + identifiers + '\'' + ", message='"
				+ message + '\'' + ", databaseId=" + databaseId + ", valid=" + valid + '}';
	}
}
