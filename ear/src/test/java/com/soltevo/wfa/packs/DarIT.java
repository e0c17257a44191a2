package com.soltevo.wfa.packs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.soltevo.wfa.WfaServer;

/**
 * /rest/dars: a file that is no DAR and a DAR of an unsupported version are refused; a DAR of this version reaches
 * the licence check, where import, preview and export end without a licence.
 */
class DarIT {

    static byte[] dar(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\r\ndar-version: " + version + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    void darsAreCheckedForFormatAndVersionThenForTheLicence() throws Exception {
        WfaServer.start();
        Content.Reply notDar = Content.upload("PUT", "/dars", "dar", "notes.dar", "not a dar".getBytes(StandardCharsets.UTF_8));
        assertTrue(notDar.body.contains("zip END header not found"), notDar.body);

        Content.Reply old = Content.upload("POST", "/dars", "dar", "old.dar", dar("3.0.0.0.0"));
        assertTrue(old.body.contains("The supported WFA version from which a .dar file can be imported is 4.1.0.0.0"), old.body);

        assertEquals("Missing license", Content.upload("PUT", "/dars", "dar", "made.dar", dar("5.1.0.0.0")).body);
        assertTrue(Content.upload("POST", "/dars/entity_info", "dar", "made.dar", dar("5.1.0.0.0")).body.contains("Missing license"));
        assertEquals("Missing license", Content.call("GET", "/dars?filename=all" + Content.SUFFIX, null).body);
    }
}
