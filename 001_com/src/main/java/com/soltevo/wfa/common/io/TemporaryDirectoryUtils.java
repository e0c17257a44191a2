package com.soltevo.wfa.common.io;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class TemporaryDirectoryUtils {
	private static final Logger logger= Logger.getLogger(TemporaryDirectoryUtils.class);
	private static final int MAX_FOLDER_SIZE_MB = 2048; // 2GB
	private static final int MAX_TIME_TO_KEEP_FILE = 172800; // 2 days in seconds
	private static final long CLEANUP_INTERVAL = 300000; // 5 min in milliseconds
	private static final int MAX_NUMBER_OF_FILES_TO_KEEP = 500;
	private long nextTempFileCleanupTime;
	private static File temporaryDirectory;
	private static final List<String> foldersToRetain = Arrays.asList(
				"controllers_cache",
				"workflow_data",
				"cluster_registration",
				"error",
				"WEB-INF");

	static {
		// Falls back to the relative path "target/tmp", resolved against the working directory,
		// when no JBoss temp dir is set. A failed mkdirs() is only logged, so the directory may
		// not exist.
		String tmpDirName = System.getProperty("jboss.server.temp.dir");
		if(tmpDirName != null) {
			tmpDirName = tmpDirName + "/wfa";
		}
		else {
			tmpDirName = "target/tmp";
		}
		temporaryDirectory =new File(tmpDirName);
		temporaryDirectory.mkdirs();
		if(!temporaryDirectory.exists()){
			logger.error("Failed to create temporary directory '" + temporaryDirectory +"'");
		}
	}

	public static File getTemporaryDirectory() {
		return temporaryDirectory;
	}

	public static 	File createTempFile(final String prefix, final String suffix) throws IOException {
		final TemporaryDirectoryUtils temporaryDirectoryUtils = new TemporaryDirectoryUtils();
		// Cleanup runs before the new file is created, so the new file is never a deletion
		// candidate.
		temporaryDirectoryUtils.cleanupTemporaryFiles(temporaryDirectory);
		return File.createTempFile(prefix, suffix, temporaryDirectory);
	}

	/**
	 * Method that erases the oldest entries of the temporary directory when they are older than 2 days
	 * or when the directory exceeds the max amount of storage space or number of files
	 *
	 */
	public void cleanupTemporaryFiles(final File temporaryDirectory)
	{
		final long now = System.currentTimeMillis();
		if ( now >= nextTempFileCleanupTime )
		{
			// The next run time is set before the listing, so it still applies when the listing
			// returns null.
			nextTempFileCleanupTime = now + CLEANUP_INTERVAL ;
			File[] files = temporaryDirectory.listFiles();
			if ( files == null )
				return;

			int totalSizeMb = 0;

			// use internal class to store our custom data
			class CandidateFile implements Comparable {
				public long lastModified=0;
				public long fileSizeMb=0;
				public File file;

				public CandidateFile( File file ) {
					this.file = file;
					this.lastModified = file.lastModified();
					// Sizes are whole MB rounded down, so files under 1 MB count as 0. A
					// directory's length does not include its contents.
					this.fileSizeMb = file.length() / (1L << 20);
				}
				
				public int compareTo(Object o) {
					CandidateFile other = (CandidateFile) o;
					// Compares by sign instead of casting the long difference to int, which could
					// overflow. After sorting, the oldest entries come first.
					long diff = lastModified - other.lastModified;
					return (diff < 0) ? -1 : (diff > 0) ? 1 : 0;
				}
				
				/**
				 * Two entries with the same modification time count as equal.
				 */
				public boolean equals( Object obj ) {
					if (obj == this)
						return true;

					if (null != obj && obj instanceof CandidateFile )
					{
						CandidateFile other = (CandidateFile) obj;
						return compareTo(other) == 0;
					}
					
					return false;
				}

				public int hashCode() {
					int result = 31 * Long.valueOf(file.lastModified()).hashCode();
					return result;
				}
				
			}
			
			CandidateFile[] candidateFiles = new CandidateFile[ files.length ];

			// iterate the directory entries and create the array
			for ( int i = 0 ; i < files.length ; ++i )
			{
				candidateFiles[i] = new CandidateFile( files[i] );

				totalSizeMb += (int)candidateFiles[i].fileSizeMb; // add up total folder size
			}
			
			Arrays.sort(candidateFiles);
			
			long maxTimeToDelete = now - ( MAX_TIME_TO_KEEP_FILE * 1000L );

			int filesLeft = candidateFiles.length;

			// oldest first: delete entries older than the purge date, or while the
			// size or file count limits are exceeded
			for( CandidateFile candidateFile : candidateFiles )
			{
				// Stops at the first entry that is either newer than the 2-day cutoff or has fewer
				// than 10 entries left, once the total is below 2048 MB and below 500 entries.
				// With fewer than 10 entries, age alone no longer causes deletion.
				if ( ( filesLeft < 10 || candidateFile.lastModified > maxTimeToDelete ) &&
						totalSizeMb < MAX_FOLDER_SIZE_MB && filesLeft < MAX_NUMBER_OF_FILES_TO_KEEP )
				{
					// stop further processing since the remaining files are newer and the limits are met
					break;
				}

				// delete if the folder is not any of folders we want to keep around
				if (!foldersToRetain.contains(candidateFile.file.getName()))
				{
					delete( candidateFile.file );
				}

				--filesLeft;
				totalSizeMb -= (int) candidateFile.fileSizeMb;
			}
			
			if ( logger.isDebugEnabled() )
				logger.debug("Cleanup completed, deleted " + ( candidateFiles.length - filesLeft ) +
						" files from " + temporaryDirectory );
		}
	}

	/**
	 * Deletes children before the directory itself. Failures are logged, not thrown, and a missing
	 * path does nothing.
	 */
	public static void delete(File path) {
		if(path.exists()) {
			if (path.isDirectory()) {
				File[] files = path.listFiles();
				if (files != null) {
					for(File file:files)
					{
						if(file.isDirectory())
						{
							delete(file);
						}
						else
						{
							deleteFile(file);
						}
					}
				}
			}
			deleteFile(path);
		}
	}

	private static void deleteFile(File file)
	{
		if (!file.exists())
		{
			//Don't bother logging an exception as this could be valid. We expect the directory to be populate with list() and there is no guarantee the file will still be there at delete() time
			return;
		}
		
		if (file.delete() == false) {
			logger.error("Failed to delete file '" + file + "'");
		}
	}
	
	public static String timeStamp()
	{
		// Month first, then a two-digit year, in the JVM's default time zone. A new formatter is
		// built on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_yy__HH_mm_ss");
		return sdf.format(new Date());
	}
}
