/*
 * Backs a page that backs up the WFA database for download and restores it from an uploaded file.
 * backup gets a file from DbBackuper and stores a download URL, which clearDownloadUrl drops on a
 * render-response phase event. restoreAndUpgrade copies the upload to a temp file, restores it,
 * runs DbUpgrader, writes the system id if missing and re-applies the logged-in user, with
 * services stopped meanwhile. Failures and warnings are logged and shown as faces messages, not
 * thrown.
 */
package com.soltevo.wfa;

import com.soltevo.wfa.backupandrestore.BackupAndRestoreException;
import com.soltevo.wfa.backupandrestore.DbBackuper;
import com.soltevo.wfa.backupandrestore.DbRestorer;
import com.soltevo.wfa.backupandrestore.SystemIdHandler;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.service.ServiceManager;
import com.soltevo.wfa.upgrade.DbUpgrader;
import com.soltevo.wfa.upgrade.UpgradeException;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UsersDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ejb.EJB;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;

import org.apache.log4j.Logger;
import org.apache.myfaces.custom.fileupload.UploadedFile;

public class UpgradeManagerBean {

	private static Logger logger = Logger.getLogger(UpgradeManagerBean.class);
	
	@EJB
	private DbBackuper dbBackuper;
	
	@EJB
	private DbRestorer dbRestorer;
	
	@EJB
	private DbUpgrader dbUpgrader;
	
	@EJB
	private UsersDao usersDao;
	
	@EJB
	private ServiceManager serviceManager;
	
	private UploadedFile uploadedFile;

	private String downloadUrl;
	private boolean upgradePreCanned = true;
	private boolean backupConfigurationOnly;
	
	public void backup() {
		try {
			File backupFile = dbBackuper.backup(backupConfigurationOnly);
			// For a backup file named db.sql this yields "0; url=/download/db.sql", a zero delay
			// followed by a path that RedirectionNavigationHandler turns into a redirect.
			downloadUrl = "0; url=" + RedirectionNavigationHandler.DOWNLOAD_PREFIX+backupFile.getName();
		} catch (BackupAndRestoreException e) {
			logger.error("Failed to backup WFA database.", e);
			JsfUtils.errorMessage("Failed to backup WFA database. Reason:" + e.getMessage());
		}

	}

	public void restoreAndUpgrade() {

		if (uploadedFile == null) {
			logger.warn("Restore clicked while no file was selected");
			JsfUtils.errorMessage("No file selected, please select a file to restore and click restore again");
			return;
		}

		// Once services are stopped, every path restarts them: the first catch does so before
		// returning, and the finally block covers the upgrade stage.
		serviceManager.stop();
		// Read before the restore replaces the database, so this user can be written back
		// afterwards.
		User currentUser = usersDao.getCurrentUser();
		SystemIdHandler systemIdHandler;
		
		try {
			File copyOfUploadedFile = saveInTempFile(uploadedFile);
			systemIdHandler = dbRestorer.restore(copyOfUploadedFile);
		} catch (Exception e) {
			// false selects the "Failed restoring" headline, covering both the temp-file copy and
			// the restore itself.
			handleUpgradeFailure(e, false);
			serviceManager.start();
			return;
		}
		
		try {
			// Runs only after a successful restore; a null result means success, anything else is
			// reported as a warning.
			String warnMessage = dbUpgrader.upgrade(upgradePreCanned);
			systemIdHandler.writeIfMissingAfterOldDbRestore();
			makeSureTheCurrentUserExistsAfterRestore(currentUser);
			
			if (warnMessage == null) {
				JsfUtils.successMessage("Successfully restored WFA's database from file: " +	uploadedFile.getName());
			} else {
				handleUpgradeWarning(warnMessage);
			}
		} catch (Exception e) {
			handleUpgradeFailure(e, true);
		} finally {
			serviceManager.start();
		}
	}
	
	/**
	 * The flag picks the headline: true for a failure after the restore succeeded, false for one
	 * during copy or restore; the exception text goes in a separate message.
	 */
	private void handleUpgradeFailure(Exception e, boolean failedInPreCanned) {
		String failedToRestoreMessage;

		if (failedInPreCanned) {
			failedToRestoreMessage = "Failed upgrading certified content when restoring '" + uploadedFile.getName() + "'";
		} else {
			failedToRestoreMessage = "Failed restoring '" + uploadedFile.getName() + "'";
		}

		String reasonMessage = "Caused by " + e.getMessage();
		logger.error(failedToRestoreMessage + " " + reasonMessage, e);
		JsfUtils.errorMessage(failedToRestoreMessage);
		JsfUtils.errorMessage(reasonMessage);
		JsfUtils.errorMessage("Important: The DB state may be inconsistent");
	}
	
