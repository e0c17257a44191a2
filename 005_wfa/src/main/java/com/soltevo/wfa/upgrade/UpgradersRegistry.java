package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.common.EarUtils;
import com.soltevo.wfa.common.persistence.GlobalConfigDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is to register new upgrader components. These components will be included in the upgrade path.
 *
 */
public class UpgradersRegistry {

    /**
     * Cleared on the first call to linkDevelopmentBranches, so the branches are appended to the
     * main list only once per class load; a second append would duplicate those upgrades in the
     * path.
     */
    private static boolean linkDevBranches= true;
	private static final String BRANCH_MAIN = "main";
	private static final String BRANCH_GATHIA = "gathia";
	private static final String BRANCH_HUMMUS = "hummus";
    private static final String BRANCH_JAM = "jam";
    private static final String BRANCH_KULFI = "kulfi";
	private static final List<RegisteredUpgrade> REGISTERED_UPGRADES = new ArrayList<>();
	private static final List<RegisteredUpgrade> REGISTERED_UPGRADES_GATHIA = new ArrayList<>();
	private static final List<RegisteredUpgrade> REGISTERED_UPGRADES_HUMMUS = new ArrayList<>();
    private static final List<RegisteredUpgrade> REGISTERED_UPGRADES_JAM = new ArrayList<>();
    private static final List<RegisteredUpgrade> REGISTERED_UPGRADES_KULFI = new ArrayList<>();
    private static final Map<String, RegisteredBranch> REGISTERED_BRANCHES = new LinkedHashMap<>();

