UPDATE ${public_table} p JOIN ${temp_table} t ON p.${primary_key_col} = t.${guid} SET p.${fk_col} = t.${fk_col};
