/*
 * Serves a DAR packed as a jar archive by opening it once in the constructor and answering
 * manifest, entry and extraction requests from that one JarFile. The archive stays open until
 * close is called, so callers use try-with-resources, as DarUtil does.
 */
package com.soltevo.wfa.dar;

import com.soltevo.wfa.dar.impl.JarWrapperImpl;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class DarFileExtractor implements DarExtractor {

	JarFile jarFile;
    JarWrapper jarWrapper = new JarWrapperImpl();

	public DarFileExtractor(File darFile) {
        // The archive is opened here and stays open for the object's lifetime, so it must be
        // released through close.
        jarFile = jarWrapper.read(darFile);

	}

	@Override
	public void extractDir(String dirName, File targetDir) {
        try {
            jarWrapper.extract(jarFile,dirName,targetDir);
        } catch (Exception e) {
            throw new DarException(
                    "Could not extract " + dirName + " from file "+ jarFile.getName() + " to directory "+ targetDir, e);
        }
    }

    @Override
    public void close() {
        try {
            jarFile.close();

        } catch (Exception e) {
            throw new DarException("Could not close jar file "+jarFile.getName(),e);
        }

    }

    @Override
    public  Manifest getManifest() {
        try {
            return jarFile.getManifest();
        } catch (Exception e) {
            throw new DarException("Could not get manifest from dar file "+jarFile.getName(),e);

        }
    }

    @Override
    public InputStream getEntityInputStream(String entityName) {
        JarEntry jarEntry = jarFile.getJarEntry(entityName);
        // A missing entry yields null rather than an exception, matching the directory extractor
        // so callers can check for optional files such as the pack info.
        if (jarEntry == null) {
            return null;
        }
        try {
           return jarFile.getInputStream(jarEntry);
        } catch (Exception e) {
            throw new DarException("Could not open entry "+entityName+" from file "+jarFile.getName(),e);
        }
    }

    @Override
    public List<String> getEntityNames() {
        List<String> entityNames = new ArrayList<>();
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry jarEntry = entries.nextElement();
            // Unlike the directory variant, entries in subfolders are included, because jar entry
            // names carry their full path; DarUtil.isWFAEntity filters on that whole name, so
            // "toolkit/x.xml" is dropped by its prefix.
            if (!jarEntry.isDirectory() && DarUtil.isWFAEntity(jarEntry.getName())) {
                entityNames.add(jarEntry.getName());
            }
        }
        return entityNames;
    }
}
