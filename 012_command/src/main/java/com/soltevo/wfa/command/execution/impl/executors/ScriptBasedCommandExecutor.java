/*
 * Runs a command definition or an ad hoc script as an external process. The two public execute
 * methods write the script to a temp file and have the subclass turn it and the arguments into a
 * command line. They run that command and parse stdout into return values with a parser the
 * subclass supplies. The process run waits on the process and three stream threads, kills the
 * process through a timer once the timeout passes, and turns stderr into an exception when the
 * parser finds a failure message. The uri and commandTimedOut fields are per-instance state that
 * each run overwrites.
 */
package com.soltevo.wfa.command.execution.impl.executors;

import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.command.execution.CommandExecutor;
import com.soltevo.wfa.command.execution.impl.CommandExecutionUtils;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.executor.impl.ScriptInputWriter;
import com.soltevo.wfa.common.executor.impl.ScriptOutputReader;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.GlobalConfigDaoImpl;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Base implementation of the {@link CommandExecutor} interface for script-based commands.
 */
public abstract class ScriptBasedCommandExecutor implements CommandExecutor {

  private static Logger logger = Logger.getLogger(ScriptBasedCommandExecutor.class);

  /**
   * Holds the text written to the process's stdin: the REST address built in executeScriptCommand,
   * or a password in the protected execute.
   */
  protected String uri;
  /**
   * Set by the timer thread and read by the calling thread after the process ends; volatile makes
   * the write visible between the two.
   */
  protected volatile boolean commandTimedOut;
  private GlobalConfigDao globalConfigDao = new GlobalConfigDaoImpl();

  @Override
  public Map<String, String> execute(CommandDefinition commandDefinition,
      Map<String, String> arguments, String uri) {

    if (logger.isDebugEnabled()) {
      logger.debug("Executing command '" + commandDefinition.getName()
          + "' with arguments '" + arguments);
    }

    return executeScriptCommand(commandDefinition.getName(),
        commandDefinition.getCommandLanguage(),
        commandDefinition.getCommand(),
        commandDefinition.getParameters(),
        commandDefinition.getTimeoutInSeconds(),
        arguments, uri);
  }

  @Override
  public Map<String, String> execute(String scriptName, ScriptLanguage scriptLanguage,
      String scriptContent, String uri, int timeoutInSeconds) {

    if (logger.isDebugEnabled()) {
      logger.debug("Executing script '" + scriptName);
    }

    return executeScriptCommand(scriptName, scriptLanguage, scriptContent,
        Collections.<ParameterDefinition> emptySet(), timeoutInSeconds,
        Collections.<String, String> emptyMap(), uri);
  }

  private Map<String, String> executeScriptCommand(String commandName,
      ScriptLanguage scriptLanguage, String commandContent,
      Set<ParameterDefinition> parameters, int timeoutInSeconds,
      Map<String, String> arguments, String uri) {

    MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
    // For port 8080 and uri "/jobs/5" this stores ":8080/rest/jobs/5", which the stdin writer
    // later sends to the script.
    this.uri = ":" + globalConfigDao.getHTTPPort() + "/rest" + uri;
    // Created before the try so that the finally block always has a file to delete.
    File scriptFile = CommandExecutionUtils
        .createScriptFile(commandName, scriptLanguage, commandContent);
    boolean success = false;
    try {

      if (logger.isDebugEnabled()) {
        logger.debug("Executing script '" + scriptFile + "' with arguments '" + arguments + "'");
      }

      String commandString = createCommand(scriptFile, arguments, parameters);
      String result = executeScriptCommand(commandString, timeoutInSeconds);
      // Set once the process has returned normally, so a later failure while parsing the output
      // still records success.
      success = true;

      if (result == null || result.isEmpty()) {
        return Collections.emptyMap();
      }

      ScriptExecutionResultParser resultParser = createScriptExecutionResultParser(result);
      return resultParser.getReturnValues();

    } finally {
      invocationTimer.stop(success, commandName, scriptLanguage, timeoutInSeconds, arguments);
      // The file is removed on every outcome once it exists, and deleteOnExit covers a failed
      // delete.
      boolean removed = scriptFile.delete();
      if (!removed) {
        logger.warn("Failed to delete script file");
      }
    }
  }

