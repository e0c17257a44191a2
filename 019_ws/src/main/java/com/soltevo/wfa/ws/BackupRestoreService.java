/*
 * Exposes one SOAP operation, in RPC/literal style and open only to the "backup" role, that writes
 * a database backup to a caller-chosen path. The path is split into a file name and a parent
 * directory. The parent directory is created if it is missing, and both parts are handed to the
 * injected backuper, whose returned file path is sent back to the caller.
 */
package com.soltevo.wfa.ws;

import com.soltevo.wfa.backupandrestore.DbBackuper;
import com.soltevo.wfa.common.WfaException;

import java.io.File;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@Stateless
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC, use = SOAPBinding.Use.LITERAL)
@RolesAllowed("backup")
public class BackupRestoreService {

	@EJB
	private DbBackuper dbBackuper;

	/**
	 * Backup the database to disk.
	 *
	 * @param fullFileName can be for example : c:\backups\today\now
	 * @return The full path to which the backup was saved
	 */
	@WebMethod(action="backup")
	@WebResult(name="fileName")
	public String backup(@WebParam(name="fullFileName") String fullFileName){
		File file = new File(fullFileName);
		createParentFolderIfNotExists(file);
		// The name and the directory are passed separately: on Windows, c:\backups\today\now
		// yields the name "now" and the parent c:\backups\today.
		File backUpFile = dbBackuper.backup(false, file.getName(), file.getParent());
		return backUpFile.getPath();
	}

	/**
	 * Rejects a bare name with no parent, such as "now", with a WfaException, because the backup
	 * needs a directory. Otherwise mkdirs creates the missing parent together with any missing
	 * intermediate directories.
	 */
	private void createParentFolderIfNotExists(File file){
		if ( file.getParentFile() == null ){
			throw new WfaException("Please provide a full valid file location e.g : c:\\backups\\today\\now ");
		}
		if (!file.getParentFile().exists() ){
			file.getParentFile().mkdirs();
		}
	}

}
