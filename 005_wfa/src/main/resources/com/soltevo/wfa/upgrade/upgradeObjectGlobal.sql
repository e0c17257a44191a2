-- The type column of the object_global table of a scheme takes its current cache table names (DbUpgraderImpl):
-- rows of types the scheme no longer has go first.
DELETE FROM wfa_staging.object_global_${schemeName} WHERE type NOT IN (${table_types});
ALTER TABLE wfa_staging.object_global_${schemeName} MODIFY type ENUM(${table_types}) NOT NULL;
