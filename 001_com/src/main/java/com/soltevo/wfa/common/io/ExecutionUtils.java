package com.soltevo.wfa.common.io;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.executor.impl.ScriptOutputReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.security.vault.SecurityVaultException;
import org.jboss.security.vault.SecurityVaultUtil;

import org.apache.log4j.Logger;

/**
 * The server's directories and the external programs it runs.
 * <p>
 * The installation root is the parent of the WildFly home (system property jboss.home.dir): it holds bin/ (7za and
 * the wfa command line tool), perl/ (the Perl toolkit and WFAWrapper.pl), PoSH/ (profile.ps1, the PowerShell
 * toolkit in PoSH/Modules) and workflow-help/. Temporary, download and log download directories lie in the WFA
 * temporary directory (TemporaryDirectoryUtils).
 * <p>
 * The MariaDB client tools (mysqldump, mysql, found on the PATH) reach the database as the datasource does, with the
 * environment settings of the installation: DB_HOST, DB_PORT, WFA_DB_USER and WFA_DB_PASSWORD.
 */
public class ExecutionUtils {

    private static final Logger logger = Logger.getLogger(ExecutionUtils.class);

    private static final String CACHE_FILES_DIR = "controllers_cache";

    public static File getJBossHome() {
        return new File(System.getProperty("jboss.home.dir", ".")).getAbsoluteFile();
    }

    public static File getJBossDeployDirectory() {
        return new File(System.getProperty("jboss.server.base.dir", new File(getJBossHome(), "standalone").getPath()),
                "deployments");
    }

    public static File getLogDir() {
        return new File(System.getProperty("jboss.server.log.dir", new File(getJBossHome(), "standalone/log").getPath()));
    }

    public static File getBinDir() {
        return new File(getInstallationDir(), "bin");
    }

    public static File getPerlToolkitDir() {
        return directory(new File(getInstallationDir(), "perl"));
    }

    public static File getPOSHToolkitDir() {
        return directory(new File(getInstallationDir(), "PoSH/Modules"));
    }

    public static File getWorkflowHelpDir() {
        return directory(new File(getInstallationDir(), "workflow-help"));
    }

    public static File getTempDir() {
        return directory(TemporaryDirectoryUtils.getTemporaryDirectory());
    }

    /**
     * A new, empty directory of its own in the temporary directory.
     */
    public static File createTempDirectory() {
        try {
            return Files.createTempDirectory(getTempDir().toPath(), "wfa_").toFile();
        } catch (IOException e) {
            throw new WfaException("Failed to create a directory in '" + getTempDir() + "'", e);
        }
    }

    /**
     * The files users download from the web server, by name.
     */
    public static File getDownloadDir() {
        return directory(new File(getTempDir(), "download"));
    }

    /**
     * The zipped execution logs users download from the web server under /log-download.
     */
    public static File getExecutionLogDownLoadDir() {
        return directory(new File(getTempDir(), "log-download"));
    }

    /**
     * Deletes the cache execution files ("&lt;job execution id&gt;.xml") whose names are not among filesToRetain.
     */
    public static void deleteCacheFiles(List<?> filesToRetain) {
        Set<String> namesToRetain = new HashSet<String>();
        for (Object name : filesToRetain) {
            namesToRetain.add(String.valueOf(name));
        }
        File[] files = new File(getTempDir(), CACHE_FILES_DIR).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".xml") && !namesToRetain.contains(file.getName())) {
                TemporaryDirectoryUtils.delete(file);
            }
        }
    }

    public static String executeCliCommand(String executable, String[] arguments) {
        List<String> command = new ArrayList<String>();
        command.add(executable);
        command.addAll(Arrays.asList(arguments));
        return execute(new ProcessBuilder(command));
    }

    /**
     * Runs the command line and returns what it wrote to its standard output. A command that cannot be started or
     * that exits with a code other than 0 throws WfaException with its error output.
     */
    public static String executeCliCommand(String[] commandLine) {
        return execute(new ProcessBuilder(commandLine));
    }

    /**
     * Writes the databases, with their routines, to the file as SQL that drops and creates them again.
     */
    public static void dumpDatabases(File toFile, String[] databaseNames) {
        List<String> command = mariaDbCommand("mysqldump");
        command.addAll(Arrays.asList("--single-transaction", "--complete-insert", "--routines", "--events", "--add-drop-database",
                "--result-file=" + toFile.getAbsolutePath(), "--databases"));
        command.addAll(Arrays.asList(databaseNames));
        execute(mariaDbProcess(command));
    }

    /**
     * Runs the SQL statements of the file, e.g. a dump that dumpDatabases wrote.
     */
    public static void importSqlFile(File sqlFile) {
        ProcessBuilder processBuilder = mariaDbProcess(mariaDbCommand("mysql"));
        processBuilder.redirectInput(sqlFile);
        execute(processBuilder);
    }

    /**
     * Reads a value from the server's vault by its vault expression (VAULT::block::attribute::1). Returns null when
     * the vault has no such value or cannot be read.
     */
    public static String getPasswordFromVault(String vaultExpression) {
        try {
            return SecurityVaultUtil.getValueAsString(vaultExpression);
        } catch (SecurityVaultException | RuntimeException e) {
            logger.error("Failed to read '" + vaultExpression + "' from the vault", e);
            return null;
        }
    }

    private static File getInstallationDir() {
        return getJBossHome().getParentFile();
    }

    private static File directory(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            logger.error("Failed to create directory '" + directory + "'");
        }
        return directory;
    }

    private static List<String> mariaDbCommand(String tool) {
        List<String> command = new ArrayList<String>();
        command.add(tool);
        command.add("--host=" + setting("DB_HOST", "localhost"));
        command.add("--port=" + setting("DB_PORT", "3306"));
        String user = System.getenv("WFA_DB_USER");
        if (user != null) {
            command.add("--user=" + user);
        }
        return command;
    }

    private static ProcessBuilder mariaDbProcess(List<String> command) {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        String password = System.getenv("WFA_DB_PASSWORD");
        if (password != null) {
            // Kept out of the command line, which other users of the machine can see
            processBuilder.environment().put("MYSQL_PWD", password);
        }
        return processBuilder;
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    private static String execute(ProcessBuilder processBuilder) {
        Map<String, String> environment = processBuilder.environment();
        environment.remove("_JAVA_OPTIONS");
        List<String> command = processBuilder.command();
        if (logger.isDebugEnabled()) {
            logger.debug("Executing " + command);
        }

        Process process;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            throw new WfaException("Failed to execute '" + command.get(0) + "'", e);
        }
        // No input: a program that asks a question reads end of input instead of waiting
        FileUtils.silentClose(process.getOutputStream());
        ScriptOutputReader stdOutThread = new ScriptOutputReader(process.getInputStream());
        ScriptOutputReader stdErrThread = new ScriptOutputReader(process.getErrorStream());
        stdOutThread.start();
        stdErrThread.start();

        int exitCode;
        try {
            exitCode = process.waitFor();
            stdOutThread.join();
            stdErrThread.join();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new WfaException("Interrupted while executing '" + command.get(0) + "'", e);
        }

        if (exitCode != 0) {
            throw new WfaException("'" + command.get(0) + "' failed with exit code " + exitCode + ": "
                    + stdErrThread.getOutput() + stdOutThread.getOutput());
        }
        return stdOutThread.getOutput();
    }

}
