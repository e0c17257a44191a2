package com.soltevo.wfa.common.executor.impl;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

/**
 * Script process input thread implementation.
 */
public class ScriptInputWriter extends Thread {

  private static Logger logger = Logger.getLogger(ScriptInputWriter.class);

  private BufferedWriter bufferedWriter;
  private String toWrite;

  /**
   * Constructor.
   * 
   * @param outputStream
   *          underlying process's input stream
   * @param toWrite
   *          string to write
   */
  public ScriptInputWriter(OutputStream outputStream, String toWrite) {
    this.toWrite = toWrite;
    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
  }

  @Override
  public void run() {

    try {

      bufferedWriter.flush();

      // With null toWrite nothing is written, yet stdin is still closed below.
      if (toWrite != null) {
        bufferedWriter.write(toWrite);
        // The trailing line separator lets a script that reads one line receive the whole value.
        bufferedWriter.newLine();
        bufferedWriter.flush();
      }
    } catch (IOException e) {
      logger.error("Failed writing to child process's stdin", e);
    } finally {
      try {
        // Closing always, even after a write error, gives the child end of input instead of
        // leaving it waiting.
        bufferedWriter.close();
      } catch (IOException ex) {
        logger.error("Failed to close input stream", ex);
      }
    }
  }
}
