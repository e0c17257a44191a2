UPDATE ${temp_table} t JOIN ${referenced_temp_table} r ON t.${fk_col} = r.${referenced_primary_key_col}
    SET t.${fk_col} = r.${guid};
