package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.WfaException;

/**
 * A class to abstract the WfaPlanner Exception.
 * Includes basic information for locating the cause.
 */
public class PlannerException extends WfaException {
  /**
   * All locator fields are optional and each constructor sets only its own subset. Unset strings
   * stay null and rowNumber stays 0.
   */
  private String findChartName;
  private String variableName;
  private String failedArgumentName;
  private String commandOrChildWorkflowName;
  private String tabName;
  private boolean isChildWorkflowError = false;
  private String valueString;
  /**
   * The enums start as NONE rather than null, although the setters still accept null.
   */
  private ValueType valueType = ValueType.NONE;
  private boolean breakPointBeforeChildWorkflow = false;
  private int rowNumber;
  private RowLocationType rowLocationType = RowLocationType.NONE;

  /**
   * Constructor which accepts an error message.
   *
   * @param message - the error message to be associated with the exception
   */
  public PlannerException(final String message) {
    super(message);
  }

  /**
   * Constructor which accepts an error message as well as a reference to the causing exception.
   *
   * @param message - the error message to be associated with the exception
   * @param cause   - the exception that is causing the engine exception
   */
  public PlannerException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor which accepts an error message as well as the name of the name of the failed find
   * chart.
   *
   * @param message     the error message for this exception
   * @param chartName   the find chart name that caused this exception
   * @param variableName the failed variable name
   * @param cause       the cause of this exception
   */
  public PlannerException(final String message, final String chartName,
      final String variableName, final Throwable cause) {
    super(message, cause);
    findChartName = chartName;
    this.variableName = variableName;
  }

  /**
   * Constructor which accepts an error message as well as the name of the name of the failed find
   * chart.
   *
   * @param message     the error message for this exception
   * @param chartName   the find chart name that caused this exception
   * @param variableName the name of the variable that caused this exception
   */
  public PlannerException(final String message, final String chartName,
      final String variableName, final String argName) {
    // Argument order differs from the three-string constructor below. Here the strings are chart
    // name, variable name and argument name.
    super(message);
    findChartName = chartName;
    this.variableName = variableName;
    failedArgumentName = argName;
  }

  /**
   * Constructor which accepts an error message as well as the name of the name of the failed find
   * chart.
   *
   * @param message     the error message for this exception
   * @param chartName   the find chart name that caused this exception
   * @param variableName the variable name that caused this exception
   * @param cause       the cause of this exception
   */
  public PlannerException(final String message, final String chartName, final String variableName,
      final String argName, final Throwable cause) {
    super(message, cause);
    findChartName = chartName;
    this.variableName = variableName;
    failedArgumentName = argName;
  }

  /**
   * Constructor which accepts an error message, arguments name and command name.
   *
   * @param message             the error message for this exception
   * @param failedArgumentName  the name of the argument which is failed
   * @param commandalias   the name of the command which has the failed argument
   */
  public PlannerException(final String message, final String failedArgumentName,
                          final String commandalias) {
    // Three strings mean failed argument, then command alias. Swapping them puts each value in the
    // wrong field without any error.
    super(message);
    this.failedArgumentName = failedArgumentName;
    commandOrChildWorkflowName = commandalias;
  }

  /**
   * Constructor which accepts an error message, failed property name and variable name.
   *
   * @param message             the error message for this exception
   * @param commandOrChildWorkflowName  the command or sub workflow name that was the cause for
   *                                    this exception
   * @param tabName             the tab name that this exception happen
   * @param variableName        the variable
   * @param failedArgumentName  the name of the correpsonding argument
   */
  public PlannerException(final String message, final String commandOrChildWorkflowName,
                          final String tabName, final String variableName,
                          final String failedArgumentName) {
    // Same shape as the boolean constructor below without the flag, but the first string after the
    // message is the command or child workflow name.
    super(message);
    this.commandOrChildWorkflowName = commandOrChildWorkflowName;
    this.tabName = tabName;
    this.variableName = variableName;
    this.failedArgumentName = failedArgumentName;
  }

