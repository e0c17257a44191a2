/*
 * Builds a jar from a DAR directory, reads DAR jars, extracts one of their subdirectories and
 * checks signatures. Writing runs in two steps: writeManifest puts META-INF/MANIFEST.MF in the
 * source directory with the versions as main attributes, then write packs that directory and uses
 * the manifest as the jar's own. Reading opens the jar with signature checks on, and verifyDigests
 * reads every entry so those checks run. I/O failures are rethrown as DarException, except in
 * extract and verifyDigests, which throw IOException.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.dar.JarWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Writes DAR directories as jar files with the versions as manifest main attributes, reads and
 * extracts them, and checks their entries against a signing certificate.
 */
public class JarWrapperImpl implements JarWrapper {

    /**
     * JarFile.MANIFEST_NAME is META-INF/MANIFEST.MF.
     */
    private static final String MANIFEST_PATH = JarFile.MANIFEST_NAME;

    @Override
    public void writeManifest(String filePath, Set<Class<?>> rootEntityClasses, Map<String, String> versions) {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // Main attributes begin with Manifest-Version; the versions follow.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (versions != null) {
            for (Map.Entry<String, String> version : versions.entrySet()) {
                // Each key has to be a valid manifest attribute name, or putValue throws
                // IllegalArgumentException.
                attributes.putValue(version.getKey(), version.getValue());
            }
        }
        File manifestFile = new File(filePath, MANIFEST_PATH);
        // Creates META-INF under filePath if it is missing.
        manifestFile.getParentFile().mkdirs();
        try (OutputStream outputStream = new FileOutputStream(manifestFile)) {
            manifest.write(outputStream);
        } catch (IOException e) {
            throw new DarException("Failed to write the manifest in '" + filePath + "'", e);
        }
    }

    @Override
    public void write(File archiveFile, String fileLocation, Set<Class<?>> exportedEntities,
                      Map<String, String> credentials) {
        // The manifest has to be on disk first, because write looks for it in the same directory.
        writeManifest(fileLocation, exportedEntities, credentials);
        write(archiveFile, fileLocation);
    }

    @Override
    public void write(File archiveFile, String sourceLocation) {
        File sourceDir = new File(sourceLocation);
        File manifestFile = new File(sourceDir, MANIFEST_PATH);
        try (OutputStream outputStream = new FileOutputStream(archiveFile)) {
            JarOutputStream jarOutputStream;
            // If the directory holds a manifest, JarOutputStream writes it as the jar's manifest;
            // otherwise the jar gets none.
            if (manifestFile.isFile()) {
                try (InputStream manifestStream = new FileInputStream(manifestFile)) {
                    jarOutputStream = new JarOutputStream(outputStream, new Manifest(manifestStream));
                }
            } else {
                jarOutputStream = new JarOutputStream(outputStream);
            }
            // Lists regular files at every depth; directories get no entries of their own.
            for (File file : FileUtils.listFiles(sourceDir, null, true)) {
                // Relativizing URIs yields a forward-slash path such as workflows/a.xml, the form
                // jar entry names need.
                String entryName = sourceDir.toURI().relativize(file.toURI()).getPath();
                // The manifest was already written by the JarOutputStream constructor; adding it
                // again would throw ZipException for a duplicate entry.
                if (entryName.equals(MANIFEST_PATH)) {
                    continue;
                }
                jarOutputStream.putNextEntry(new JarEntry(entryName));
                FileUtils.copyFile(file, jarOutputStream);
                jarOutputStream.closeEntry();
            }
            // Writes the archive's central directory before the try closes the underlying file
            // stream; without it the jar could not be read.
            jarOutputStream.finish();
        } catch (IOException e) {
            throw new DarException("Failed to write '" + archiveFile + "' from '" + sourceLocation + "'", e);
        }
    }

    @Override
    public JarFile read(File file) {
        try {
            // true turns on signature checks, which run as each entry is read.
            return new JarFile(file, true);
        } catch (IOException e) {
            throw new DarException("Failed to read '" + file + "'", e);
        }
    }

    @Override
    public void extract(JarFile jarFile, String dirName, File targetDirectory) throws IOException {
        // Canonical form so the containment test below compares resolved paths.
        File base = targetDirectory.getCanonicalFile();
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            // Only files under dirName/ are taken; for dirName workflows, workflows/a.xml matches
            // but workflowsX/a.xml does not. The entry keeps its full name, so it lands at
            // targetDirectory/workflows/a.xml.
            if (entry.isDirectory() || !entry.getName().startsWith(dirName + "/")) {
                continue;
            }
            File target = new File(base, entry.getName()).getCanonicalFile();
            // An entry such as workflows/../../x resolves outside the target and stops the
            // extraction with IOException.
            if (!target.toPath().startsWith(base.toPath())) {
                throw new IOException("Invalid entry '" + entry.getName() + "'");
            }
            try (InputStream inputStream = jarFile.getInputStream(entry)) {
                // Creates any missing parent directories of the target.
                FileUtils.copyInputStreamToFile(inputStream, target);
            }
        }
    }

    /**
     * Reading an entry whose content does not match its signed digest throws SecurityException.
     * Every entry outside META-INF must carry the given certificate.
     */
    @Override
    public boolean verifyDigests(File darFile, Certificate certificate) throws IOException {
        // Starts true, so a jar with no entries outside META-INF verifies as true.
        boolean verified = true;
        try (JarFile jarFile = new JarFile(darFile, true)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream inputStream = jarFile.getInputStream(entry)) {
                    // The entry must be read to the end: only then is its digest checked, and only
                    // then are its certificates available.
                    IOUtils.copy(inputStream, NullOutputStream.NULL_OUTPUT_STREAM);
                }
                Certificate[] certificates = entry.getCertificates();
                // An unsigned entry has no certificates; the loop still goes on so that every
                // remaining entry is read and digest-checked.
                if (certificates == null || !Arrays.asList(certificates).contains(certificate)) {
                    verified = false;
                }
            }
        }
        return verified;
    }
}
