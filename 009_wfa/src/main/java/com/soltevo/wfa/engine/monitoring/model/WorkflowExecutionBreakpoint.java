/*
 * Persists a breakpoint record in wfa.workflow_execution_breakpoint with a generated id, a display
 * name and a comment of up to 4096 characters.
 */
package com.soltevo.wfa.engine.monitoring.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An approval point an execution stopped at: the name shown for it and the comment given when it
 * was passed.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_execution_breakpoint")
public class WorkflowExecutionBreakpoint implements Serializable {

    @Id
    @GeneratedValue
    private int id;

    /**
     * Without a Column annotation, this gets the JPA default string length of 255.
     */
    private String displayName;

    @Column(length = 4096)
    private String comment;

    public WorkflowExecutionBreakpoint() {
    }

    public WorkflowExecutionBreakpoint(String displayName, String comment) {
        this.displayName = displayName;
        this.comment = comment;
    }

    /**
     * There is no setter for id. The persistence provider fills the annotated field directly.
     */
    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        // Either part prints as null when unset. Example: display name "Check" with no comment
        // prints "Check: null".
        return displayName + ": " + comment;
    }
}
