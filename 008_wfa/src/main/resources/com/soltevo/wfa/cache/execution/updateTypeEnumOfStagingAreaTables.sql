-- Rows of dropped cache tables go first, then the type column takes the current table names.
DELETE FROM wfa_staging.object_local_${scheme_name} WHERE type NOT IN (${table_types});
DELETE FROM wfa_staging.object_global_${scheme_name} WHERE type NOT IN (${table_types});
ALTER TABLE wfa_staging.object_global_${scheme_name} MODIFY type ENUM(${table_types}) NOT NULL;
ALTER TABLE wfa_staging.object_local_${scheme_name} MODIFY type ENUM(${table_types}) NOT NULL;
