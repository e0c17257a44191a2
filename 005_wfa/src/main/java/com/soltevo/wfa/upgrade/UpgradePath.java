package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.common.persistence.GlobalConfigDaoImpl;

import java.util.List;
import java.util.Map;

public class UpgradePath {

    // registered upgraders of this path, null if no upgrade is needed
    private List<RegisteredUpgrade> upgraders;
    /**
     * Maps version keys to the versions found before upgrading.
     */
    private Map<String, String> fromVersionMap;

    public UpgradePath(Map<String, String> fromVersion, List<RegisteredUpgrade> upgraders) {
        this.fromVersionMap = fromVersion;
        this.upgraders = upgraders;
    }

    /**
     * Specifies whether this upgrade path requires an upgrade or not.
     *
     * @return 'true' if this path has a list of upgraders; 'false' else.
     */
    public boolean needsUpgrade() {
        // Only null means no upgrade, so an empty list still counts as needing one.
        return upgraders != null;
    }

    /**
     * Returns the Core From version, in case of an upgrade.
     *
     * @return the Core From version
     */
    public String getFromVersion() {
        // Returns null when the software version key is absent, unlike the overload below.
        return fromVersionMap.get(GlobalConfigDaoImpl.getSoftwareVersionKey());
    }

    /**
     * Returns the fromVersion String, in case of an upgrade, given a versionKey.
     *
     * @param versionKey key of the version
     * @return the required fromVersion, or an empty String if none is known for the key.
     */
    public String getFromVersion(String versionKey) {
        // Returns an empty string instead of null for an unknown key.
        return fromVersionMap.get(versionKey) == null ? "" : fromVersionMap.get(versionKey);
    }

    /**
     * Returns the registered upgrades of this path.
     *
     * @return the registered upgrades, or null if no upgrade is needed
     */
    public List<RegisteredUpgrade> getUpgraders() {
        return upgraders;
    }

    @Override
    public String toString() {
        if (needsUpgrade()) {
            final StringBuilder sb = new StringBuilder();
            boolean firstUpgrade = true;
            // Only the first from version is printed, so upgrades 3.0->3.1 and 3.1->3.2 give
            // 3.0->3.1->3.2. An empty list gives an empty string.
            for (RegisteredUpgrade upgrader : upgraders) {
                if (firstUpgrade) {
                    sb.append(upgrader.getFromVersion());
                    firstUpgrade = false;
                }
                sb.append("->");
                sb.append(upgrader.getToVersion());
            }
            return sb.toString();
        } else {
            return "No Upgrade";
        }
    }

}
