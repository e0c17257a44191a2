package com.soltevo.wfa.dar;

import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

/**
 * Interface for writing JAR files and provide details.
 *
 */
public interface JarWrapper {

    /**
     * Write the Manifest to the given file.
     *
     * @param filePath
     *            the path to the JAR file
     * @param rootEntityClasses
     *            all object that are potentially the entity roots that will be exported
     * @param versions
     *            a map of the versions that should be written; may be null or empty
     */
    public void writeManifest(String filePath, Set<Class<?>> rootEntityClasses, Map<String, String> versions);

    /**
     * Write the exportedEntities to a JAR file and sign the JAR by using the given credentials.
     *
     * @param archiveFile
     *            the file to write to
     * @param fileLocation
     *            a relative path in the JAR file to write all entries to
     * @param exportedEntities
     *            the entities that should be written into the JAR file
     * @param credentials
     *            the credentials to use to sign the JAR file
     */
    public void write(File archiveFile, String fileLocation, Set<Class<?>> exportedEntities,
                      Map<String, String> credentials);

    /**
     * Bundle all files within the directory in a jar file.
     *
     * @param archiveFile
     *            the file to write to
     * @param sourceLocation
     *            a relative path in the JAR file to write all entries to
     */
    public void write(File archiveFile, String sourceLocation);

    /**
     * Read the JAR file and return a corresponding JarFile object.
     * Note that you have to make sure to close the JarFile after use.
     *
     * @param file
     *            the file to read from
     * @return a JarFile object
     */
    public JarFile read(File file);

    /**
     * Takes a JarFile that is already open, as returned by read, and does not take ownership of
     * it: the caller still closes it. IOException is passed to the caller, and DarFileExtractor
     * turns it into a DarException naming the directory, the archive and the target.
     */
    public void extract(JarFile jarFile, String dirName, File targetDirectory) throws IOException;

    /**
     * Verify all digests of the given JAR file using the given certificate.
     *
     * @param darFile
     *            the DAR File to verify
     * @param certificate
     *            the certificate to use to verify the digests
     * @return true if there are no digest errors, false otherwise
     * @throws IOException
     */
    public boolean verifyDigests(File darFile, Certificate certificate) throws IOException;

}