  /**
   * Constructor which accepts an error message, failed property name and variable name.
   *
   * @param message             the error message for this exception
   * @param commandOrChildWorkflowName  the command or sub workflow name that was the cause for
   *                                    this exception
   * @param tabName             the tab name that this exception happen
   * @param variableName        the variable
   * @param failedArgumentName  the name of the correpsonding argument
   * @param isChildWorkflowError  True is the failed workflow is child workflow
   */
  public PlannerException(final String message, final String commandOrChildWorkflowName, final
                          String tabName, final String variableName,
                          final String failedArgumentName, final boolean isChildWorkflowError) {
    super(message);
    this.commandOrChildWorkflowName = commandOrChildWorkflowName;
    this.tabName = tabName;
    this.variableName = variableName;
    this.failedArgumentName = failedArgumentName;
    this.isChildWorkflowError = isChildWorkflowError;
  }

  /**
   * Constructor which accepts an error message, arguments name and tab name.
   *
   * @param message             the error message for this exception
   * @param tabName             the tab name that this exception happen
   * @param variableName        the variable
   * @param failedArgumentName  the name of the correpsonding argument
   * @param isChildWorkflowError  True is the failed workflow is child workflow
   */
  public PlannerException(final String message, final String tabName,
                          final String variableName, final String failedArgumentName,
                          final boolean isChildWorkflowError) {
    // This sets no command or child workflow name; the first string after the message is the tab
    // name.
    super(message);
    this.tabName = tabName;
    this.variableName = variableName;
    this.failedArgumentName = failedArgumentName;
    this.isChildWorkflowError = isChildWorkflowError;
  }

  /**
   * Constructor which accepts an error message as well as the value type and value string.
   *
   * @param message     the error message for this exception
   * @param valueType   the type of the failed return parameter or break point (see ValueType)
   * @param valueString the name of the return parameter or break point that caused this exception
   */
  public PlannerException(final String message, final ValueType valueType,
                          final String valueString) {
    // Used for return parameters and breakpoints, where valueString holds the parameter name or
    // command alias.
    super(message);
    this.valueType = valueType;
    this.valueString = valueString;
  }

  /**
   * Constructor which accepts an error message, row number and location .
   *
   * @param message         the error message for this exception
   * @param rowNumber       the row number that this exception happen
   * @param rowLocationType the location of the error in the row
   */
  public PlannerException(final String message, final int rowNumber,
                          final RowLocationType rowLocationType) {
    // rowNumber is stored as the caller computes it, for example the index from
    // getRowIndexInWorkflow.
    super(message);
    this.rowNumber = rowNumber;
    this.rowLocationType = rowLocationType;
  }

  public String getFindChartName() {
    return findChartName;
  }

  public void setFindChartName(String findChartName) {
    this.findChartName = findChartName;
  }

  public String getVariableName() {
    return variableName;
  }

  public String getFailedArgumentName() {
    return failedArgumentName;
  }

  public void setFailedArgumentName(String failedArgumentName) {
    this.failedArgumentName = failedArgumentName;
  }

  public String getCommandOrChildWorkflowName() {
    return commandOrChildWorkflowName;
  }

  public void setCommandOrChildWorkflowName(final String commandOrChildWorkflowName) {
    this.commandOrChildWorkflowName = commandOrChildWorkflowName;
  }

  public void setVariableName(final String variableName) {
    this.variableName = variableName;
  }

  public String getTabName() {
    return tabName;
  }

  public void setTabName(String tabName) {
    this.tabName = tabName;
  }

  public String getValueString() {
    return valueString;
  }

  public void setValueString(String valueString) {
    this.valueString = valueString;
  }

  public ValueType getValueType() {
    return valueType;
  }

  public void setValueType(ValueType valueType) {
    this.valueType = valueType;
  }

  /**
   * Function to indicate if error happen in child workflow
   * @return false by default
   */
  public boolean isChildWorkflowError() {
    return isChildWorkflowError;
  }

  /**
   * Set the indicator for the error happen in child workflow
   * @param childWorkflowError - boolean
   */
  public void setChildWorkflowError(final boolean childWorkflowError) {
    isChildWorkflowError = childWorkflowError;
  }

  /**
   * Function to see if it's breakpoint before the child workflow.
   * @return false by default
   */
  public boolean isBreakPointBeforeChildWorkflow() {
    return breakPointBeforeChildWorkflow;
  }

