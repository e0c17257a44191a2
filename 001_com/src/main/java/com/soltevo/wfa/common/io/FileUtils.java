package com.soltevo.wfa.common.io;

import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.validation.ValidationException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.log4j.Logger;

public class FileUtils {
	public static final Logger logger= Logger.getLogger(FileUtils.class);

	private static class ListFiles extends DirectoryWalker<File> {
		private Pattern contentPattern;

		public ListFiles(String fileNameFilterRegexp, String contentPatternStr) {
			// Directories always pass the filter so the walk descends into every level (depth
			// limit -1 means unlimited), while plain files must match the name regex to reach
			// handleFile.
			super(FileFilterUtils.or(new IOFileFilter[] {FileFilterUtils.directoryFileFilter(), new RegexFileFilter(fileNameFilterRegexp)}), -1);
			contentPattern = Pattern.compile(contentPatternStr);
		}

		@Override
		protected void handleFile(File file, int depth, Collection<File> results) throws IOException {
			LineIterator it = org.apache.commons.io.FileUtils.lineIterator(file, "UTF-8");
			try {
				while (it.hasNext()) {
					String line = it.nextLine();
					// find() needs only part of the line to match the content pattern; the file is
					// added once, at the first matching line.
					if (contentPattern.matcher(line).find()) {
						results.add(file);
						break;
					}
				}
			} finally {
				// Runs even when reading throws, so the file handle is always released.
				LineIterator.closeQuietly(it);
			}
		}

		public void list(File startDirectory, Collection<File> results) throws IOException {
			walk(startDirectory, results);
		}
	}

