/*
 * Writes DARs with JarWrapperImpl from a small directory and reads them back through DarUtil. The
 * tests check version maps, entity names, the case with no versions written, and signature
 * checking. Each check that can run on both the jar and its source directory runs on both, since
 * DarUtil accepts either form.
 */
package com.soltevo.wfa.dar.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.dar.DarExtractor;
import com.soltevo.wfa.dar.DarUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DarManifestTest {

    @TempDir
    Path temp;

    /**
     * Lays out one entity file beside dependencies.xml and pack-info.xml; only Scheme_a.xml is
     * later listed as an entity name.
     */
    private File darDirectory() throws Exception {
        File dir = Files.createDirectories(temp.resolve("dar")).toFile();
        Files.write(new File(dir, "Scheme_a.xml").toPath(), "<scheme/>".getBytes("UTF-8"));
        Files.write(new File(dir, "dependencies.xml").toPath(), "<dependencies/>".getBytes("UTF-8"));
        Files.write(new File(dir, "pack-info.xml").toPath(), "<pack/>".getBytes("UTF-8"));
        return dir;
    }

    @Test
    void versionsWrittenToJarOrDirectoryAreReadBack() throws Exception {
        Map<String, String> versions = new HashMap<>();
        versions.put("dar-version", "5.1.0.0.0");
        versions.put("dar-version-hummus", "4.2.0.3.0");
        File dir = darDirectory();
        File jar = temp.resolve("x.dar").toFile();
        new JarWrapperImpl().write(jar, dir.getAbsolutePath(), EntityImporterImpl.getAllRootClasses(), versions);

        // Each dashed key comes back dotted, so dar-version-hummus becomes dar.version.hummus, and
        // dar-version is also kept under its own name.
        Map<String, String> expected = new HashMap<>();
        expected.put("dar.version", "5.1.0.0.0");
        expected.put("dar.version.hummus", "4.2.0.3.0");
        expected.put("dar-version", "5.1.0.0.0");
        for (File dar : Arrays.asList(jar, dir)) {
            assertEquals(expected, DarUtil.getDarVersions(dar));
            assertEquals("5.1.0.0.0", DarUtil.getDarVersion(dar));
            try (DarExtractor extractor = DarUtil.getDarExtractor(dar)) {
                assertEquals(Arrays.asList("Scheme_a.xml"), extractor.getEntityNames());
            }
        }
    }

    @Test
    void missingManifestGivesNoVersionInJarAndFailsInDirectory() throws Exception {
        File dir = darDirectory();
        File jar = temp.resolve("bare.dar").toFile();
        // The two-argument write records no versions. The jar then yields null, while reading
        // versions from the directory throws DarException.
        new JarWrapperImpl().write(jar, dir.getAbsolutePath());

        assertNull(DarUtil.getDarVersion(jar));
        assertEquals(null, DarUtil.getDarVersions(jar).get("dar-version"));
        assertThrows(DarException.class, () -> DarUtil.getDarVersions(dir));
    }

    @Test
    void unsignedDarIsNotVerifiedByTheSigningCertificate() throws Exception {
        File jar = temp.resolve("unsigned.dar").toFile();
        // Written with no root classes and no versions, and never signed.
        new JarWrapperImpl().write(jar, darDirectory().getAbsolutePath(), null, null);
        Certificate certificate;
        // Loads the X.509 certificate bundled with DARImpl's resources to check the jar against
        // it.
        try (InputStream in = DARImpl.class.getResourceAsStream("/com/soltevo/wfa/dar/key/public.cert")) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // verifyDigests returns false for a jar that carries no signature.
        assertFalse(new JarWrapperImpl().verifyDigests(jar, certificate));
    }
}