	private void handleUpgradeWarning(String warning) {
		JsfUtils.warnMessage("Warning:");
		JsfUtils.warnMessage("Upgrade of cache data was not completed when restoring '" + uploadedFile.getName() + "'");
		JsfUtils.warnMessage("Please reset the cache of all data sources and acquire them prior to any preview or execution");
	}

	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	/**
	 * Only an event for the render-response phase clears the URL; events for other phases leave it
	 * set.
	 */
	public void clearDownloadUrl(final PhaseEvent phaseEvent) {
		if (PhaseId.RENDER_RESPONSE.equals(phaseEvent.getPhaseId())) {
			this.downloadUrl = null;
		}
	}

	/**
	 * If the name is absent, the captured user is saved with its id reset to 0; if present, the
	 * stored user gets the captured password, except a user named UNKNOWN, which is left
	 * untouched.
	 */
	private void makeSureTheCurrentUserExistsAfterRestore(User currentUser) {
		logger.info("Checking if the user '" + currentUser.getName() + "' exist in the new database");
		User userFromDb = usersDao.getUserByName(currentUser.getName());
		
		if (userFromDb == null) {
			logger.info("User '" + currentUser.getName() + "' does not exist, adding it to the database");
			currentUser.setId(0);
			usersDao.saveUser(currentUser, true);
		} else {
			if (!"UNKNOWN".equals(currentUser.getName())) {
				logger.info("User '" + currentUser.getName() + "' exist, updating its password");
				userFromDb.setPassword(currentUser.getPassword());
				usersDao.saveUser(userFromDb, true);
			}
		}
	}
	
	/**
	 * Copies the upload in 2 MiB chunks into a temp file under ExecutionUtils' temp directory,
	 * creating it if absent; if that fails, an error message is posted and null returned.
	 * IOExceptions become UpgradeException.
	 */
	private static File saveInTempFile(UploadedFile uploadedFile) throws UpgradeException {
		try {
			int COPY_BUFFER_SIZE = 2 * 1024 * 1024;
			File directoryForTempFiles = ExecutionUtils.getTempDir();
			if (!directoryForTempFiles.exists() && !directoryForTempFiles.mkdir()) {
				JsfUtils.errorMessage("Could not create folder: '" + directoryForTempFiles.getPath() + "'");
				return null;
			}
			File tmpFile = File.createTempFile("tmp_", fileName(uploadedFile), directoryForTempFiles);
			tmpFile.deleteOnExit();
			try (final InputStream source = uploadedFile.getInputStream();
					final OutputStream dest = new FileOutputStream(tmpFile);) {
				int bytesRead;
				byte[] copyBuffer = new byte[COPY_BUFFER_SIZE];
				while ((bytesRead = source.read(copyBuffer)) != -1) {
					dest.write(copyBuffer, 0, bytesRead);
				}
			}
			return tmpFile;
		} catch (IOException e) {
			throw new UpgradeException("Failed to copy loaded file into a temporary file", e);
		}
	}

	/**
	 * Uses the upload name's last path element as the temp file suffix, so "backups/db.sql" gives
	 * "db.sql"; names shorter than 3 characters get "tmp_" prepended, so "ab" becomes "tmp_ab".
	 */
	private static String fileName(UploadedFile uploadedFile) {
		String fileName = new File(uploadedFile.getName()).getName();
		if (fileName.length() < 3) {
			fileName = "tmp_" + fileName;
		}
		return fileName;
	}

	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}

	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public boolean isBackupConfigurationOnly() {
		return backupConfigurationOnly;
	}

	public void setBackupConfigurationOnly(boolean backupConfigurationOnly) {
		this.backupConfigurationOnly = backupConfigurationOnly;
	}

	public boolean isUpgradePreCanned() {
		return upgradePreCanned;
	}

	public void setUpgradePreCanned(boolean upgradePreCanned) {
		this.upgradePreCanned = upgradePreCanned;
	}
}
