/*
 * Provides one shared directory for .dump temporary files, set up when the class loads. It is
 * $jboss.server.temp.dir/wfa when that system property is set, and otherwise the relative
 * target/tmp. createTempFile(host, table) uses the prefix host-table-, and every creation first
 * asks TemporaryDirectoryUtils to clean the directory.
 */
package com.soltevo.wfa.util;

import com.soltevo.wfa.common.io.TemporaryDirectoryUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SqlShellTempFolder
{
    private static final Logger logger = Logger.getLogger(SqlShellTempFolder.class);

    private static SqlShellTempFolder tempFolder;

    private File temporaryDirectory;

    static
    {
        String tmpDirName = System.getProperty("jboss.server.temp.dir");

        if (tmpDirName != null)
        {
            tmpDirName += "/wfa";
        }
        else
        {
            tmpDirName = "target/tmp";
        }

        tempFolder = new SqlShellTempFolder(tmpDirName);
    }

    private SqlShellTempFolder(String dirName)
    {
        temporaryDirectory = new File(dirName);
        temporaryDirectory.mkdirs();
        // The directory is made writable for all users, not only the owner. A failure to create it
        // is only logged, so later file creation throws SqlShellException.
        temporaryDirectory.setWritable(true, false);
        if (!temporaryDirectory.exists())
        {
            logger.error("Failed to create temporary directory '" + temporaryDirectory + "'");
        }
    }

    public File createTempFile(String hostName, String tableName)
    {
        return createTempFile(hostName + "-" + tableName + "-");
    }

    public File createTempFile(String prefix)
    {
        TemporaryDirectoryUtils temporaryDirectoryUtils = new TemporaryDirectoryUtils();
        temporaryDirectoryUtils.cleanupTemporaryFiles(temporaryDirectory);

        try
        {
            // Prefixes shorter than three characters make File.createTempFile throw
            // IllegalArgumentException, which is not wrapped.
            return File.createTempFile(prefix, ".dump", temporaryDirectory);
        }
        catch (IOException e)
        {
            throw new SqlShellException("Failed to create temporary file", e);
        }
    }

    public static SqlShellTempFolder getTempFolder()
    {
        return tempFolder;
    }
}
