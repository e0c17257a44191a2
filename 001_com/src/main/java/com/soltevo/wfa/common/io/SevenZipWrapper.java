package com.soltevo.wfa.common.io;

import com.soltevo.wfa.common.WfaException;

import java.io.File;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

public class SevenZipWrapper {
	private static final Logger LOGGER = Logger.getLogger(SevenZipWrapper.class);
	private File archiveFile;
	private String sevenZipExec;

	/**
	 * Picks 7za.exe on Windows and 7za elsewhere from ExecutionUtils.getBinDir(). Throws
	 * WfaException when that file does not exist.
	 */
	public SevenZipWrapper(File archiveFile) {
		this.archiveFile= archiveFile;

		// Determine the name of the 7z command
		String sevenZipCmd=null;
		if (SystemUtils.IS_OS_WINDOWS) {
			sevenZipCmd="7za.exe";
		}
		else {
			sevenZipCmd="7za";
		}

		File sevenZipExecFile= new File(ExecutionUtils.getBinDir(), sevenZipCmd);
		if(!sevenZipExecFile.exists()) {
			throw new WfaException("Packer '" + sevenZipExecFile + "' doesn't exit");
		}

		sevenZipExec=sevenZipExecFile.getAbsolutePath();
	}

	/**
	 * Add a file to the archive
	 *
	 * @param file
	 */
	public void addFile(File file) {
		add(file, null);
	}

	/**
	 * Add a directory to the archive
	 *
	 * @param dir
	 */
	public void addDirectory(File dir) {
		addDirectory(dir, null);
	}

	/**
	 * Add the files matching 'pattern' and all of it's sub directories.
	 * The path must be relative to 'dir' and contain the wild-cards '*' and '?'
	 * For example: *_dep_*
	 *
	 * @param dir
	 * @param pattern
	 */
	public void addDirectory(File dir, String pattern) {
		if(!dir.isDirectory()) {
			throw new WfaException("'" + dir + "' isn't a directory");
		}

		add(dir, pattern==null ? null : "/" + pattern);
	}

	/**
	 * A null pattern adds 'path' itself. "-xr!*.7z" keeps .7z files in any subdirectory out of the
	 * archive, and "-bd" turns off the progress indicator.
	 */
	private void add(File path, String pattern) {
		String fullPath= path.getAbsolutePath();
		if (pattern!=null) {
			fullPath+=pattern;
		}

		File tempDir = new File(ExecutionUtils.getJBossHome(), "/standalone/tmp/wfa");

		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				// -ssw -> also compress files that are open for writing
				ExecutionUtils.executeCliCommand(sevenZipExec,
						new String[] {"-bd", "-ssw", "-xr!*.7z", "a", archiveFile.getAbsolutePath(), fullPath});
			}
			else {
				//-w -> workdir where all temp files to be created
				ExecutionUtils.executeCliCommand(sevenZipExec,
						new String[] {"-bd", "-xr!*.7z", "-l", "a", "-w"+tempDir.getAbsolutePath(), archiveFile.getAbsolutePath(), fullPath});
			}
		} catch (Exception e) {
			throw new WfaException("Failed adding '" + fullPath + "' to '" + archiveFile + "'",e);
		}
	}

	/**
	 * Lists the contents of 'archiveFile'
	 *
	 * @return
	 */
	public String listContents() {
		try {
			// Returns the listing text printed by 7-Zip's "l" command.
			return ExecutionUtils.executeCliCommand(sevenZipExec, new String[] {"l", archiveFile.getAbsolutePath()});
		} catch (Exception e) {
			throw new WfaException("Failed listing the contents of '" + archiveFile + "'",e);
		}
	}

	/**
	 * Extract the files in the archive matching 'fileNamePattern' to 'targetDir'.
	 * 'fileNamePattern' is a wildcard pattern such as: Report_*.csv
	 *
	 * @param fileNamePattern
	 * @param targetDir
	 */
	public void extract(String fileNamePattern, File targetDir) {
		try {
			ExecutionUtils.executeCliCommand(sevenZipExec,
					new String[] {"-bd", "-o" + targetDir.getAbsolutePath(), "x", archiveFile.getAbsolutePath(), fileNamePattern});
		} catch (Exception e) {
			throw new WfaException("Failed extracting '" + fileNamePattern + "' from '" + archiveFile + "' to '" + targetDir + "'",e);
		}
	}

	/**
	 * Extract the files in the archive matching 'fileNamePattern' to 'targetDir'.
	 * 'fileNamePattern' is a wildcard pattern such as: Report_*.csv
	 * To extract .tgz support, need to extract with this package and then extract the tar with same package
	 * this method does both operation in same function call.
	 * @param fileNamePattern
	 * @param targetDir
	 */
	public void extractTgz(String fileNamePattern, File targetDir) {
		try {
			// The first pass unpacks the outer compression. The second reads the inner tar, e.g.
			// /x/pack.tgz gives /x/pack.tgz.dir/pack.tar, and extracts only entries matching
			// 'fileNamePattern'.
			ExecutionUtils.executeCliCommand(sevenZipExec, new String[] {"-bd", "-o" + targetDir.getAbsolutePath(), "x", archiveFile.getAbsolutePath()});
			ExecutionUtils.executeCliCommand(sevenZipExec, new String[] {"-bd", "-o" + targetDir.getAbsolutePath(), "x", archiveFile.getAbsolutePath() + ".dir" +
					File.separator + archiveFile.getName().substring(0, archiveFile.getName().lastIndexOf(".")) + ".tar", fileNamePattern});
		} catch (Exception e) {
			// Unlike extract(), failures here are only logged, never thrown.
			LOGGER.info("Warning extract from tar file: " + e.getMessage());
		}
	}
}
