/*
 * REST endpoints that back up the database and restore it from an uploaded file. A restore upload
 * is saved to a temp file through the base helpers and handed to restoreAndUpgrade, and the temp
 * file is deleted whatever the outcome. restoreAndUpgrade validates the file, stops services,
 * restores, upgrades and restarts. A backup writes a file through DbBackuper and redirects the
 * client to it. Full backups and every restore also need the current user's role type to be
 * Architect or Admin.
 */
package com.soltevo.wfa.rs.backup;

import com.soltevo.wfa.backupandrestore.BackupAndRestoreException;
import com.soltevo.wfa.backupandrestore.DbBackuper;
import com.soltevo.wfa.backupandrestore.DbRestorer;
import com.soltevo.wfa.backupandrestore.InstalledPackHandler;
import com.soltevo.wfa.backupandrestore.SystemIdHandler;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.service.ServiceManager;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.UnauthorizedRestCallException;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.upgrade.DbUpgrader;
import com.soltevo.wfa.upgrade.UpgradersRegistry;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Api(
        value = "BackupResource",
        tags = "System:Backups",
        description = "Operations about WFA database backup and restore"
)
@Path("/backups")
public class BackupResource extends AbstractBackupResource {
    @EJB private DbBackuper dbBackuper;
    @EJB private DbRestorer dbRestorer;
    @EJB private DbUpgrader dbUpgrader;
    @EJB private UsersDao usersDao;
    @EJB private ServiceManager serviceManager;
    @EJB private PackDao packDao;

    public BackupResource() {
        SessionUtil.injectDependencies(this);
    }

    @RolesAllowed({ "architect", "backup" })
    public DbBackuper getDbBackuper() {
        return dbBackuper;
    }

    /**
     * Restores the resources from the specified external backup file
     */
    @PUT
    @RolesAllowed({"architect"})
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @ApiOperation(
            value = "Restores the resources from external backup file",
            notes = "Input must be in multipart/form-data format. The KeyName for backup file in the form data must be \"backupFile\"." +
                    "<br>On success, response will have no content, in case of failure response has the error message." +
                    "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>"
    )
    public Response restoreFromExternalBackup(@ApiParam("The backup file with KeyName as \"backupFile\"") MultipartFormDataInput input,
                                              @ApiParam("Whether to perform a full restore, If this parameter is true while specifying a normal backup file, normal backup will be performed, " +
                                                      "similarly if this parameter is false and a full backup file is specified, a normal backup will be performed") @QueryParam("full") String comprehensive) {
        // On top of the architect role required by the annotation, the stored role type must be
        // Architect or Admin. The check runs before the upload is read, so a rejected call creates
        // no temp file.
        User currentUser = usersDao.getCurrentUser();

        if (currentUser.getUserRoleType() != UserRoleType.Architect &&
                currentUser.getUserRoleType() != UserRoleType.Admin) {
            throw new UnauthorizedRestCallException("Current user ('" + currentUser.getName() + ") does not enough privileges to restore backups");
        }

        InputPart inputPart = extractInputPartFromFormDataByName(input, "backupFile");
        String fileName = getFileNameFromHeadersMap(inputPart.getHeaders());
        File tempFile = saveInputPartToTempFile(inputPart, fileName);
        String warning;
        try {
            // Boolean.parseBoolean returns false for null, for empty input and for anything other
            // than a case-insensitive "true". Leaving out the full parameter therefore means a
            // normal restore.
            warning = restoreAndUpgrade(tempFile, fileName, Boolean.parseBoolean(comprehensive));
        } finally {
            // Deleted in finally, so a failed restore still removes the uploaded copy.
            tempFile.delete();
        }
        KeyAndValuePair keyAndValuePair = new KeyAndValuePair("200", null);
        if(warning != null){
            //differentiate between pack re-install warning and other warnings
            if(warning.startsWith("\n\nWFA has detected the following changes on the installed packs after the restore operation.\nPlease re-install the packs with the required version from the store if necessary.\n\n")){
                keyAndValuePair.setValue(warning);
            }else{
                keyAndValuePair.setValue("Upgrade of cache data was not completed when restoring: " + fileName
                        + ". Please reset the cache of all data sources and acquire them prior to any preview or execution. Warning Message: "
                        + warning);
            }
        }

        // No warning gives 204 No Content. Any warning gives 200 with the pair whose key is "200".
        return warning == null ? Response.noContent().build() : Response.status(Response.Status.OK).entity(keyAndValuePair).build();
    }

    /**
     * Restores the resources from the specified external backup file
     */
    @POST
    @RolesAllowed({"architect"})
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @ApiOperation(
            value = "Restores the resources from external backup file",
            notes = "Input must be in multipart/form-data format. The KeyName for backup file in the form data must be \"backupFile\"." +
                    "<br>On success, response will have no content, in case of failure response has the error message." +
                    "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>"
    )
    public Response restoreFromExternalBackupPost(@ApiParam("The backup file with KeyName as \"backupFile\"") MultipartFormDataInput input,
                                                  @ApiParam("Whether to perform a full restore, If this parameter is true while specifying a normal backup file, normal backup will be performed, " +
                                                          "similarly if this parameter is false and a full backup file is specified, a normal backup will be performed.") @QueryParam("full") String comprehensive) {
        // Handles POST through the same method, so the role check, the temp file cleanup and the
        // response rules are identical.
        return restoreFromExternalBackup(input, comprehensive);
    }

