package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Naming, schema listing and version comparison helpers shared by the SQL and Java upgraders.
 */
public class UpgradeUtils {
    private static final Logger logger = Logger.getLogger(UpgradeUtils.class);

    /**
     * Lists only caching schemes registered in wfa.scheme that also exist as database schemas.
     */
    private static final String GET_SCHEMA_NAMES_QUERY =
            "SELECT NAME FROM wfa.scheme JOIN information_schema.SCHEMATA ON schema_name = NAME";
    private static final String RELEASE_TYPE_RC = "RC";
    private static final String RELEASE_TYPE_GA = "GA";
    private static final String RELEASE_TYPE_P = "P";
    private static final String RELEASE_TYPE_D = "D";
    /**
     * getUpgradeFilePrefixByType returns null for any type missing from this map.
     */
    private static final Map<SingleUpgradeType, String> FILE_PREFIX_BY_TYPE = new HashMap<SingleUpgradeType, String>();

    static {
        FILE_PREFIX_BY_TYPE.put(SingleUpgradeType.DB_SCHEMA, "upgrade_db");
        FILE_PREFIX_BY_TYPE.put(SingleUpgradeType.JAVA_DB_SCHEMA, "JavaUpgradeDb");
        FILE_PREFIX_BY_TYPE.put(SingleUpgradeType.CONTENT, "ContentUpgrade");
        FILE_PREFIX_BY_TYPE.put(SingleUpgradeType.CACHE_DATA, "upgrade_cache");
    }

    /**
     * Returns the names of the current database schemas (wfa, wfa staging if present and, unless
     * configurationOnly is set, all caching-schemes)
     *
     * @param sqlShell          shell connected to the default wfa schema
     * @param configurationOnly if true, the caching-schemes are not included
     * @return set of present database schemas
     */
    public static Set<String> getDatabasesList(final SqlShell sqlShell, final boolean configurationOnly) {
        // A set, so a name listed twice is kept once.
        final Set<String> databaseNames = new HashSet<String>();
        // wfa is always included without checking the database.
        databaseNames.add("wfa");
        if (sqlShell.getSchemaNames("wfa_staging").contains("wfa_staging")) {
            databaseNames.add("wfa_staging");
        }
        if (!configurationOnly) {
            databaseNames.addAll(getCacheDatabasesList(sqlShell));
        }
        return databaseNames;
    }

    public static List<String> getCacheDatabasesList(final SqlShell sqlShell) {
        // If the query fails, only a warning is logged and no caching scheme is returned.
        List<Map<String, String>> results = Collections.<Map<String, String>>emptyList();
        try {
            results = sqlShell.getResultAsMap(GET_SCHEMA_NAMES_QUERY);
        } catch (SqlShellException e) {
            logger.warn("Failed getting the list of current caching-schemes", e);
        }
        final List<String> cacheDatabases = new LinkedList<String>();
        for (Map<String, String> result : results) {
            // The key must match the NAME column selected by GET_SCHEMA_NAMES_QUERY.
            cacheDatabases.add(result.get("NAME"));
        }

        return cacheDatabases;
    }

    /**
     * Returns the standard prefix for the upgrade files (content, cache data, configuration data) based on the provided type
     *
     * @param upgradeType type of the upgrade
     * @return file prefix name, without the trailing underscore
     */
    public static String getUpgradeFilePrefixByType(final SingleUpgradeType upgradeType) {
        return FILE_PREFIX_BY_TYPE.get(upgradeType);
    }

    /**
     * Returns the version folder (having the following format: v_[major]_[minor]),
     * where the upgrade scripts/java classes for the specified version are located.
     * major and minor are the first two dot-separated parts of the to version.
     *
     * @param toVersion "to" version, for which the upgrade scripts have to be executed
     * @return version folder name
     */
    public static String getUpgraderFolderByToVersion(final String toVersion) {
        // Example: 3.1.0.0.00100 gives v_3_1. Later parts are ignored, and fewer than two parts
        // makes Scanner throw NoSuchElementException.
        final Scanner toVersionScanner = new Scanner(toVersion);
        toVersionScanner.useDelimiter("\\.");

        final StringBuilder folder = new StringBuilder("v_");
        //first version part
        folder.append(toVersionScanner.next()).append('_');
        folder.append(toVersionScanner.next()); //second version part

        toVersionScanner.close();
        return folder.toString();
    }

