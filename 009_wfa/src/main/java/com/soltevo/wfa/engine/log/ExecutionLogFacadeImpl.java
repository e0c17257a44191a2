/*
 * Serves a job's execution log messages as text and packages log files for download. The three
 * query methods and getExecutionLogMessages each fetch ExecutionLogMessage rows from the injected
 * ExecutionInstanceDao and join them through formatLogMessage, one line per message.
 * prepareLogsForDownload runs in two steps. prepareLogsZip first builds a zip in the temp dir,
 * which can include a per-job log written by createWorkflowExecutionLog from
 * getExecutionLogMessagesOfJob. moveToDownloadDir then renames the zip into the log download dir
 * and returns a web path to it.
 */
package com.soltevo.wfa.engine.log;

import com.soltevo.wfa.command.execution.instance.ExecutionInstanceDao;
import com.soltevo.wfa.command.execution.instance.log.ExecutionLogMessage;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.io.TemporaryDirectoryUtils;
import com.soltevo.wfa.common.io.Zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

@Stateless
public class ExecutionLogFacadeImpl implements ExecutionLogFacade {

    private static final Logger logger = Logger.getLogger(ExecutionLogFacadeImpl.class);

    private static final String SERVER_LOG_NAME = "server.log";
    private static final String WFA_LOG_NAME = "wfa.log";
    private static final String FINDERS_LOG_NAME = "wfa_finders.log";
    /**
     * Container-injected DAO; every message query in this bean goes through it.
     */
    @EJB
    private ExecutionInstanceDao dao;
    /**
     * Platform line separator, used both to end each formatted message and as the blank separator
     * line between command parts.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * FastDateFormat is thread-safe, so one shared instance serves all calls; it prints only the
     * time of day, so messages from different days are not told apart.
     */
    private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("HH:mm:ss.SSS");

    @Override
    public String getExecutionLogMessagesOfJob(int jobId) {
        List<ExecutionLogMessage> logMessages = dao.getMessagesByJobId(jobId);
        StringBuilder builder = new StringBuilder();
        for (ExecutionLogMessage logMessage : logMessages) {
            builder.append(formatLogMessage(logMessage));
        }
        return builder.toString();
    }

    @Override
    public String getExecutionLogMessagesOfChildWorkflowInJob(int jobId, int workflowExecutionResultId) {
        List<ExecutionLogMessage> logMessages = dao.getMessagesByJobIdAndWorkflowExecutionResultId(jobId, workflowExecutionResultId);
        StringBuilder builder = new StringBuilder();
        for (ExecutionLogMessage logMessage : logMessages) {
            builder.append(formatLogMessage(logMessage));
        }

        return builder.toString();
    }

    @Override
    public String getCommandLogMessagesInJob(int jobId, int cmdRow, int cmdColumn, int workflowExecutionResultId) {
        List<ExecutionLogMessage> logMessages = dao.getMessagesByCommand(jobId, cmdRow, cmdColumn, workflowExecutionResultId);
        StringBuilder builder = new StringBuilder();
        for (ExecutionLogMessage logMessage : logMessages) {
            String formattedLogMsg = formatLogMessage(logMessage);
            // A formatted message containing "###" is treated as the start of a command part; the
            // builder-length check keeps a blank line from being added before the very first
            // message.
            boolean isCommandBegin = formattedLogMsg.contains("###");
            boolean notTheFirstCommand = builder.length() > 0;
            if (isCommandBegin && notTheFirstCommand) {
                //add extra line to separate if we have a new command part
                builder.append(NEW_LINE);
            }
            builder.append(formattedLogMsg);
        }
        return builder.toString();
    }

    @Override
    public String prepareLogsForDownload(Integer jobId, String logPrefix, boolean includeGeneralLog, boolean includeFindersLog) {

        // The zip is first built in the temp dir and only then moved, so the download dir only
        // ever receives a finished zip.
        File logsZipFile = prepareLogsZip(jobId, logPrefix, includeGeneralLog, includeFindersLog);
        return moveToDownloadDir(logsZipFile);
    }

    @Override
    public String getExecutionLogMessages(String uuid) {
        List<ExecutionLogMessage> messages = dao.getMessagesByUuid(uuid);
        StringBuilder builder = new StringBuilder();
        for (ExecutionLogMessage message : messages) {
            builder.append(formatLogMessage(message));
        }
        return builder.toString();
    }