  /**
   * Executes a script.
   *
   * @param commandParameters
   *          script parameters
   * @param timeoutInSeconds
   *          execution timeout
   * @param script
   *          script file
   * @param arguments
   *          parameter values
   *
   * @return script execution result
   */
  protected String execute(Set<ParameterDefinition> commandParameters,
      int timeoutInSeconds, File script, Map<String, String> arguments) {
    // the password is passed through stdin instead of the command line
    if (script.getName().equalsIgnoreCase("Test-CredentialSecure")) {
      // For this script the password is moved out of the arguments and into uri for the stdin
      // writer, which keeps it off the command line and out of the debug log. The arguments map
      // must therefore be mutable. Without a Password entry, uri becomes null.
      String password = arguments.get("Password");
      arguments.remove("Password");
      uri = password;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Executing script '" + script + "' with arguments '" + arguments + "'");
    }

    String commandString = createCommand(script, arguments, commandParameters);
    return executeScriptCommand(commandString, timeoutInSeconds);
  }

  /**
   * Executes a script command.
   *
   * @param commandString
   *          the command and arguments
   * @param timeoutInSeconds
   *          expected command execution timeout
   *
   * @return the standard output of the command
   */
  public String executeScriptCommand(String commandString, int timeoutInSeconds) {

    // The subclass turns the command string into the argument list that ProcessBuilder runs.
    List<String> command = getExecutionArguments(commandString);

    if (logger.isDebugEnabled()) {
      logger.debug("Executing command '" + command + "'");
    }

    ProcessBuilder processBuilder = new ProcessBuilder(command);
    // The process runs in the same temp directory that the script files are written to.
    processBuilder.directory(ExecutionUtils.getTempDir());

    Process process;
    try {
      process = processBuilder.start();
    } catch (IOException e) {
      throw new CommandExecutionException("Failed executing command: " + commandString, e);
    }

    commandTimedOut = false;
    Timer executionTimeoutTimer = new Timer("command timeout");
    // Multiplying by 1000L computes in long, so a large timeout such as 3,000,000 seconds does not
    // overflow int. A negative timeout makes schedule throw IllegalArgumentException.
    executionTimeoutTimer.schedule(new ExecutionTimeoutTask(process), timeoutInSeconds * 1000L);

    ScriptOutputReader stdOutThread = new ScriptOutputReader(process.getInputStream());
    ScriptOutputReader stdErrThread = new ScriptOutputReader(process.getErrorStream());
    // All three streams are serviced on separate threads at the same time, so the process cannot
    // stall on a full stdout or stderr pipe while the other one goes unread.
    ScriptInputWriter stdInThread = new ScriptInputWriter(process.getOutputStream(), uri);

    // start reading command's output
    stdInThread.start();
    stdOutThread.start();
    stdErrThread.start();

    // An interrupt clears the flag and restarts the whole wait. The method therefore continues
    // only after the process has exited and every stream thread has finished.
    while (true) {

      try {
        process.waitFor();
        stdOutThread.join();
        stdErrThread.join();
        stdInThread.join();
        break;
      } catch (InterruptedException ex) {
        Thread.interrupted();
      }
    }

    executionTimeoutTimer.cancel();

    // check for timeout
    if (commandTimedOut) {
      // The flag is read only after the process and the reader threads are done, so a timed-out
      // run never returns partial output.
      throw new CommandExecutionException("Command '" + commandString + "' timed out");
    }

    // check for error in stderr
    String stdErr = stdErrThread.getOutput();
    // With the PowerShell parser, stderr that parses but has no ToString text gives null, and
    // stdout is returned. Stderr that fails to parse gives "" and still throws, with stdout
    // attached to the exception.
    if (!stdErr.isEmpty()) {
      ScriptExecutionResultParser parser = createScriptExecutionResultParser(stdErr);
      String failureMessage = parser.getFailureMessage();
      if (failureMessage != null) {
        throw new CommandExecutionException(parser.getFailureMessage(), stdOutThread.getOutput());
      }
    }

    return stdOutThread.getOutput();
  }

  protected abstract ScriptExecutionResultParser createScriptExecutionResultParser(String source);

  protected abstract List<String> getExecutionArguments(String commandString);

  protected abstract String createCommand(
      File script,
      Map<String, String> arguments,
      Set<ParameterDefinition> commandParameters);

  /**
   * Script execution timeout task implementation.
   */
  protected class ExecutionTimeoutTask extends TimerTask {

    private Process process;

    /**
     * Constructor.
     *
     * @param process
     *          underlying process
     */
    protected ExecutionTimeoutTask(Process process) {
      this.process = process;
    }

    @Override
    public void run() {
      try {
        // exitValue throws IllegalThreadStateException while the process is still running. If it
        // returns instead, the process has already finished and no timeout is recorded.
        process.exitValue();
        return;
      } catch (IllegalThreadStateException e) {
        // The process is still running
      }
      // The flag is set before destroy so that the waiting thread sees it once waitFor returns.
      commandTimedOut = true;
      process.destroy();
    }
  }
}
