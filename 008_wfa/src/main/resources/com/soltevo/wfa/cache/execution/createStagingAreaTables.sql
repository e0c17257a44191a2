-- object_global_<scheme>: one global id per cache table type and natural key, shared by all data
-- sources. object_local_<scheme>: the global ids each data source gave in its last acquisition.
DROP TABLE IF EXISTS wfa_staging.object_local_${scheme_name};
DROP TABLE IF EXISTS wfa_staging.object_global_${scheme_name};
CREATE TABLE wfa_staging.object_global_${scheme_name} (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    type ENUM(${table_types}) NOT NULL,
    natural_key TEXT,
    natural_key_hash CHAR(64) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL,
    UNIQUE KEY uk_object_global_type_natural_key (type, natural_key_hash)
) ENGINE=InnoDB;
CREATE TABLE wfa_staging.object_local_${scheme_name} (
    data_source_id INT NOT NULL,
    type ENUM(${table_types}) NOT NULL,
    global_id INT NOT NULL,
    PRIMARY KEY (data_source_id, type, global_id),
    KEY key_object_local_type_global_id (type, global_id)
) ENGINE=InnoDB;