    //this block ensures that main line loads first.
    static {
        // Every branch list must be registered here before any register call, because register
        // looks the branch up in this map. Insertion order is also the order
        // linkDevelopmentBranches appends branches to the main list.
        REGISTERED_BRANCHES.put(BRANCH_MAIN, new RegisteredBranch(BRANCH_MAIN, REGISTERED_UPGRADES));
        REGISTERED_BRANCHES.put(BRANCH_GATHIA, new RegisteredBranch(BRANCH_GATHIA, REGISTERED_UPGRADES_GATHIA));
        REGISTERED_BRANCHES.put(BRANCH_HUMMUS, new RegisteredBranch(BRANCH_HUMMUS, REGISTERED_UPGRADES_HUMMUS));
        REGISTERED_BRANCHES.put(BRANCH_JAM, new RegisteredBranch(BRANCH_JAM, REGISTERED_UPGRADES_JAM));
        REGISTERED_BRANCHES.put(BRANCH_KULFI, new RegisteredBranch(BRANCH_KULFI, REGISTERED_UPGRADES_KULFI));

        //gathia upgrades
        register("4.1.0.0.0", "4.1.0.1.0", "Removed ABORTED status from job_history table", BRANCH_GATHIA);
        // Takes its from version from the branch's last upgrade, so here it is 4.1.0.1.0_gathia to
        // 4.1.0.2.0_gathia. A branch's first upgrade must give its from version explicitly, as no
        // earlier upgrade exists to take it from.
        register("4.1.0.2.0", "Adding new key ldap.group.approvers to wfa.global_config", BRANCH_GATHIA);
        register("4.1.0.3.0", "Adding author field to pack table.", BRANCH_GATHIA);
        register("4.1.0.4.0", "Removing ldap group keys from global_config table", BRANCH_GATHIA);
        register("4.1.0.5.0", "Persisting uuids for WorkflowCommand and UserInput objects.", BRANCH_GATHIA);
        register("4.1.0.6.0", "Converting UserInput query to XMLElement.", BRANCH_GATHIA);
        register("4.1.0.7.0", "Removing private entities from pack membership.", BRANCH_GATHIA);
        register("4.1.0.8.0", "Adding REST path and REST method type to workflow table.", BRANCH_GATHIA);
        register("4.1.0.9.0", "Adding dictionary entry user input type.", BRANCH_GATHIA);

        //hummus upgrades
        register("4.2.0.0.0", "4.2.0.1.0", "Support parameters in data source type script.", BRANCH_HUMMUS);
        register("4.2.0.2.0", "Change in interval and timeout fields for data sources.", BRANCH_HUMMUS);
        register("4.2.0.3.0", "Adding new ldap server table for bind authentication", BRANCH_HUMMUS);
        register("4.2.0.4.0", "Change in automation store configuration url.", BRANCH_HUMMUS);

        //jam upgrades
        register("5.0.0.0.0", "5.0.0.0.1", "Empty upgrade step.", BRANCH_JAM);
        register("5.0.0.0.1", "5.0.0.0.2", "Empty upgrade step. For 5.0 RC to GA upgrade.", BRANCH_JAM);
        register("5.0.0.0.2", "5.0.1.0.0", "Empty upgrade step. For 5.0 GA to 5.0.1 upgrade.", BRANCH_JAM);

        //kulfi upgrades start
        register("5.1.0.0.0", "5.1.0.1.0", "Added column to user table for tour functionality.", BRANCH_KULFI);
        register("5.1.0.2.0", "Adding SNMP V3 Configuration.", BRANCH_KULFI);
        //kulfi upgrades end

        //main upgrades
        register("4.1.0.0.0", "4.1.0.0.1RC1", "4.1RC1 upgrade step to ensure version change", BRANCH_MAIN);
        // Copies the gathia upgrades into the main list at this point, right after the RC1 step.
        // Gathia upgrades registered after this call would not reach the main path, so they must
        // all be registered above.
        registerChildBranch(BRANCH_GATHIA, BRANCH_MAIN); //gathia upgrades from 4.1RC1
        // The main list now ends with gathia upgrades, so the backward scan skips them and chains
        // from the last main upgrade: 4.1.0.0.1RC1 to 4.1.0.0.2.
        register("4.1.0.0.2", "4.1 GA upgrade step to ensure version change", BRANCH_MAIN);
	    register("4.1.0.0.3D1", "4.1 D1 upgrade step to ensure version change", BRANCH_MAIN);

        register("4.2.0.0.0", "4.2 upgrade step to ensure version change", BRANCH_MAIN);
        registerChildBranch(BRANCH_HUMMUS, BRANCH_MAIN); //hummus upgrades from 4.2
        register("4.2.0.0.1", "4.2 GA upgrade step to ensure version change", BRANCH_MAIN);

        //register 5.0 upgrades
        register("5.0.0.0.0", "5.0 upgrade step to ensure version change", BRANCH_MAIN);
        registerChildBranch(BRANCH_JAM, BRANCH_MAIN); //jam upgrades from 5.0
        register("5.0.0.0.1", "5.0RC1 upgrade step to ensure the version change.", BRANCH_MAIN);
        register("5.0.0.0.2", "5.0GA upgrade step to ensure the version change.", BRANCH_MAIN);
        register("5.0.1.0.0", "5.0.1 upgrade step to ensure the version change.", BRANCH_MAIN);

        //register 5.1 upgrades
        register("5.1.0.0.0", "5.1 upgrade step to ensure the version change.", BRANCH_MAIN);
    }

    private static void linkDevelopmentBranches() {

        // Prevents processing this logic for subsequent get upgradePath() calls during same server life
        if (linkDevBranches == false)
            return;

        linkDevBranches = false;

        // Branches passed to registerChildBranch are flagged non-development and are already
        // inside the main list. Only branches never passed to it, such as kulfi here, are appended
        // at the end of the path.
        for (RegisteredBranch registeredBranch : REGISTERED_BRANCHES.values()) {
            if (registeredBranch.isDevelopmentBranch() && registeredBranch.getBranch().equals(BRANCH_MAIN) == false) {
                REGISTERED_UPGRADES.addAll(registeredBranch.getRegisteredUpgrades());
            }
        }
    }

    public enum ArtifactType {
        BACKUP, DAR
    }

