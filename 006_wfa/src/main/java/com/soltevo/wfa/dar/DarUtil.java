package com.soltevo.wfa.dar;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.io.FileUtils;
import com.soltevo.wfa.dar.impl.EntityImporterImpl;
import com.soltevo.wfa.dar.impl.JAXBWrapperImpl;
import com.soltevo.wfa.dar.impl.UnmarshallerIDResolver;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.store.StorePack;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * General purpose utility methods used throughout the classes in this package.
 *
 */
public class DarUtil {

    /**
     * The manifest name attribute for the DAR version.
     */
    public static final Attributes.Name DAR_VERSION = new Attributes.Name("dar-version");

    /**
     * Entry holding the pack descriptor. It is never counted as an entity and is read by
     * retrievePackInfoDetails.
     */
    public static final String PACK_INFO_FILE = "pack-info.xml";

    /**
     * The UUIDs of entities that are internal to WFA.
     */
    public static final Set<String> INTERNAL_ENTITY_UUIDS = new HashSet<String>();
    static {
        INTERNAL_ENTITY_UUIDS.add("228d8023-547e-4089-bb7b-1f865cc4b8f4");
        INTERNAL_ENTITY_UUIDS.add("4e657680-686e-4fd1-a979-cb5742fcfffd");
        INTERNAL_ENTITY_UUIDS.add("f9d4bed2-9601-4a55-86b0-f5ab91260400");
        INTERNAL_ENTITY_UUIDS.add("aa02cf4a-c17d-40e1-bd22-8bc89a5c2697");
    }

    /**
     * Properties resource whose keys are read as pack UUIDs and whose values are read as base
     * versions.
     */
    public static final String PRECANNED_PACKS_PROPERTIES = "precanned_packs.properties";

    /**
     * File name of the dependencies file that defines dependencies between DAR files.
     */
    public static final String DEPENDENCY_FILE_NAME = "dependencies.xml";

    private static final Logger logger = Logger.getLogger(DarUtil.class);

