-- The rows keep their global ids: a row another data source already gave is updated.
INSERT INTO ${public_table} SELECT ${select_expr} FROM ${temp_table} t
    ON DUPLICATE KEY UPDATE ${update_expr};
