/*
 * Checks how UpgradersRegistry.getUpgradePath turns stored version rows and the build's versions
 * from EarUtils into an ordered UpgradePath or an exception. The stored map uses keys such as
 * version and version.<branch>, while the build map uses the same keys prefixed with ear.
 */
package com.soltevo.wfa.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.common.EarUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UpgradersRegistryTest {

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> versions(String... keysAndValues) {
        Map<String, String> versions = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            versions.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return versions;
    }

    @Test
    void databaseAtTheBuildVersionsNeedsNoUpgrade() {
        // the version rows the setup program writes: ear.version as version, ear.version.<branch> as version.<branch>
        Map<String, String> stored = new HashMap<>();
        // For example, ear.version.kulfi becomes version.kulfi, so the stored rows match the build
        // exactly.
        EarUtils.getBranchVersions().forEach((key, value) -> stored.put(key.substring("ear.".length()), value));

        UpgradePath path = new UpgradersRegistry().getUpgradePath(stored, EarUtils.getBranchVersions(),
                UpgradersRegistry.ArtifactType.BACKUP);

        assertFalse(path.needsUpgrade());
    }

    @Test
    void pathRunsTheMainStepsFromTheStoredVersionThenTheBranchTheBackupLacks() {
        // Stored: main at 5.0.1.0.0 plus the gathia, hummus and jam branches, but no kulfi row.
        UpgradePath path = new UpgradersRegistry().getUpgradePath(
                versions("version", "5.0.1.0.0", "version.gathia", "4.1.0.9.0_gathia", "version.hummus", "4.2.0.4.0_hummus",
                        "version.jam", "5.0.1.0.0_jam"),
                EarUtils.getBranchVersions(), UpgradersRegistry.ArtifactType.BACKUP);

        assertTrue(path.needsUpgrade());
        // The main step runs first, from the stored 5.0.1.0.0 to 5.1.0.0.0, and then the kulfi
        // steps the backup lacks.
        assertEquals("5.0.1.0.0->5.1.0.0.0->5.1.0.1.0_kulfi->5.1.0.2.0_kulfi", path.toString());
        // The third upgrader, index 2, is a kulfi step, so its result is written under
        // version.kulfi.
        assertEquals("version.kulfi", UpgradersRegistry.getSoftwareVersionKey(path.getUpgraders().get(2)));
    }

    @Test
    void refusesUnknownOlderHigherAndMalformedVersions() {
        UpgradersRegistry registry = new UpgradersRegistry();
        Map<String, String> build = versions("ear.version", "5.1.0.0.0");

        // no registered step starts at 4.0.0.0.0
        assertThrows(UpgradePathNotFoundException.class,
                () -> registry.getUpgradePath(versions("version", "4.0.0.0.0"), build, UpgradersRegistry.ArtifactType.BACKUP));
        // A stored version higher than the build's 5.1.0.0.0 has no path either.
        assertThrows(UpgradePathNotFoundException.class,
                () -> registry.getUpgradePath(versions("version", "5.2.0.0.0"), build, UpgradersRegistry.ArtifactType.DAR));
        // a branch this build does not have
        assertThrows(UpgradePathNotFoundException.class,
                () -> registry.getUpgradePath(versions("version", "5.1.0.0.0", "version.mango", "6.0.0.0.0_mango"), build,
                        UpgradersRegistry.ArtifactType.BACKUP));
        // Without a version key the request is refused; assertThrows also accepts any subclass of
        // UpgradeException.
        assertThrows(UpgradeException.class,
                () -> registry.getUpgradePath(versions("dar-versions", "5.1.0.0.0"), build, UpgradersRegistry.ArtifactType.DAR));
    }
}
