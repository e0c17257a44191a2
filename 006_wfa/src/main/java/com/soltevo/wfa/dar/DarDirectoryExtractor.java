/*
 * Serves a DAR that has been unpacked into a plain directory, reading its manifest, entity XML
 * files and subfolders straight from the file system. DarUtil.getDarExtractor picks this class
 * when the given file is a directory, so it answers the same calls as the jar-backed extractor.
 */
package com.soltevo.wfa.dar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;

public class DarDirectoryExtractor implements DarExtractor {

    File directoryFile;

    public DarDirectoryExtractor(File darFile) {
        this.directoryFile = darFile;

    }

    @Override
    public void extractDir(String dirName, File targetDir)  {
        File srcDirFile = new File(directoryFile, dirName);
        File destDirFile = new File(targetDir, dirName);
        try {
            // A missing source folder is skipped without error, so callers can ask for folders
            // that a given DAR may not contain.
            if(srcDirFile.exists())
                FileUtils.copyDirectory(srcDirFile, destDirFile);
        } catch (Exception e) {
            throw new DarException(
                    "Could not extract " + dirName + " from file " + directoryFile.getName() + " to directory " + targetDir, e);
        }
    }

    /**
     * Nothing is held open between calls, so there is nothing to release; the method exists so the
     * class works in try-with-resources.
     */
    @Override
    public void close() {

    }

    @Override
    public Manifest getManifest() {
        File manifestFile = new File(directoryFile,"META-INF/MANIFEST.MF");
        try {
            try (FileInputStream fileInputStream = new FileInputStream(manifestFile)) {
                return new Manifest(fileInputStream);
            }
        } catch (Exception e) {
            throw new DarException("Could not get manifest from dar file " + directoryFile.getName(), e);
        }
    }

    @Override
    public InputStream getEntityInputStream(String entityName) {
        File entityFile = new File(directoryFile,entityName);
        // Returning null for an absent file matches the jar extractor, and retrievePackInfoDetails
        // treats null as no pack info.
        if(!entityFile.exists()) {
            return null;
        }
        try {
            return new FileInputStream(entityFile);
        } catch (Exception e) {
            throw new DarException("Could not open entry " + entityName + " from file "+ directoryFile.getName(), e);
        }
    }

    @Override
    public List<String> getEntityNames() {
        FilenameFilter fileNameFilter =  new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                File file = new File(dir, fileName);
                // Only names directly in the root folder are listed and subfolders are not
                // searched, so entity files nested below the root are not returned.
                return !file.isDirectory() && DarUtil.isWFAEntity(fileName);
            }
        };
        return Arrays.asList(directoryFile.list(fileNameFilter));
    }


}
