/*
 * Reads a DAR's manifest, entity entries and folders, whether stored as a jar or a directory;
 * callers must close it after use.
 */
package com.soltevo.wfa.dar;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.jar.Manifest;

public interface DarExtractor extends Closeable {

    public void extractDir(String dirName, File targetDir);
     public Manifest getManifest();
    public InputStream getEntityInputStream(String entityName);
    public List<String> getEntityNames();
}
