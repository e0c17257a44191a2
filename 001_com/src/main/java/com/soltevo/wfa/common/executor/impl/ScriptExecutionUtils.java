package com.soltevo.wfa.common.executor.impl;

import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * It contains the common functionality that helps in the
 * execution of scripts.
 *
 */

public class ScriptExecutionUtils {

    private static final Logger logger = Logger.getLogger(ScriptExecutionUtils.class);
    /**
     * When a script is submitted for execution or parameter retrieval, it is
     * stored in a temp file. This method creates such a temporary file with the script's content.
     *
     * @param scriptName     The script's name that will be used for the temp file's name.
     * @param scriptLanguage Indicates the script language.
     * @param scriptContent  Indicates the script's content.
     *
     * @return The temp file containing the scriptContent.
     */

    public static File createScriptFile(String scriptName, ScriptLanguage scriptLanguage, String scriptContent) {

        MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();

        File temporaryDirectory = ExecutionUtils.getTempDir();
        File scriptFile;
        try {
            if (StringUtils.isEmpty(scriptName)) {
                scriptName = "temp";
            }

            // The below characters make command like execution not working properly hence replaced with '_'.
            scriptName = scriptName.replace(" ", "_").replace("(", "_").replace(")", "_");

            // For string length less than 3, Java does not allow to call File.createTempFile methods.
            // Hence if the provided scriptName is not having length greater than or equal to 3, the
            // system time stamp is appended to the name.
            if (scriptName.length() < 3) {
                scriptName = scriptName + "_" + System.currentTimeMillis();
            }
            scriptFile = File.createTempFile(scriptName, scriptLanguage.getExtension(), temporaryDirectory);
            scriptFile.deleteOnExit(); // Remove the file when the JVM exits
        } catch (IOException e) {
            throw new ScriptExecutionException("Could not create script temp file", e);
        }

        methodInvocationTimer.lap("Creating temp script file", scriptFile);

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(scriptFile);
            fileWriter.write(scriptContent);
        } catch (IOException e) {
            throw new ScriptExecutionException("Failed to create script file '" + scriptFile + "'", e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    logger.warn("Failed to close FileWriter stream");
                }
            }
        }
        methodInvocationTimer.lap("Writing script content to temp script file", scriptFile);

        return scriptFile;
    }
}
