/*
 * Reads application.properties and build.properties once, in the static initializer, into static
 * fields that the getters return. A missing required key raises IllegalStateException there, so
 * class initialization fails. getVendor and getShippedPacksList derive their results from those
 * fields on each call, while getBranchVersions reloads application.properties itself.
 * getResourceAsRealFile maps a classpath resource to a physical File, including JBoss VFS URLs.
 */
package com.soltevo.wfa.common;

import com.soltevo.wfa.common.io.FileUtils;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jboss.vfs.VFS;
import org.jboss.vfs.VFSUtils;
import org.jboss.vfs.VirtualFile;

/**
 * {@code EarUtils} is a utility class for getting properties from different properties files.
 * 
 * 
 */
public class EarUtils {
    private static final String APPLICATION_PROPERTIES = "application.properties";
    private static final String BUILD_PROPERTIES = "build.properties";
    /**
     * Also used as a key prefix: getBranchVersions collects every key that starts with this text,
     * this exact key included.
     */
    private static final String EAR_NAME_PROPERTY = "ear.name";
    private static final String EAR_VERSION_PROPERTY = "ear.version";
    private static final String BUILD_NUMBER_PROPERTY = "buildNumber";
    private static final String VENDOR = "vendor";
    private static final String ASUP_HTTP = "asup.http";
    private static final String ASUP_HTTPS = "asup.https";
    private static final String ASUP_SMTP = "asup.smtp";
    /**
     * getVendor returns this spelling when the vendor property matches it ignoring case, and
     * returns the next constant for any other value.
     */
    private static final String NETAPP_VENDOR = "NetApp";
    private static final String IBM_VENDOR = "IBM N Series";
    private static final String ASUP_ENABLED = "asup.enabled";
    private static final String BACKUP_VERSION_LEAST_SUPPORTED = "backup.version.least_supported";
    private static final String SHIPPED_PACKS_LIST = "packs.list";
    
    /**
     * Assigned only by initializeEarProperties during class initialization, so they keep the
     * values read at class load.
     */
    private static String earName;
    private static String earVersion;
    private static String buildNumber;
    private static String wfaVendor;
    private static String asupHttp;
    private static String asupHttps;
    private static String asupSmtp;
    private static String asupEnabled;
    private static String backupVersionLeastSupported;
    private static String shippedPacksList;
    
    static {
        // Runs once when the class is initialized; if a required key is missing, initialization
        // fails and later uses of EarUtils throw NoClassDefFoundError.
        initializeEarProperties();
    }
    
    public static String getEarName() {
        return earName;
    }
    
    public static String getEarVersion() {
        return earVersion;
    }
    
    public static String getEarVersionKey() {
        return EAR_VERSION_PROPERTY;
    }
    
    public static String getBuildNumber() {
        return buildNumber;
    }
    
    public static String getBackupVersionLeastSupported() {
        return backupVersionLeastSupported;
    }
    
    public static String getVendor() {
    	// wfaVendor is never null here because initialization rejects a missing vendor key; only
    	// letter case is ignored, so any other difference falls to the second constant.
    	if (wfaVendor.equalsIgnoreCase(NETAPP_VENDOR)){
    		return NETAPP_VENDOR;
    	} else {
    		return IBM_VENDOR;
    	}
    }
    
    public static String getAsupDestination(String protocol) {
        final String destination;
        // The match is case-sensitive: "https" throws IllegalStateException like any unknown name,
        // and a null protocol makes the switch throw NullPointerException.
        switch (protocol) {
            case "HTTP":
                destination = asupHttp;
                break;
            case "HTTPS":
                destination = asupHttps;
                break;
            case "SMTP":
                destination = asupSmtp;
                break;
            default:
                throw new IllegalStateException("'" + protocol + "' is not a valid ASUP protocol.");
        }
        return destination;
    }
    
    public static String getAsupEnabled() {
        return asupEnabled;
    }
    
    /**
     * Gets the shipped dar pack list
     * 
     * @return
     */
    public static Collection<String> getShippedPacksList() {
        // Entries are "name:version" pairs separated by commas. "a:1.0,b:2.0" gives a-1.0.dar and
        // b-2.0.dar; an empty packs.list gives none. Spaces around commas are not trimmed. packs.list
        // is not checked at init, so build.properties must define it.
        String packListString = shippedPacksList.replace(":", "-");
        // Every colon is replaced, not just the first, so "a:1:0" becomes a-1-0.dar; the
        // empty-piece filter also drops the gaps left by doubled or trailing commas.
        List<String> packList = Arrays.stream(packListString.split(",")).filter(p -> !p.isEmpty()).map(p -> p + ".dar")
                .collect(Collectors.toList());
        
        // make sure the runtime pack is first.
        packList.add(0, CommonConsts.WFA_BASICS_DAR_NAME + ".dar");
        
        // A new list is built on each call; with packs.list "a:1.0" the result is wfa-basics.dar
        // then a-1.0.dar.
        return packList;
    }
    
