package com.soltevo.wfa.common.executor.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.apache.log4j.Logger;

/**
 * Script process output thread implementation.
 * <p>
 * This thread collects the output, skipping the CLIXML header line.
 * </p>
 */
public class ScriptOutputReader extends Thread {

  private static Logger logger = Logger.getLogger(ScriptOutputReader.class);

  private InputStream inputStream;
  private StringBuilder outStringBuilder = new StringBuilder();
  /**
   * Only a line exactly equal to this is skipped; any extra characters keep it.
   */
  private static final String XML_HEADER = "#< CLIXML";

  /**
   * Constructor.
   * 
   * @param inputStream
   *          underlying process' input stream
   */
  public ScriptOutputReader(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  /**
   * Gets the output read so far.
   * 
   * @return the collected output
   */
  public String getOutput() {
    // Complete only after the thread has been joined; the builder is not synchronized.
    return outStringBuilder.toString();
  }

  @Override
  public void run() {
    try {
      Scanner sc = new Scanner(inputStream);
      // hasNext stops once only whitespace remains, so trailing blank lines are dropped; every
      // kept line gets a "\n", even a last line that had none.
      while (sc.hasNext()) {
        String line = sc.nextLine();
        if (!XML_HEADER.equals(line)) {
          outStringBuilder.append(line).append("\n");
        }
      }
    } finally {
      try {
        inputStream.close();
      } catch (IOException ex) {
        logger.error("Failed to close input stream", ex);
      }
    }
  }
}