    /**
     * Returns an upgrade path between from and to versions, if any.
     * @param fromVersionsMap the software version before upgrade.
     * @param toVersionsMap the software version after upgrade.
     * @param artifactType the storage type. Used to customize exception messages.
     * @return the UpgradePath to be followed for upgrade. the path can be empty if from and to versions are equal.
     * @throws UpgradePathNotFoundException if there is no upgrade path between from and to versions.
     */
    public UpgradePath getUpgradePath(Map<String, String> fromVersionsMap, Map<String, String> toVersionsMap, ArtifactType artifactType) {

        // Normalizing the version keys of both version maps
        Map<String, String> fromVersions = formatVersionKeys(fromVersionsMap);
        Map<String, String> toVersions = formatVersionKeys(toVersionsMap);

        boolean upgradeNeeded = false;

        for (Map.Entry<String, String> entry : toVersions.entrySet()) {

            String branchKey = entry.getKey();

            //if we have a branch which is not existing in from version then we can take backup
            if (fromVersions.containsKey(branchKey) == false) {
                upgradeNeeded = true;
                continue;

            //The to-version is greater than the from-version for a particular branch
            //then the upgradeNeeded flag will marked as true
            } else if (UpgradeUtils.compareUpgradeVersions(fromVersions.get(branchKey), entry.getValue()) < 0) {

                upgradeNeeded = true;

                //we have to find out a match between registered upgrades branch and from-version
                //if we don't get it then we have to throw the exception.
                if (foundFromVersion(branchKey, fromVersions.get(branchKey))) {
                    continue;
                }
                else {
                    String errorMsg = String.format("The version of  ");
                    String least_supported_bkup_dar_ver = EarUtils.getBackupVersionLeastSupported();
                    if (artifactType == ArtifactType.BACKUP)
                        errorMsg += String.format("backup used for restore is %s. "
                                + "The supported WFA version from which a backup can be restored is %s or later.\n"
                                + "To use the data from this backup, restore the backup to WFA %s or later "
                                + "and then create a backup in that WFA version. "
                                + "You can then use the new backup for restoration in this WFA version.",
                                fromVersions.get(branchKey), least_supported_bkup_dar_ver, least_supported_bkup_dar_ver);
                    else if (artifactType == ArtifactType.DAR)
                        errorMsg += String.format(".dar file used to import is %s. "
                                + "The supported WFA version from which a .dar file can be imported is %s or later.\n"
                                + "To use the data from this .dar file, import the .dar file to WFA %s "
                                + "and then export a .dar file in that WFA version. "
                                + "You can then use the new .dar file for import in this WFA version.",
                                fromVersions.get(branchKey), least_supported_bkup_dar_ver, least_supported_bkup_dar_ver);
                    throw new UpgradePathNotFoundException(errorMsg);
                }

            }
            //if from version is higher than upgrades version throw an exception accordingly
            else if (UpgradeUtils.compareUpgradeVersions(fromVersions.get(branchKey), entry.getValue()) > 0) {
                if (artifactType == ArtifactType.BACKUP)
                    throw new UpgradePathNotFoundException("Backup of a higher version '" + fromVersions.get(branchKey) + "' cannot be restored on a lower version '" + entry.getValue() + "' of WFA.");
                else if (artifactType == ArtifactType.DAR)
                    throw new UpgradePathNotFoundException("Dar of a higher version '" + fromVersions.get(branchKey) + "' cannot be imported into a lower version '" + entry.getValue() + "' of WFA.");
            }
        }

        //if from_version has higher branch than to version then we should throw an exception.
        for (Map.Entry<String, String> entry : fromVersions.entrySet()) {
            String branchKey = entry.getKey();
            if (toVersions.containsKey(branchKey) == false) {
                throw new UpgradePathNotFoundException("Database backup (or DAR) is taken at a higher version '" + entry.getValue() + "' and cannot be restored (imported) on a build that does not have software changes.");
            }
        }

        if (!upgradeNeeded) {
            // A null upgrade list marks that nothing has to run.
            return new UpgradePath(fromVersions, null);
        }

        // Done lazily, only once an upgrade is actually needed.
        linkDevelopmentBranches();

        // Shortening upgrades to be used, based on from version
        List<RegisteredUpgrade> registeredUpgrades = new ArrayList<RegisteredUpgrade>();
        // Keeps upgrades whose from version is at or past the stored version of their own branch.
        // For example, from main 5.0.0.0.1 it keeps 5.0.0.0.1 to 5.0.0.0.2 and everything later,
        // and drops the earlier main steps.
        for (RegisteredUpgrade registeredUpgrade : REGISTERED_UPGRADES) {
            String fromVersion = fromVersions.get(getSoftwareVersionKey(registeredUpgrade));
            // The backup has no entry for this upgrade's branch, so every upgrade of that branch
            // is applied.
            if (fromVersion == null) {
                // Fresh installation;
                registeredUpgrades.add(registeredUpgrade);
            } else if (UpgradeUtils.compareUpgradeVersions(registeredUpgrade.getFromVersion(), fromVersion) >= 0) {
                registeredUpgrades.add(registeredUpgrade);
            }
        }

        if (registeredUpgrades.isEmpty()) {
            String currentVersion = fromVersions.get(GlobalConfigDaoImpl.getSoftwareVersionKey());
            throw new UpgradePathNotFoundException("No upgrader found from version: " + currentVersion);
        }

        return new UpgradePath(fromVersions, registeredUpgrades);
    }