    /**
     * Splits an upgrade version like 3.0.9.1.02000RC into the form:
     * {3, 0, 9, 1, 2000}
     *
     * @param upgradeVersionString version String
     * @return a int[] containing version parts for upgradeVersionString
     */
    private static int[] splitUpgradeVersion(String upgradeVersionString) {
        // Exactly five dot-separated parts are required. A non-numeric part throws
        // NumberFormatException instead of UpgradeException.
        int[] upgradeVersionNumbers = new int[5];
        String[] splitString = upgradeVersionString.split("\\.");
        /* verify that upgradeVersionString has the right format */
        if (splitString.length != 5) {
            throw new UpgradeException("Invalid version format '" + upgradeVersionString + "' for upgrade revision.");
        }

        upgradeVersionNumbers[0] = Integer.parseInt(splitString[0]);
        upgradeVersionNumbers[1] = Integer.parseInt(splitString[1]);
        upgradeVersionNumbers[2] = Integer.parseInt(splitString[2]);
        upgradeVersionNumbers[3] = Integer.parseInt(splitString[3]);
        String lastToken = splitString[4];
        // The release type and any branch suffix are dropped, keeping the number: 02000RC gives
        // 2000, 3101D gives 3101, 00100_b1 gives 100 and 00999 gives 999.
        if (lastToken.contains(RELEASE_TYPE_P)) {
            upgradeVersionNumbers[4] = Integer.parseInt(lastToken.substring(0, lastToken.indexOf(RELEASE_TYPE_P)));
        } else if (lastToken.contains(RELEASE_TYPE_D)) { // Development
            upgradeVersionNumbers[4] = Integer.parseInt(lastToken.substring(0, lastToken.indexOf(RELEASE_TYPE_D)));
        } else if (lastToken.contains(RELEASE_TYPE_RC)) { // ReleaseCandidate
            upgradeVersionNumbers[4] = Integer.parseInt(lastToken.substring(0, lastToken.indexOf(RELEASE_TYPE_RC)));
        } else if (lastToken.endsWith(RELEASE_TYPE_GA)) { // General Availability
            upgradeVersionNumbers[4] = Integer.parseInt(lastToken.substring(0, lastToken.indexOf(RELEASE_TYPE_GA)));
        } else if (lastToken.contains("_")){
            String[] splitStr = lastToken.split("_");
            upgradeVersionNumbers[4] = Integer.parseInt(splitStr[0]);
        } else {
            upgradeVersionNumbers[4] = Integer.parseInt(lastToken);
        }

        return upgradeVersionNumbers;
    }

    /**
     * Compares two upgrade revision version strings which correspond to the following format:
     * {@code <n[0]>.<n[1]>.<n[2]>.<n[3]>.<n[4]>[_<branch>]}
     * where {@code <n[4]>} combines the sql patch serial number and the release type, i.e. 00999, 02000RC, 3101D
     *
     * @param version1 First version to be compared with
     * @param version2 Second version to be compared to
     * @return -1 if {@code <version1> < <version2>} <br />
     * 0 if {@code <version1> == <version2>} <br />
     * 1 if {@code <version1> > <version2>}
     * @throws UpgradeException if any of the parameters is wrong version format or the two versions are not on the same branch.
     */
    public static int compareUpgradeVersions(String version1, String version2) {
        /* try a quick match */
        if (version1.equals(version2)) return 0;

        /* split versions into revision parts */
        int[] version1Numbers = splitUpgradeVersion(version1);
        // Release types are discarded, so 3.0.9.1.02000RC and 3.0.9.1.02000GA compare as equal.
        int[] version2Numbers = splitUpgradeVersion(version2);

        /* check each version part individually */
        if (version1Numbers[0] < version2Numbers[0]) return -1;
        else if (version1Numbers[0] > version2Numbers[0]) return 1;
        if (version1Numbers[1] < version2Numbers[1]) return -1;
        else if (version1Numbers[1] > version2Numbers[1]) return 1;
        if (version1Numbers[2] < version2Numbers[2]) return -1;
        else if (version1Numbers[2] > version2Numbers[2]) return 1;
        if (version1Numbers[3] < version2Numbers[3]) return -1;
        else if (version1Numbers[3] > version2Numbers[3]) return 1;
        if (version1Numbers[4] < version2Numbers[4]) return -1;
        else if (version1Numbers[4] > version2Numbers[4]) return 1;

        /* check that versions are on same branch */
        String branch1 = "";
        String branch2 = "";
        // The branch is the text between the first and second underscore, so 3.0.9.1.00100_b1
        // gives b1. No underscore means the empty branch.
        if (version1.contains("_")) {
            branch1 = version1.split("_")[1];
        }
        if (version2.contains("_")) {
            branch2 = version2.split("_")[1];
        }
        // Branches are checked only once all five numbers tie. Versions that differ in a number
        // are ordered whatever their branches.
        if (!branch1.equals(branch2)) {
            throw new UpgradeException("Compared upgrade versions " + version1 + " and " + version2
                + " do not belong to the same branch.");
        }

        return 0;
    }
}
