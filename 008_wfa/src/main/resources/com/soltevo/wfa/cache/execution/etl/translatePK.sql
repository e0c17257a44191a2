-- natural_key_expr is the comma separated list of key parts here.
UPDATE ${temp_table} t JOIN ${object_global} g
    ON g.type = '${type}' AND g.natural_key_hash = SHA2(CONVERT(CONCAT_WS('_', ${natural_key_expr}), CHAR), 256)
    SET t.${guid} = g.id;
