package com.soltevo.wfa.upgrade;

/**
 * Passed through to content upgraders so one upgrade step can handle both an in-place upgrade and
 * an import.
 */
public enum ContentUpgradeMode {
    /**
     Converting resource files from previous version to new one as part of
     upgrading the application.
     */
    UPGRADE_MODE,

    /**
     Converting resource files that were exported from older version of the
     application.
     */
    IMPORT_MODE
}
