package com.soltevo.wfa.ui.domain.log;

import java.util.Date;

/**
 * A log event the UI client kept and sends to the server; level is a log4j level name.
 */
public class PersistedLogEvent {
	private String level;
	private String category;
	private String message;
	private Date date;

	public PersistedLogEvent() {
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String toString() {
		return "[UI] " + date + " " + category + " - " + message;
	}

}
