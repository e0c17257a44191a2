package com.soltevo.wfa.backupandrestore;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares the installed packs before and after a restore and reports the differences.
 * 
 */

public class InstalledPackHandler {

    /** dao to access to pack function */
    private PackDao packDao;

    /** New line and heading text to be added at the beginning of any returned pack mismatches */
    public static final String PACK_CHANGE_MESSAGE = "\n\n" + "WFA has detected the following changes on the installed packs after the restore operation.\n"
            + "Please re-install the packs with the required version from the store if necessary.\n" + "\n" + "";

    public InstalledPackHandler(PackDao packDao) {
        this.packDao = packDao;
    }

    private Map<String, Pack> listOfPacks = new HashMap<String, Pack>();

    /**
     * Read the installed pack list before restoring
     */
    public void readPackListBeforeRestore() {
        for (final Pack pack : packDao.getAll()) {
            listOfPacks.put(pack.getUuid(), pack);
        }
    }

    /**
     * Check if there are any PACK mismatches in the current installation
     * 
     * @return string with details about the changes in Database
     */
    public String getListOfPackMismatches() {
        final List<Pack> packList = packDao.getAll();

        final StringBuilder stringBuilder = new StringBuilder();
        for (final Pack pack : packList) {
            if (listOfPacks.containsKey(pack.getUuid())) {
                stringBuilder.append(getMismatchSummary(listOfPacks.get(pack.getUuid()), pack));
                listOfPacks.remove(pack.getUuid());
            } else {
                stringBuilder.append(getMismatchSummary(null, pack));
            }
        }

        // in case there are pack in the before restore list but not in the after restore list
        for (final Pack pack : listOfPacks.values()) {
            stringBuilder.append(getMismatchSummary(pack, null));
        }

        // Return null if there is no mismatch
        if (stringBuilder.length() == 0) {
            return null;
        }

        // Add message explaining the cause
        return PACK_CHANGE_MESSAGE + stringBuilder.toString();
    }

    /**
     * Helper method to generate the summary of a pack mismatch
     * 
     * @param before
     *            - pack before the restore
     * @param after
     *            - pack after the restore
     * @return string with details about the changes in Database
     */
    private String getMismatchSummary(Pack before, Pack after) {
        if (before == null) {
            // The pack was added with the restore operation
            return generateNewPackMessage(after);
        } else if (after == null) {
            // The pack was removed with the restore operation
            return generatePackMissingMessage(before);
        } else if (before.getVersion().compareTo(after.getVersion()) != 0) {
            // The version changed with restore operation
            return generatePackVersionChangeMessage(before, after);
        }

        return "";
    }

    /**
     * Helper method to generate the summary of pack removal
     * 
     * @param pack
     *            - pack that was removed with restore operation
     * @return string with a summary of why the pack was flagged as mismatch
     */
    private String generatePackMissingMessage(Pack pack) {
        return "Pack with name " + StringUtils.singleQuote(pack.getName()) + " and version " + StringUtils.singleQuote(pack.getVersion())
                + " was removed during the restore of WFA backup.\n";
    }

    /**
     * Helper method to generate the summary of pack version change
     * 
     * @param before
     *            - pack before the restore (with the originally version)
     * @param after
     *            - pack after the restore (with the version on the backup)
     * @return string with a summary of why the pack was flagged as mismatch
     */
    private String generatePackVersionChangeMessage(Pack before, Pack after) {
        return "The version of pack " + StringUtils.singleQuote(before.getName()) + " has changed from version " + StringUtils.singleQuote(before.getVersion())
                + " to version " + StringUtils.singleQuote(after.getVersion()) + " during the restore of WFA backup.\n";
    }

    /**
     * Helper method to generate the summary of pack addition
     * 
     * @param pack
     *            - pack that was added with the restore operation
     * @return string with a summary of why the pack was flagged as mismatch
     */
    private String generateNewPackMessage(Pack pack) {
        return "Pack with name " + StringUtils.singleQuote(pack.getName()) + " and version " + StringUtils.singleQuote(pack.getVersion())
                + " was added during the restore of WFA backup.\n";
    }

}
