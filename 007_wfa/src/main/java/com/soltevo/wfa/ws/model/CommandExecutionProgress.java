/*
 * Carries a command's progress over the web service: total and current as strings, a whole-number
 * percentage and a note. Each is set through the constructor or the setters.
 */
package com.soltevo.wfa.ws.model;

/**
 * Progress of the running command, for the web service.
 */
public class CommandExecutionProgress {
    private String total;
    private String current;
    private int progressPercentage;
    private String note;

    public CommandExecutionProgress() {
    }

    /**
     * Takes total before current. Both are String, so a call with the two swapped still compiles;
     * the percentage is stored without any range check.
     */
    public CommandExecutionProgress(String total, String current, int progressPercentage, String note) {
        this.total = total;
        this.current = current;
        this.progressPercentage = progressPercentage;
        this.note = note;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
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
