package com.soltevo.wfa.command.execution.impl.executors;

import java.util.Map;

/**
 * Parser for script command execution results.
 */
public interface ScriptExecutionResultParser {

  /**
   * Gets return values.
   *
   * @return return values
   */
  public Map<String, String> getReturnValues();

  /**
   * Gets failure message from the command execution results, if specified.
   *
   * @return failure message, if specified
   */
  public String getFailureMessage();
}
