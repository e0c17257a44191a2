/*
 * Lombok value holder that pairs a step's row and column numbers with its execution status, with
 * generated accessors, equals and both constructors.
 */
package com.soltevo.wfa.engine.monitoring.model;

import com.soltevo.wfa.command.execution.instance.ExecutionInstanceStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StepExecutionDetail {

    private int rowNumber;
    private int columnNumber;
    private ExecutionInstanceStatus executionInstanceStatus;

}