    /**
     * Helper method, to handle both fileSystem and VFS (JBOSS deployments).
     * 
     * @param refClass - The class to call getResource on.
     * @param resource
     * @return
     */
    public static File getResourceAsRealFile(Class refClass, String resource) {
        try {
            // getResource returns null for a missing resource; getProtocol then throws
            // NullPointerException, which the catch below rewraps as WfaException.
            URL resourceUrl = refClass.getResource(resource);
            File realFile;
            // A VFS URL does not point at the disk, so its URL-decoded path (%20 becomes a space)
            // is looked up in VFS and mapped to a physical URI.
            if ("vfs".equals(resourceUrl.getProtocol())) {
                VirtualFile vFile = VFS.getChild(URLDecoder.decode(resourceUrl.getPath(), "UTF-8"));
                realFile = new File(VFSUtils.getPhysicalURI(vFile));
            } else {
                // File(URI) accepts only file: URIs; a jar: URL makes it throw
                // IllegalArgumentException, which the catch below rewraps.
                realFile = new File(resourceUrl.toURI());
            }
            if (!realFile.exists()) {
                // Thrown inside the try, so the catch below wraps it as the cause of a new
                // WfaException.
                throw new WfaException("Failed to get real file for resource: " + resource + "\n\tURL: " + resourceUrl + "\n\tReal file: " + realFile);
            }
            return realFile;
        } catch (Exception e) {
            throw new WfaException("Failed to get real file for resource: " + resource, e);
        }
    }
    
    private static void initializeEarProperties() {
        // All keys are read first and then checked in order, so the message names only the first
        // missing key, and the four ASUP keys share one message.
        final Properties properties = FileUtils.loadProperties(EarUtils.class, APPLICATION_PROPERTIES);
        earName = properties.getProperty(EAR_NAME_PROPERTY);
        earVersion = properties.getProperty(EAR_VERSION_PROPERTY);
        wfaVendor = properties.getProperty(VENDOR);
        asupHttp = properties.getProperty(ASUP_HTTP);
        asupHttps = properties.getProperty(ASUP_HTTPS);
        asupSmtp = properties.getProperty(ASUP_SMTP);
        asupEnabled = properties.getProperty(ASUP_ENABLED);
        backupVersionLeastSupported = properties.getProperty(BACKUP_VERSION_LEAST_SUPPORTED);
        if (earName == null) {
            throw new IllegalStateException("'" + EAR_NAME_PROPERTY + "' not found in resource '" + APPLICATION_PROPERTIES + "'.");
        }
        if (earVersion == null) {
            throw new IllegalStateException("'" + EAR_VERSION_PROPERTY + "' not found in resource '" + APPLICATION_PROPERTIES + "'.");
        }
        if (wfaVendor == null) {
            throw new IllegalStateException("'" + VENDOR + "' not found in resource '" + APPLICATION_PROPERTIES + "'.");
        }
        if (backupVersionLeastSupported == null){
            throw new IllegalStateException("'" + BACKUP_VERSION_LEAST_SUPPORTED + "' not found in resource '" + APPLICATION_PROPERTIES + "'.");
        }
        if (asupHttp == null || asupHttps == null || asupSmtp == null || asupEnabled == null) {
            throw new IllegalStateException("Some of the ASUP related properties are not found in resource '" + APPLICATION_PROPERTIES + "'.");
        }
        
        final Properties buildProperties = FileUtils.loadProperties(EarUtils.class, BUILD_PROPERTIES);
        buildNumber = buildProperties.getProperty(BUILD_NUMBER_PROPERTY);
        if (buildNumber == null) {
            throw new IllegalStateException("'" + BUILD_NUMBER_PROPERTY + "' not found in resource '" + BUILD_PROPERTIES + "'.");
        }
        
        // Process the build number to remove anything extra after a colon
        int index = buildNumber.indexOf(":");
        // Keeps the text before the first colon: "1234:abc" gives "1234", a value without a colon
        // stays whole, and ":abc" gives an empty build number.
        if (index > -1) {
            buildNumber = buildNumber.substring(0, index);
        }
        
        shippedPacksList = buildProperties.getProperty(SHIPPED_PACKS_LIST);
    }
    
    /**
     * 
     * Get the branch versions of the wfa
     * 
     * @return a map of the property names starting with ear.version to their non-empty values
     */
    public static Map<String, String> getBranchVersions() {
        Map<String, String> branchVersions = new HashMap<>();
        // Reloads the file on every call instead of reading the cached fields.
        final Properties properties = FileUtils.loadProperties(EarUtils.class, APPLICATION_PROPERTIES);
        for (String property : properties.stringPropertyNames()) {
            if (property.startsWith(EAR_VERSION_PROPERTY)) {
                
                String branchVersion = (String) properties.get(property);
                // Keys whose value is empty are left out, so "ear.version.x=" adds nothing.
                if (org.apache.commons.lang.StringUtils.isNotEmpty(property) && org.apache.commons.lang.StringUtils.isNotEmpty(branchVersion)) {
                    branchVersions.put(property, branchVersion);
                }
            }
        }
        return branchVersions;
    }
    
}