    /**
     * Backup the resources to local file
     */
    @GET
    @RolesAllowed({ "architect", "backup" })
    @ApiOperation(
            value = "Backup the resources to local file",
            notes = "Response with URL of backup file to be downloaded." +
                    "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>"
    )
    public Response backupAndLinkToLocalFile(@ApiParam("Whether to perform a full backup. Full backup includes application configuration data along with normal backup content." +
            "<br> NOTE: Full backup contains the credentials of the storage systems added into WFA. Restoring this backup will provide access to all the storage systems.") @QueryParam("full") String comprehensive) {
        File backupFile;
        User currentUser = usersDao.getCurrentUser();

        // Uses the same parseBoolean rule. A normal backup needs only the annotation's architect
        // or backup role. A full backup adds the Architect/Admin check, since it carries
        // configuration and storage credentials.
        if (Boolean.parseBoolean(comprehensive)) {
            if (currentUser.getUserRoleType() != UserRoleType.Architect &&
                    currentUser.getUserRoleType() != UserRoleType.Admin) {
                throw new UnauthorizedRestCallException("Current user ('" + currentUser.getName() + ") does not have enough privileges to take full backups.");
            }
            backupFile = dbBackuper.comprehensiveBackup();
        } else {
            backupFile = dbBackuper.backup(false);
        }

        // Only the backup's file name is returned, and the client follows the redirect to download
        // it.
        return generateRedirectResponseToFile(backupFile.getName());
    }

    /**
     * Returns the merged warning text, or null when neither the upgrade nor the pack comparison
     * reports anything. The steps run in order: validate, stop services, snapshot users and packs,
     * restore, upgrade, repair users and system id, start services.
     */
    private String restoreAndUpgrade(File restoreFile, String fileName, boolean comprehensive) {
        String warnMessage;
        try {
            try {
                // If no upgrade path can be worked out for the file, the request fails as invalid
                // before services stop or any data changes.
                dbUpgrader.getUpgradePath(restoreFile, UpgradersRegistry.ArtifactType.BACKUP);
            } catch (Exception e) {
                throw new InvalidRequestException("Failed restoring: " + fileName + "\nCaused by: " + e.getMessage(), e);
            }
            // Services stay stopped while the database is replaced. The outer finally restarts
            // them on every path, including a validation failure that happens before this line.
            serviceManager.stop();
            // Read before the restore replaces the data, so these users can be put back in the
            // finally block below.
            List<User> nonUpgradeableUsers = usersDao.getNonUpgradeableUsers();
            InstalledPackHandler installedPackHandler = new InstalledPackHandler(packDao);
            // Records the installed packs now so that getListOfPackMismatches can compare them
            // with the restored state afterwards.
            installedPackHandler.readPackListBeforeRestore();

            SystemIdHandler systemIdHandler;
            try {
                // Returns the handler used at the end to write the system id. A failure here is
                // reported with a note that the database may be inconsistent.
                systemIdHandler = comprehensive ? dbRestorer.comprehensiveRestore(restoreFile) : dbRestorer.restore(restoreFile);
            } catch (Exception e) {
                throw new BackupAndRestoreException("Failed restoring: " + fileName + "\nCaused by: " + e.getMessage() + "\nImportant: The DB state may be inconsistent", e);
            }

            try {
                warnMessage = dbUpgrader.upgrade();
                String packWarnings = installedPackHandler.getListOfPackMismatches();
                // Merge example: an upgrade warning U and pack text P give U followed by P. P
                // alone gives P, and neither leaves warnMessage null.
                if (warnMessage != null) {
                    if (packWarnings != null) {
                        //If upgrade result with warning and also there are installed pack mismatch -> concatenate warning messages
                        warnMessage += packWarnings;
                    }
                } else if (packWarnings != null) {
                    //If upgrade completed but there are installed pack mismatch -> set packWarnings as warnMessage
                    warnMessage = packWarnings;
                }
            } catch (Exception e) {
                throw new BackupAndRestoreException("Failed upgrading: " + fileName + "\nFailed upgrading certified content. Caused by: " + e.getMessage(), e);
            } finally {
                try {
                    // Runs even when the upgrade throws. An exception thrown here replaces any
                    // exception from the upgrade.
                    usersDao.makeSureNonUpgradeableUsersExistsAfterRestore(nonUpgradeableUsers);
                } catch (Exception e) {
                    throw new BackupAndRestoreException("Failed to restore non-upgradable users. Caused by: " + e.getMessage() + "\nImportant: The DB state may be inconsistent. ", e);
                }

                // Reached only after a successful restore, so systemIdHandler is always assigned
                // here. It is skipped if re-adding the users throws.
                systemIdHandler.writeIfMissingAfterOldDbRestore();
            }
        } finally {
            serviceManager.start();
        }

        return warnMessage;
    }

}