	public static void copyFile(final File in, final File out) throws IOException {
		// The output stream is not opened in append mode, so anything already in 'out' is replaced
		// by the copied bytes.
		final FileInputStream inStream = new FileInputStream(in);
		final FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(out, false);
		} catch (IOException e) {
			silentClose(inStream);
			throw e;
		}
		copyStream(inStream, outStream);
	}

	public static void copyStream(final FileInputStream fileInputStream, final FileOutputStream fileOutputStream) throws IOException {
		// Both channels are closed when the block ends, which also closes the streams they came
		// from.
		try ( FileChannel outChannel = fileOutputStream.getChannel();
				final FileChannel inChannel = fileInputStream.getChannel()) {
			final long size = inChannel.size();
			long position = 0;
			// transferTo can move fewer bytes than asked for, so loop until the size read at the
			// start has been copied.
			while (position < size) {
				// At most (64 * 1048576) - (32 * 1024) = 67,076,096 bytes per call.
				int MAX_COUNT=(64 * 1024 * 1024) - (32 * 1024);
				position += inChannel.transferTo(position, MAX_COUNT, outChannel);
			}
		}
	}

	/**
	 * A null argument is ignored, and a failed close is only logged at debug level, never thrown.
	 */
	public static void silentClose(final Closeable closable) {
		if (closable != null) {
			try {
				closable.close();
			} catch (final IOException e) {
				logger.debug("Failed closing a resource", e);
			}
		}
	}

	/**
	 * Gets files from 'startDirectory' matching 'fileNameFilterRegexp' (using RegexFileFilter) and containing 'contentPatternStr' (using {@link Pattern}).
	 *
	 * @param startDirectory
	 * @param fileNameFilterRegexp
	 * @param contentPatternStr
	 * @return
	 * @throws IOException
	 */
	public static Collection<File> listFiles(File startDirectory, String fileNameFilterRegexp, String contentPatternStr) throws IOException {
		ArrayList<File> entityFiles= new ArrayList<File>();
		new ListFiles(fileNameFilterRegexp, contentPatternStr).list(startDirectory, entityFiles);

		return entityFiles;
	}

	/**
	 * Loads the properties with name 'resourceName' from the 'classObject'
	 *
	 * @param classObject
	 * @param resourceName
	 * @return
	 */
	public static Properties loadProperties(final Class classObject, final String resourceName) {
		final Properties properties= new Properties();

		// A resource name without a leading '/' is resolved relative to the package of
		// 'classObject'.
		try ( InputStream inputStream=classObject.getResourceAsStream(resourceName)){
			if(inputStream==null) {
				throw new IllegalStateException("Failed to read resource '" + resourceName + "'");
			}
			properties.load(inputStream);
		} catch (IOException e) {
			// A read failure ends up as an IllegalStateException with no message and no cause.
			throw new IllegalStateException();
		}

		return properties;
	}

	/**
	 * Pairs source and destination directories by index, so 'destDirArr' needs at least as many
	 * entries as 'srcDirArr'. An existing destination entry is moved to name + "_bak" before it is
	 * overwritten. On the first IOException, every entry written so far, across all pairs, is
	 * deleted, its backup is restored, the remaining pairs are skipped, and false is returned.
	 */
	public static boolean safeDirCopy(File[] srcDirArr,File[] destDirArr){

		boolean isOperationSuccess=true;
		ArrayList<String> writtenFiles= new ArrayList<>();
		String backupFileNameSuffix = "_bak";

		for(int i=0;i<srcDirArr.length;i++) {
			File srcDir=srcDirArr[i];
			File destDir=destDirArr[i];
			File[] srcFiles = srcDir.listFiles();
			File[] destFiles = destDir.listFiles();
			if (srcFiles != null) {
				try {
					for (File srcFile : srcFiles) {
						File destFile = new File(destDir, srcFile.getName());
						String destFileAbsolutePath = destFile.getAbsolutePath();

						// Some files already exist in the destination directory, so perform
						// some more validations.
						if (destFiles!=null&& destFile.exists()) {
							if (!(isCopyRequired(srcFile, destFile))) continue;
							// commons-io refuses to move onto an existing target, so a "_bak"
							// entry left over from an earlier run makes this throw and start the
							// rollback.
							renameFileOrDir(destFile, destFileAbsolutePath + backupFileNameSuffix);
						}

						// Only paths recorded here are rolled back or have their backups removed.
						writtenFiles.add(destFileAbsolutePath);
						copyFileOrDir(srcFile, destFile);
					}
				} catch (IOException e) {
					isOperationSuccess = false;
					logger.warn("Copy failed, trying to rollback", e);
					for (String fileName : writtenFiles) {

						File fileToDel = new File(fileName);
						try {
							if (fileToDel.exists()) {
								org.apache.commons.io.FileUtils.forceDelete(fileToDel);
							}
						} catch (IOException e2) {
							logger.debug("Deleting file " + fileName + " failed", e2);
						}

						File fileToRename = new File(fileName + backupFileNameSuffix);
						try {
							if (fileToRename.exists()) {
								renameFileOrDir(fileToRename, fileName);
							}
						} catch (IOException e2) {
							logger.debug("Renaming file " + fileToRename.getAbsolutePath() + " failed", e2);
						}
					}
					break;
				}
			}
		}

		//Delete all backup files created with suffix backupFileNameSuffix.
		for(String fileName:writtenFiles){
			File fileToDel = new File(fileName + backupFileNameSuffix);
			try {
				if(fileToDel.exists()) {
					org.apache.commons.io.FileUtils.forceDelete(fileToDel);
				}
			} catch (IOException e) {
				logger.debug("Deleting backup file " + fileToDel.getAbsolutePath() +" failed", e);
			}
		}
		return isOperationSuccess;
	}

	/**
	 * Returns false only when both entries are directories with readable, parseable version files
	 * and the source version is lower. Equal versions are still copied, and any read or parse
	 * failure means the copy goes ahead.
	 */
	private static boolean isCopyRequired(File srcFile, File destFile) {

		boolean isCopyRequired=true;
		// If both source and dest are directories, then find the version of the toolkits
		// present in pack as well as in the system.
		// If the version in the system is newer, then do not copy the toolkit.
		if (srcFile.isDirectory() && destFile.isDirectory()) {
			File srcToolkitVersionFile = new File(srcFile, "wfa_toolkit_version");
			File destToolkitVersionFile = new File(destFile, "wfa_toolkit_version");
			if (srcToolkitVersionFile.exists() && destToolkitVersionFile.exists()) {
				try {
					Version srcToolkitVersion = new Version(org.apache.commons.io.FileUtils.readFileToString(srcToolkitVersionFile));
					Version destToolkitVersion = new Version(org.apache.commons.io.FileUtils.readFileToString(destToolkitVersionFile));
					if (srcToolkitVersion.compareTo(destToolkitVersion) < 0) {
						logger.info("Verison of toolkit: " + srcFile.getName() +
								" on system is newer, skipping copy of toolkit. " +
								"System version: " + destToolkitVersion.getVersionString() + " Pack version: " + srcToolkitVersion.getVersionString());
						isCopyRequired = false;
					}
				} catch (ValidationException e) {
					// Swallow this exception since this implies that the versions could not be read
					logger.debug("unable to determine toolkit version", e);
				}
				catch (IOException e) {
					// Swallow this exception since this implies that the version file could not be read
					logger.debug("unable to determine toolkit version", e);
				}
			}
		}
		return isCopyRequired;
	}

	private static void renameFileOrDir(File fileToRename, String fileName) throws IOException{
		if (fileToRename.isDirectory()) {
			org.apache.commons.io.FileUtils.moveDirectory(fileToRename, new File(fileName));
		}
		else {
			org.apache.commons.io.FileUtils.moveFile(fileToRename, new File(fileName));
		}
	}

	private static void copyFileOrDir(File srcFile, File destFile) throws IOException {
		if (srcFile.isDirectory()) {
			org.apache.commons.io.FileUtils.copyDirectory(srcFile, destFile);
		}
		else {
			org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
		}
	}

}
