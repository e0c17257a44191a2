package com.soltevo.wfa.ui.domain.workflow.monitoring;

/**
 * Progress a running command reports: current and total as the command gives them, a percentage and a note.
 */
public class CommandExecutionProgress {
	private String current;
	private String total;
	private int progressPercentage;
	private String note;

	public CommandExecutionProgress() {
	}

	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public int getProgressPercentage() {
		return progressPercentage;
	}

	public void setProgressPercentage(int progressPercentage) {
		this.progressPercentage = progressPercentage;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