    private boolean foundFromVersion(String branchKey, String version) {

        String branch;
        if(branchKey.contains(".")) {
            // Takes the segment after the first dot as the branch name. This only works while the
            // software version key itself contains no dot.
            branch = branchKey.split("\\.")[1];
        } else {
            branch = BRANCH_MAIN;
        }

        // the branch taken from the key may not be registered in this registry,
        // in which case there is no registered from version to match.
        if (REGISTERED_BRANCHES.get(branch) == null) {
            return false;
        }

        List<RegisteredUpgrade> registeredUpgrades = REGISTERED_BRANCHES.get(branch).getRegisteredUpgrades();
        for (RegisteredUpgrade registeredUpgrade : registeredUpgrades) {
            if (registeredUpgrade.getFromVersion().equals(version)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes any prefix in front of the software version key from the version keys, so that
     * the keys can be matched internally while processing the upgrade.
     * The map is returned unchanged if it is empty or its first key already starts with the software version key.
     *
     * @param versionsMap version data from the backup.
     * @return updated version map for internal processing.
     * @throws UpgradeException if a version key is neither the software version key nor a branch variant of it.
     */
    public static Map<String, String> formatVersionKeys(Map<String, String> versionsMap) {

        // Only the first key is checked. If it already starts with the software version key, the
        // same map instance is returned and no other key is checked.
        if (versionsMap.size() > 0 && !versionsMap.keySet().iterator().next().startsWith(GlobalConfigDaoImpl.getSoftwareVersionKey())) {
            Map<String, String> formattedVersions = new HashMap<>();
            for (Map.Entry<String, String> entry : versionsMap.entrySet()) {
                String key = entry.getKey();
                // Drops everything before the software version key, so "<prefix><key>.<branch>"
                // becomes "<key>.<branch>".
                int keyIndex = key.indexOf(GlobalConfigDaoImpl.getSoftwareVersionKey());
                if (keyIndex < 0) {
                    throw new UpgradeException("Invalid format for the version key " + key);
                }
                String formattedKey = key.substring(keyIndex);
                // Accepts exactly the two forms getSoftwareVersionKey produces: the bare key for
                // main and "key.branch" for other branches.
                if (formattedKey.equals(GlobalConfigDaoImpl.getSoftwareVersionKey())
                        || formattedKey.startsWith(GlobalConfigDaoImpl.getSoftwareVersionKey() + ".")) {
                    formattedVersions.put(formattedKey, entry.getValue());
                } else {
                    throw new UpgradeException("Invalid format for the version key " + key);
                }
            }

            return formattedVersions;
        }

        return versionsMap;
    }

    private static RegisteredUpgrade getPreviousRegisteredUpgrade(String branch) {
        List<RegisteredUpgrade> registeredUpgrades = REGISTERED_BRANCHES.get(branch).getRegisteredUpgrades();
        // Scans backwards and skips entries of other branches. This is needed because a parent
        // list also holds child upgrades copied in by registerChildBranch. Returns null if the
        // branch has no upgrade of its own.
        for (int i = registeredUpgrades.size()-1; i >=0; i--) {
            RegisteredUpgrade registeredUpgrade = registeredUpgrades.get(i);
            if (registeredUpgrade.getBranch().equals(branch)) {
                return registeredUpgrade;
            }
        }
        return null;
    }

    /**
     * @param toVersion  String destination version
     * @param description String description what we did bring the version change
     * @param branch String name of branch to which we want to commit
     *
     */
    private static void register(String toVersion, String description, String branch) {

        // The branch must already hold an upgrade of its own, or there is no from version to chain
        // from.
        RegisteredUpgrade previousRegisteredUpgrade = getPreviousRegisteredUpgrade(branch);

        register(previousRegisteredUpgrade.getToVersion(), toVersion, description, branch);
    }
    /**
     * Register a new upgrader components
     * @param fromVersion the starting version.
     * @param toVersion the ending version. Note: the ending version must be greater than starting version
     * @param description the description of upgrader that will be displayed to user.
     * @param branch the branch the upgrade belongs to.
     */
    private static void register(String fromVersion, String toVersion, String description, String branch) {
        RegisteredUpgrade upgrade =
                new RegisteredUpgrade(getRevisionString(fromVersion, branch), getRevisionString(toVersion, branch), description, branch);

        REGISTERED_BRANCHES.get(branch).getRegisteredUpgrades().add(upgrade);
    }


    private static void registerChildBranch(String branch, String anchorBranch) {
        RegisteredBranch parentBranch = REGISTERED_BRANCHES.get(anchorBranch);
        List<RegisteredUpgrade> parentRegisteredUpgrades = parentBranch.getRegisteredUpgrades();
        RegisteredBranch childBranch = REGISTERED_BRANCHES.get(branch);
        // Marks the child as merged, so linkDevelopmentBranches does not append its upgrades a
        // second time.
        childBranch.setDevelopmentBranch(false);
        List<RegisteredUpgrade> childRegisteredUpgrades = childBranch.getRegisteredUpgrades();

        if (childRegisteredUpgrades.isEmpty()) {
            //child should have at least one upgrade when registerChildBranch is called
            throw new UpgradePathNotFoundException("Registered upgrades for branch " + branch + " is empty.");
        }

        // Copies the child upgrades at this moment, so later registrations on the child do not
        // reach the parent.
        parentRegisteredUpgrades.addAll(childRegisteredUpgrades);
    }

    /**
     * Returns new version string appending the branch to the version if the branch is not main.
     *
     * @param version the version string
     * @param branch the branch name
     */
    private static String getRevisionString(String version, String branch) {
        // The contains check keeps an already suffixed version, such as one taken from a previous
        // upgrade's to version, from being suffixed twice. For example, 4.1.0.2.0 on gathia
        // becomes 4.1.0.2.0_gathia.
        if (branch.equals(BRANCH_MAIN) || version.isEmpty() || version.contains("_" + branch)) {
            return version;
        } else {
            return version + "_" + branch;
        }
    }

    /**
     * Returns main branch name.
     *
     * @return branch name
     */
    public static String getMainBranchName() {
        return BRANCH_MAIN;
    }

    /**
     * Produces the keys used in the version maps: the bare key for main and "key.branch" for other
     * branches, which foundFromVersion splits back apart.
     */
    public static String getSoftwareVersionKey(RegisteredUpgrade registeredUpgrade) {
        return registeredUpgrade.getBranch().equals(BRANCH_MAIN) ? GlobalConfigDaoImpl.getSoftwareVersionKey()
                : GlobalConfigDaoImpl.getSoftwareVersionKey() + "." + registeredUpgrade.getBranch();
    }
}