    /**
     * Get all entity XML entries of the given jar file.
     *
     * @param jarFile
     *            the jar file the entries should be read from
     * @return a set of all XML entries that are not toolkit, workflow help, dependency or pack info files
     */
    public static Set<JarEntry> getEntries(JarFile jarFile) {
        Set<JarEntry> result = new HashSet<JarEntry>();

        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry jarEntry = entries.nextElement();

            // Same name rules as isWFAEntity plus the directory check. Keep the two filters in
            // step.
            if (!jarEntry.isDirectory() && jarEntry.getName().endsWith(".xml") && // Only XML files
                    !jarEntry.getName().startsWith("toolkit") && // No toolkit xml
                    !jarEntry.getName().startsWith("workflow-help") &&// No workflow help xmls
            !jarEntry.getName().equals(DarUtil.DEPENDENCY_FILE_NAME) &&
            !jarEntry.getName().equals(DarUtil.PACK_INFO_FILE)) {

                result.add(jarEntry);

            }
        }
        return result;
    }

    /**
     * Decides by name only, case-sensitive, on the full entry path. For example, "sub/toolkit.xml"
     * still counts as an entity, because the path does not start with "toolkit".
     */
    public static boolean isWFAEntity(String entryName) {
        return entryName.endsWith(".xml") && // Only XML files
                !entryName.startsWith("toolkit") && // No toolkit xml
                !entryName.startsWith("workflow-help") &&// No workflow help xmls
                !entryName.equals(DarUtil.DEPENDENCY_FILE_NAME) && !entryName.equals(DarUtil.PACK_INFO_FILE);
    }

    /**
     * Load the versions from the manifest of the given DAR file.
     *
     * @param file
     *            the non-null DAR file to load the versions for
     * @return a non-null Map that maps each manifest attribute name containing "-version" (with dashes replaced by
     *         dots) to its value, plus the DAR version under the "dar-version" key
     */
    public static Map<String, String> getDarVersions(File file) {

        Map<String, String> darVersions = new HashMap<String, String>();
        String version = null;
        // Any failure, including opening the archive, surfaces as a DarException naming the file.
        try {
            try(DarExtractor darExtractor = getDarExtractor(file) ){
            Manifest manifest = darExtractor.getManifest();
            if (manifest != null && manifest.getMainAttributes() != null) {
                Attributes attributes = manifest.getMainAttributes();
                for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
                    String attributeName = entry.getKey().toString();
                    // Each main attribute whose name contains "-version" is kept with its dashes
                    // turned into dots. For example, "dar-version: 2" becomes "dar.version" mapped
                    // to "2".
                    if (attributeName.contains("-version")) {
                        String key = attributeName.replace("-", ".");
                        darVersions.put(key, (String) entry.getValue());
                    }
                }
                version = (String) manifest.getMainAttributes().get(DAR_VERSION);
            }
            // Always added, so the map has a "dar-version" key even when its value is null because
            // there is no manifest or no such attribute.
            darVersions.put(DAR_VERSION.toString(), version);
            }
        } catch (Exception e) {
            throw new DarException("Failed to read provided content dar version '" + file + "'", e);
        }

        return darVersions;
    }

    /**
     * Load the DAR version from the manifest of the given DAR file.
     *
     * @param darFile
     *            the non-null DAR file to read the version from
     * @return the DAR version or null if none could be found
     */
    public static String getDarVersion(File darFile) {
        String version = null;
        try {
            try(DarExtractor darExtractor = getDarExtractor(darFile)) {
            Manifest manifest = darExtractor.getManifest();
            if (manifest != null && manifest.getMainAttributes() != null) {
                version = (String) manifest.getMainAttributes().get(DarUtil.DAR_VERSION);
            }
            }

        } catch (Exception e) {
            throw new DarException("Failed to read provided DAR file's version '" + darFile + "'", e);
        }

        return version;
    }

    /**
     * A directory is treated as an unpacked DAR and anything else as a jar. The jar variant opens
     * the file at once, so the caller must close the result.
     */
    public static DarExtractor getDarExtractor(File darFile) {
        DarExtractor darExtractor = null;
        if(darFile.isDirectory()) {
            darExtractor = new DarDirectoryExtractor(darFile);
        } else {
            darExtractor = new DarFileExtractor(darFile);
        }
        return darExtractor;
    }

    /**
     * Reads a standalone pack info XML file, not a DAR. Any failure is logged and yields null
     * instead of an exception.
     */
    public static StorePack getStorePackObjectFromFile(File darFile) {
        try(InputStream inputStream = new FileInputStream(darFile)) {
            return getStorePackObjectFromInputStream(inputStream);
        } catch (Exception exception) {
            logger.error("Could not read the pack info file " + StringUtils.singleQuote(darFile.getName())
                    + ". Reason: " + exception.getMessage());
        }
        return null;
    }

    /**
     * Builds a new JAXB wrapper on every call and passes no ID resolver.
     */
    private static StorePack getStorePackObjectFromInputStream(InputStream inputStream) {
        JAXBWrapper jaxbWrapper = new JAXBWrapperImpl(StorePack.class);
        return (StorePack) jaxbWrapper.unmarshal(inputStream, null);
    }

    /**
     * Returns null when the DAR has no pack info entry. Any read or parse failure becomes a
     * DarException with a generic message.
     */
    public static StorePack retrievePackInfoDetails(File darFile) {
        try(DarExtractor darExtractor = DarUtil.getDarExtractor(darFile);
        InputStream packInfoInputStream = darExtractor.getEntityInputStream(PACK_INFO_FILE);) {
            if (packInfoInputStream != null) {
                return getStorePackObjectFromInputStream(packInfoInputStream);
            }
        } catch (Exception exception) {
            throw new DarException("Failed to read the provided dar file.");
        }

        return null;
    }

    /**
     * Copies only the descriptive pack info fields into a Pack. Returns null when the DAR has no
     * pack info.
     */
    public static Pack retrievePackDetails(File darFile) {
        StorePack storePack = retrievePackInfoDetails(darFile);

        if (storePack != null) {
            Pack pack = new Pack();
            pack.setName(storePack.getName());
            pack.setCertification(storePack.getCertification());
            pack.setUuid(storePack.getUuid());
            pack.setVersion(storePack.getVersion());
            pack.setAuthor(storePack.getAuthor());
            pack.setDescription(storePack.getDescription());
            return pack;
        }
        return null;
    }

    /**
     * Get the database entities unmarshalled from the given dar extractor.
     * @param darExtractor the extractor providing the dar entries
     * @param uuidToObjectMap map of UUIDs to already known objects
     * @return the unmarshalled entities
     */
    public static Set<BaseEntity> extractEntities(DarExtractor darExtractor,Map<String, Object> uuidToObjectMap) {
        // The JAXB context covers every root entity class, so any entity file in the DAR can be
        // unmarshalled.
        Set<Class<?>> allRootClasses = EntityImporterImpl.getAllRootClasses();
        JAXBWrapper jaxbWrapper = new JAXBWrapperImpl(allRootClasses);
        List<String> entityNames = darExtractor.getEntityNames();
        UnmarshallerIDResolver unmarshallerIDResolver = new UnmarshallerIDResolver(jaxbWrapper,darExtractor,entityNames, uuidToObjectMap);
        return unmarshal(unmarshallerIDResolver);
    }

    /**
     * The resolver alone decides which file comes next. The loop only drains it until it reports
     * no more entries.
     */
    private static Set<BaseEntity> unmarshal(UnmarshallerIDResolver unmarshallerIDResolver) {
        while (unmarshallerIDResolver.hasMoreEntries()) {
            unmarshallerIDResolver.unmarshalNextFile();
        }
        return unmarshallerIDResolver.getResults();
    }

    public static Map<String, String> getPreCannedPackBaseVersions() {
        Properties preCannedPacksProperties = FileUtils.loadProperties(DarUtil.class, DarUtil.PRECANNED_PACKS_PROPERTIES);
        Map<String, String> preCannedPackBaseVersions = new HashMap<String, String>();
        for (String uuid : preCannedPacksProperties.stringPropertyNames()) {
            preCannedPackBaseVersions.put(uuid, (String) preCannedPacksProperties.get(uuid));
        }
        return preCannedPackBaseVersions;
    }
}
