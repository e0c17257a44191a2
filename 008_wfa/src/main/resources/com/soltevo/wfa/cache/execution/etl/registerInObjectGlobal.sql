INSERT IGNORE INTO ${object_global} (type, natural_key, natural_key_hash)
    SELECT '${type}', ${natural_key_expr}, SHA2(${natural_key_expr}, 256) FROM ${temp_table} t;
