package com.soltevo.wfa.packs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.soltevo.wfa.WfaServer.Answer;

/**
 * /rest/backups: a backup (MariaDB dump zipped) downloaded, the content deleted, and the backup restored brings it
 * back; a backup of an unsupported version is refused before anything changes.
 */
class BackupRestoreIT {

    @Test
    void restoredBackupGivesBackTheDeletedPack() throws Exception {
        String name = "backup pack " + Content.SUFFIX;
        String pack = Content.pack(name, Content.command("backup one " + Content.SUFFIX));

        Answer backup = Content.call("GET", "/backups", null);
        assertEquals(303, backup.status, backup.body);
        byte[] zip = Content.read(new URL(backup.connection.getHeaderField("Location")).openStream());

        assertEquals(200, Content.call("DELETE", "/packs/" + pack, null).status);
        Content.Reply restored = Content.upload("PUT", "/backups", "backupFile", "made.zip", zip);
        assertEquals(200, restored.status, restored.body);
        assertTrue(restored.body.contains("Pack with name '" + name + "' and version '1.0.0' was added"), restored.body);
        assertTrue(Content.call("GET", "/packs/" + pack, null).body.contains("backup one " + Content.SUFFIX));
    }

    @Test
    void backupOfAnUnsupportedVersionIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("backup.sql"));
            zip.write("INSERT INTO `global_config` VALUES (1,'version','3.0.0.0.0');\n".getBytes(StandardCharsets.UTF_8));
        }
        Content.call("GET", "/packs", null);
        Content.Reply refused = Content.upload("POST", "/backups", "backupFile", "old.zip", bytes.toByteArray());
        assertEquals(400, refused.status, refused.body);
        assertTrue(refused.body.contains("backup can be restored is 4.1.0.0.0 or later"), refused.body);
    }
}
