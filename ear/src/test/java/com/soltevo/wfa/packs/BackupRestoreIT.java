package com.soltevo.wfa.packs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.soltevo.wfa.WfaServer;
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
    void backupOfAnOlderVersionIsRestoredThroughItsUpgradePath() throws Exception {
        String name = "older pack " + Content.SUFFIX;
        String pack = Content.pack(name, Content.command("older one " + Content.SUFFIX));
        // the topology schemes of every installation, whose object_global tables the upgrade's cache step fixes
        for (String scheme : new String[] {"storage", "vc", "cm_storage", "performance", "cm_performance"}) {
            Content.call("POST", "/schemes", "{\"name\":\"" + scheme + "\",\"prettyName\":\"Topology " + scheme
                    + "\",\"version\":{\"major\":1,\"minor\":0,\"revision\":0}}");
        }
        Answer backup = Content.call("GET", "/backups", null);
        ZipInputStream in = new ZipInputStream(new URL(backup.connection.getHeaderField("Location")).openStream());
        in.getNextEntry();
        // this server's backup as 5.0.1 stored its versions: an older main version and no kulfi branch yet
        String sql = new String(Content.read(in), StandardCharsets.ISO_8859_1).replaceFirst("'version','5.1.0.0.0'", "'version','5.0.1.0.0'")
                .replaceFirst(",\n\\(\\d+,'version.kulfi','[^']*'\\)", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("backup.sql"));
            zip.write(sql.getBytes(StandardCharsets.ISO_8859_1));
        }
        assertEquals(200, Content.call("DELETE", "/packs/" + pack, null).status);
        long logged = WfaServer.serverLog().length();

        Content.Reply restored = Content.upload("PUT", "/backups", "backupFile", "older.zip", bytes.toByteArray());
        assertEquals(200, restored.status, restored.body);
        assertTrue(Content.call("GET", "/system", null).body.contains("\"majorVersion\":\"5\",\"minorVersion\":\"1\""));
        assertTrue(Content.call("GET", "/packs/" + pack, null).body.contains("older one " + Content.SUFFIX));
        byte[] log = new byte[(int) (WfaServer.serverLog().length() - logged)];
        try (RandomAccessFile file = new RandomAccessFile(WfaServer.serverLog(), "r")) {
            file.seek(logged);
            file.readFully(log);
        }
        assertTrue(new String(log, StandardCharsets.UTF_8).matches("(?s).*About to upgrade the database following this path: "
                + "5.0.1.0.0->5.1.0.0.0->5.1.0.1.0_kulfi->5.1.0.2.0_kulfi.*Finished upgrading DB schema from '5.1.0.1.0_kulfi' to "
                + "'5.1.0.2.0_kulfi'.*"), "no upgrade path in the server log");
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
