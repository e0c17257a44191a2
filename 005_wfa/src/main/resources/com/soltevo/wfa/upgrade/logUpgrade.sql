-- One row per upgrade step in wfa.version_upgrade_history (DbUpgraderImpl.logUpgrade). Each flag is TRUE for the kind
-- of upgrade just applied, or its own column name, which keeps the value a row of the same step already has.
INSERT INTO wfa.version_upgrade_history (original_from_version, from_version, to_version, description,
                                         upgraded_db_schema, upgraded_content, upgraded_cache_data)
VALUES ('${originalFrom}', '${fromVersion}', '${toVersion}', '${upgradeDescription}',
        ${upgradedDbSchema}, ${upgradedContent}, ${upgradedCacheData})
ON DUPLICATE KEY UPDATE upgraded_db_schema = ${upgradedDbSchema}, upgraded_content = ${upgradedContent},
                        upgraded_cache_data = ${upgradedCacheData};
