/*
 * Reads a failure message and named return values from script output.
 */
package com.soltevo.wfa.common.executor.impl;

import java.util.Map;

public interface ScriptExecutionResultParser {

    String getFailureMessage();

    Map<String, String> getReturnValues();
}
