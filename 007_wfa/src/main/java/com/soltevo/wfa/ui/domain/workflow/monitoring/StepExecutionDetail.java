/*
 * Records the execution status of one step, identified by its row and column in a workflow grid.
 * It can be built in one call through the three-argument constructor, or built empty and filled by
 * setters. equals and hashCode use all three fields, so it can serve as a value in sets or as a
 * map key as long as it is not changed afterwards.
 */
package com.soltevo.wfa.ui.domain.workflow.monitoring;

import com.soltevo.wfa.command.execution.instance.ExecutionInstanceStatus;

public class StepExecutionDetail {

    private int rowNumber;

    private int columnNumber;

    private ExecutionInstanceStatus executionInstanceStatus;

    public StepExecutionDetail() {

    }

    /**
     * Stores the status as given, and a null status is allowed.
     */
    public StepExecutionDetail(int rowNumber, int columnNumber, ExecutionInstanceStatus executionInstanceStatus) {
        this.rowNumber = rowNumber;
        this.columnNumber = columnNumber;
        this.executionInstanceStatus = executionInstanceStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StepExecutionDetail that = (StepExecutionDetail) o;

        if (columnNumber != that.columnNumber) return false;
        if (rowNumber != that.rowNumber) return false;
        // The status is compared by reference rather than with equals, so two statuses match only
        // when they are the same instance.
        if (executionInstanceStatus != that.executionInstanceStatus) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: row 2, column 3 and a null status give 2*31+3 = 65, then 65*31+0 = 2015.
        int result = rowNumber;
        result = 31 * result + columnNumber;
        result = 31 * result + (executionInstanceStatus != null ? executionInstanceStatus.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StepExecutionDetail{" +
                "rowNumber=" + rowNumber +
                ", columnNumber=" + columnNumber +
                ", executionInstanceStatus=" + executionInstanceStatus +
                '}';
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    public ExecutionInstanceStatus getExecutionInstanceStatus() {
        return executionInstanceStatus;
    }

    public void setExecutionInstanceStatus(ExecutionInstanceStatus executionInstanceStatus) {
        this.executionInstanceStatus = executionInstanceStatus;
    }
}