  /**
   * Set if break point before child workflow.
   * @param breakPointBeforeChildWorkflow - boolean
   */
  public void setBreakPointBeforeChildWorkflow(final boolean breakPointBeforeChildWorkflow) {
    this.breakPointBeforeChildWorkflow = breakPointBeforeChildWorkflow;
  }

  public int getRowNumber() {
    return rowNumber;
  }

  public void setRowNumber(final int rowNumber) {
    this.rowNumber = rowNumber;
  }

  public RowLocationType getRowLocationType() {
    return rowLocationType;
  }

  public void setRowLocationType(final RowLocationType rowLocationType) {
    this.rowLocationType = rowLocationType;
  }

  /**
   * Only the locator fields are compared. The message and cause are not, so two failures at the
   * same location are equal even with different text.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass is used instead of instanceof, so a subclass instance is never equal to a
    // PlannerException.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PlannerException that = (PlannerException) o;

    if (breakPointBeforeChildWorkflow != that.breakPointBeforeChildWorkflow) {
      return false;
    }
    if (isChildWorkflowError != that.isChildWorkflowError) {
      return false;
    }
    if (rowNumber != that.rowNumber) {
      return false;
    }
    if (commandOrChildWorkflowName != null ? !commandOrChildWorkflowName
        .equals(that.commandOrChildWorkflowName) : that.commandOrChildWorkflowName != null) {
      return false;
    }
    if (failedArgumentName != null
        ? !failedArgumentName.equals(that.failedArgumentName) : that.failedArgumentName != null) {
      return false;
    }
    if (findChartName != null
        ? !findChartName.equals(that.findChartName) : that.findChartName != null) {
      return false;
    }
    if (rowLocationType != that.rowLocationType) {
      return false;
    }
    if (tabName != null ? !tabName.equals(that.tabName) : that.tabName != null) {
      return false;
    }
    if (valueString != null
        ? !valueString.equals(that.valueString) : that.valueString != null) {
      return false;
    }
    if (valueType != that.valueType) {
      return false;
    }
    if (variableName != null
        ? !variableName.equals(that.variableName) : that.variableName != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // This uses the same fields as equals; a field added to one must be added to the other.
    int result = findChartName != null ? findChartName.hashCode() : 0;
    result = 31 * result + (variableName != null ? variableName.hashCode() : 0);
    result = 31 * result + (failedArgumentName != null ? failedArgumentName.hashCode() : 0);
    result = 31 * result
        + (commandOrChildWorkflowName != null ? commandOrChildWorkflowName.hashCode() : 0);
    result = 31 * result + (tabName != null ? tabName.hashCode() : 0);
    result = 31 * result + (isChildWorkflowError ? 1 : 0);
    result = 31 * result + (valueString != null ? valueString.hashCode() : 0);
    result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
    result = 31 * result + (breakPointBeforeChildWorkflow ? 1 : 0);
    result = 31 * result + rowNumber;
    result = 31 * result + (rowLocationType != null ? rowLocationType.hashCode() : 0);
    return result;
  }

  /**
   * An enumerator class for possible value types of about which this exception is.
   */
  public enum ValueType {
    /**
     * Initial value.
     */
    NONE,
    /**
     * Indicates that the failed value type is the return parameter of  a command.
     */
    RETURN_PARAMETER,
    /**
     * Indicates that the failed value type is the breakpoint of a row.
     */
    BREAKPOINT
  }

  /**
   * An enumerator class for possible location types of the row which this exception belongs to.
   */
  public enum RowLocationType {
    /**
     * Initial value.
     */
    NONE("None"),
    /**
     * Indicates that the exception occurred in the execution condition of the row.
     */
    EXECUTION_CONDITION("Execution condition"),
    /**
     * Indicates that the exception occurred in the repetitive configuration of the row.
     */
    REPETITION("Repetition"),
    /**
     * Indicates that the exception occurred in the resource selector of the repetition.
     */
    RESOURCE_SELECTOR("Repetition > Resource selector"),
    /**
     * Indicates that the exception occurred in the repetition variables list.
     */
    LOOP_VARIABLE("Repetition > Variables");

    private String displayName;

    RowLocationType(String displayName) {
      this.displayName = displayName;
    }

    /**
     * Display text, for example RESOURCE_SELECTOR prints "Repetition > Resource selector". name()
     * still returns the constant name.
     */
    @Override
    public String toString() {
      return displayName;
    }
  }
}
