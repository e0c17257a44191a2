/*
 * Writes a script's text to a new temporary file in the shared execution temp directory and
 * returns it, turning I/O failures into CommandExecutionException. The name is cleaned first so
 * that File.createTempFile accepts it.
 */
package com.soltevo.wfa.command.execution.impl;

import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.io.ExecutionUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CommandExecutionUtils {

  /**
   * Create temporary script file.
   * 
   * @param scriptName
   *          script name
   * @param scriptLanguage
   *          language the script is written in
   * @param scriptContent
   *          the contents of the script
   * @return the created script file
   */
  public static File createScriptFile(String scriptName, ScriptLanguage scriptLanguage,
      String scriptContent) {

    File file;
    File temporaryDirectory = ExecutionUtils.getTempDir();
    try {
      // A missing name falls back to "temp". Spaces and parentheses then become underscores, so
      // "My Cmd (v2)" yields "My_Cmd__v2_".
      if (scriptName == null || scriptName.isEmpty()) {
        scriptName = "temp";
      }
      scriptName = scriptName.replace(" ", "_");
      scriptName = scriptName.replace("(", "_");
      scriptName = scriptName.replace(")", "_");
      // createTempFile rejects prefixes shorter than three characters, so "ab" gets "_" and the
      // current millisecond count appended.
      if (scriptName.length() < 3) {
        scriptName = scriptName + "_" + System.currentTimeMillis();
      }
      file = File.createTempFile(scriptName, scriptLanguage.getExtension(), temporaryDirectory);
      // Deletion at JVM exit only backs up an explicit delete, such as the one
      // ScriptBasedCommandExecutor performs after running the script.
      file.deleteOnExit();
    } catch (IOException e) {
      throw new CommandExecutionException("Could not create command temp file", e);
    }

    try {
      FileWriter fileWriter = new FileWriter(file);
      fileWriter.write(scriptContent);
      fileWriter.close();
    } catch (IOException e) {
      throw new CommandExecutionException("Failed to crete script file '" + file + "'", e);
    }

    return file;
  }
}