    /**
     * Files are zipped in a fixed order: job log if a job id is given, server log, finders log,
     * then the wfa log last. When a job id is given, logPrefix is ignored and the zip is named
     * after the temp job log file. Otherwise prefix "x" at time 12345 gives "x12345.log.zip". A
     * zip failure is rethrown as WfaException.
     */
    private File prepareLogsZip(Integer executionId, String logPrefix, boolean includeGeneralLog, boolean includeFindersLog) {

        List<String> actualFiles = new ArrayList<String>();
        File wfLog = null;
        if (executionId != null) {
            wfLog = createWorkflowExecutionLog(executionId);
            // wfLog is set only in this branch, which is why the name lookup below repeats the
            // same null check before using it.
            actualFiles.add(wfLog.getAbsolutePath());
        }
        if (includeGeneralLog) {
            actualFiles.add(new File(ExecutionUtils.getLogDir(), SERVER_LOG_NAME).getAbsolutePath());
        }
        if (includeFindersLog) {
            actualFiles.add(new File(ExecutionUtils.getLogDir(), FINDERS_LOG_NAME).getAbsolutePath());
        }
        // the wfa log is always included
        actualFiles.add(new File(ExecutionUtils.getLogDir(), WFA_LOG_NAME).getAbsolutePath());

        String zipFileName;
        if (executionId != null) {
            zipFileName = wfLog.getName();
        } else {
            zipFileName = logPrefix + System.currentTimeMillis() + ".log";
        }
        File zipFile = new File(ExecutionUtils.getTempDir(), zipFileName + ".zip");

        try {
            Zip.toZip(actualFiles.toArray(new String[actualFiles.size()]), zipFile.getAbsolutePath());
            return zipFile;
        } catch (IOException e) {
            throw new WfaException("Could not create logs zip file ", e);
        }
    }

    private File createWorkflowExecutionLog(Integer executionId) {
        try {
            File tmpLogFile = TemporaryDirectoryUtils.createTempFile("workflow_exec_" + executionId, ".log");
            // Written as UTF-8, and false truncates any existing content; the writer is closed in
            // finally even when the write fails.
            Writer writer = new OutputStreamWriter(new FileOutputStream(tmpLogFile, false), "utf-8");
            try {
                writer.write(getExecutionLogMessagesOfJob(executionId.intValue()));
            } finally {
                writer.close();
            }
            return tmpLogFile;
        } catch (IOException e) {
            throw new WfaException("Could not write log to tmp file", e);
        }
    }

    /**
     * An existing file with the same name in the download dir is deleted first, because renameTo
     * may fail when the target exists. Failing to delete or to move throws WfaException. The
     * result is the download path, such as "/log-download/x12345.log.zip".
     */
    private String moveToDownloadDir(File logsZipFileInTempDir) {
        // this has to go to the download dir so that it can be accessed via web
        File logFileInLogDownloadDir = new File(ExecutionUtils.getExecutionLogDownLoadDir(), logsZipFileInTempDir.getName());
        if (logger.isDebugEnabled()) {
            logger.debug("Moving: '" + logsZipFileInTempDir.getAbsolutePath() + "' to: '" + logFileInLogDownloadDir + "'");
        }

        //do not allow old files to lay around
        if (logFileInLogDownloadDir.exists()) {
            boolean success = logFileInLogDownloadDir.delete();
            if (!success) {
                throw new WfaException("Could not remove old logs zip file: '" + logFileInLogDownloadDir + "'");
            }
        }

        boolean success = logsZipFileInTempDir.renameTo(logFileInLogDownloadDir);
        if (!success) {
            throw new WfaException("Could not move '" + logsZipFileInTempDir.getAbsolutePath() + "' to '" + logFileInLogDownloadDir);
        }
        // remove log from temp dir
        logsZipFileInTempDir.deleteOnExit();

        return "/log-download/" + logFileInLogDownloadDir.getName();
    }

    /**
     * Produces one line of the form "time LEVEL  [header] message" ending in NEW_LINE, such as
     * "14:03:07.250 INFO  [hdr] started". Note the two spaces after the level; the header comes
     * from the message's execution instance.
     */
    private String formatLogMessage(ExecutionLogMessage executionLogMessage) {

        StringBuilder builder = new StringBuilder();
        builder.append(DATE_FORMATTER.format(executionLogMessage.getDate())).append(" ")
                .append(executionLogMessage.getLevel()).append("  [").append(executionLogMessage.getExecutionInstance().getLogMessageHeader()).
                append("] ").append(executionLogMessage.getMessage()).append(NEW_LINE);
        return builder.toString();
    }
}
