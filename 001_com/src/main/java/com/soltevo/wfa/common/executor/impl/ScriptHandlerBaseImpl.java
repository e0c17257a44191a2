package com.soltevo.wfa.common.executor.impl;

import com.soltevo.wfa.common.executor.Parameter;
import com.soltevo.wfa.common.executor.ScriptDetails;
import com.soltevo.wfa.common.executor.ScriptHandler;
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
 * Base implementation of {@link ScriptHandler} that is the template for script handlers for each language.
 * It creates a {@link Process} and captures the standard output and error streams.
 *
 * The implementation also provides means to timeout the execution of a script when a Timer is created to timeout
 * the process. A boolean value indicating timeout is set for further reference.
 */
public abstract class ScriptHandlerBaseImpl implements ScriptHandler {

    private static Logger logger = Logger.getLogger(ScriptHandlerBaseImpl.class);

    protected String uri;
    protected boolean scriptTimedOut;

    private GlobalConfigDao globalConfigDao = new GlobalConfigDaoImpl();

    /**
     * Executes the script with the given parameters and arguments.
     * The script content is stored in a {@link File} and then executed in a separate process.
     * <p/>
     * The {@link ScriptExecutionException} would be thrown in the event of
     * <ul>
     * <li>Script execution exceeding the timeout value in scriptDetails</li>
     * <li>The script writes a failure message to its error stream</li>
     * </ul>
     *
     * @param scriptDetails The script details
     * @param arguments     Map of argument values for the script.
     * @param uri           REST uri being accessed.
     * @return Map containing the result of the script execution as key value pairs that can
     * be retrieved from the script execution result.
     */

    @Override
    public Map<String, String> execute(ScriptDetails scriptDetails, Map<String, String> arguments, String uri) {

        logger.debug("Executing script '" + scriptDetails.getScriptName() + "':" + scriptDetails.getScriptLanguage());

        MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();

        if (uri != null) {
            this.uri = ":" + globalConfigDao.getHTTPSPort() + "/rest" + uri;
        } else {
            this.uri = null;
        }

        File scriptFile = ScriptExecutionUtils.createScriptFile(
                scriptDetails.getScriptName(), scriptDetails.getScriptLanguage(), scriptDetails.getScriptCode());

        boolean success = false;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Executing script '" + scriptFile);
            }

            // Create 2 commands - one for execution and the second one
            // with masked password arguments that would be used for logging.
            String commandString = createCommand(scriptFile, arguments, scriptDetails.getScriptParameters(), false);
            String maskedCommandForLogging = createCommand(scriptFile, arguments, scriptDetails.getScriptParameters(), true);

            String result = executeScriptCommand(commandString, maskedCommandForLogging, scriptDetails.getTimeoutInSeconds());
            success = true;

            if (result == null || result.isEmpty()) {
                return Collections.emptyMap();
            }

            ScriptExecutionResultParser resultParser = createScriptExecutionResultParser(result);

            return resultParser.getReturnValues();
        } finally {
            invocationTimer.stop(success, scriptDetails.getScriptName(),
                    new Object[]{scriptDetails.getScriptLanguage(), scriptDetails.getTimeoutInSeconds()});

            // Delete the temp script file created
            if (!scriptFile.delete()) {
                logger.warn("Failed to delete script file");
            }
        }
    }

    public String executeScriptCommand(String commandString, int timeoutInSeconds) {
        return executeScriptCommand(commandString, null, timeoutInSeconds);
    }

    private String executeScriptCommand(String scriptCode, String maskedCommandString, int timeoutInSeconds) {

        List<String> command = getExecutionArguments(scriptCode);
        if (maskedCommandString == null) {
            maskedCommandString = scriptCode;
        }
        List<String> commandToLog = getExecutionArguments(maskedCommandString);

        MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        Map<String, String> env = processBuilder.environment();
        env.remove("_JAVA_OPTIONS");
        processBuilder.directory(ExecutionUtils.getTempDir());

        Process process;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            throw new ScriptExecutionException("Failed executing script: " + commandToLog, e);
        }

        Timer executionTimeoutTimer = new Timer("script timeout");
        ExecutionTimeoutTask timeoutTask = new ExecutionTimeoutTask(process);
        executionTimeoutTimer.schedule(timeoutTask, timeoutInSeconds * 1000L);

        ScriptOutputReader stdOutThread = new ScriptOutputReader(process.getInputStream());
        ScriptOutputReader stdErrThread = new ScriptOutputReader(process.getErrorStream());

        ScriptInputWriter stdInThread = new ScriptInputWriter(process.getOutputStream(), uri);
        stdInThread.start();

        stdOutThread.start();
        stdErrThread.start();

        for (;;) {
            try {
                process.waitFor();
                stdOutThread.join();
                stdErrThread.join();
                stdInThread.join();
                break;
            } catch (InterruptedException ex) {
                // Ignore the interrupt and keep waiting for the process and the stream threads
                Thread.interrupted();
            }
        }

        executionTimeoutTimer.cancel();

        invocationTimer.stop(true, "Time taken to execute the script in a process", new Object[]{commandToLog});

        boolean timedOut = timeoutTask.timedOut;
        scriptTimedOut = timedOut;
        if (timedOut) {
            invocationTimer.stop(false, "Script execution timed out", new Object[]{commandToLog});
            throw new ScriptExecutionException("Script '" + maskedCommandString + "' timed out");
        }

        String stdErr = stdErrThread.getOutput();

        if (!stdErr.isEmpty()) {

            invocationTimer.start();
            ScriptExecutionResultParser parser = createScriptExecutionResultParser(stdErr);
            String failureMessage = parser.getFailureMessage();

            if (failureMessage != null) {

                // If this is an actual error message (as opposed to debugging information,
                // which sometimes ends up on the error stream), report it
                invocationTimer.stop(false, "reading error message from error stream", new Object[]{failureMessage});
                throw new ScriptExecutionException(parser.getFailureMessage(), stdOutThread.getOutput());
            }
            // else do nothing - we just read output intended for the error stream which in fact was not an error
        }

        return stdOutThread.getOutput();
    }

    protected String execute(Set<Parameter> scriptParameters, int timeoutInSeconds, File script, Map<String, String> arguments) {

        // Only argument names are logged, values may hold passwords
        logger.debug("Executing script '" + script.getName() + "' with arguments '"
                + (arguments == null ? null : arguments.keySet()) + "'");

        String commandString = createCommand(script, arguments, scriptParameters, false);
        String maskedCommandForLogging = createCommand(script, arguments, scriptParameters, true);

        return executeScriptCommand(commandString, maskedCommandForLogging, timeoutInSeconds);
    }

    protected abstract ScriptExecutionResultParser createScriptExecutionResultParser(String stdErr);

    protected abstract List<String> getExecutionArguments(String scriptString);

    protected abstract String createCommand(File script, Map<String, String> arguments, Set<Parameter> parameters,
            boolean maskPasswordArguments);

    /**
     * A {@link TimerTask} that destroys a {@link Process} that should be timed out.
     */
    protected class ExecutionTimeoutTask extends TimerTask {

        private Process process;
        private volatile boolean timedOut;

        protected ExecutionTimeoutTask(Process process) {
            this.process = process;
        }

        @Override
        public void run() {
            try {
                process.exitValue();
                return;
            } catch (IllegalThreadStateException e) {
                // The process is still running
            }
            timedOut = true;
            process.destroy();
        }
    }
}
