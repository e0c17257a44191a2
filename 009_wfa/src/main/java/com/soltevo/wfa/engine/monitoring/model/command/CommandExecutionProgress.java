/*
 * Persists one progress report in the wfa catalog under the entity's default table name. It holds
 * a generated id, current and total as text, an integer percentage and a free note.
 */
package com.soltevo.wfa.engine.monitoring.model.command;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Progress of a running command as its script reports it, e.g. current "3" of total "10", 30 %.
 * Kept in a row of its own that WorkflowExecutionStatus refers to.
 */
@Entity
@Table(catalog = "wfa")
public class CommandExecutionProgress implements Serializable {

    @Id
    @GeneratedValue
    private int id;

    /**
     * current and total are strings, so non-numeric values are stored unchanged. Nothing here
     * derives progressPercentage from them.
     */
    private String current;
    private String total;
    /**
     * Set independently of current and total, and taken as given by the constructor, so the three
     * values are not checked against each other.
     */
    private int progressPercentage;
    private String note;

    public CommandExecutionProgress() {
    }

    /**
     * The id stays 0 until persisted. The class offers no getter or setter for it.
     */
    public CommandExecutionProgress(String current, String total, int progressPercentage, String note) {
        this.current = current;
        this.total = total;
        this.progressPercentage = progressPercentage;
        this.note = note;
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
