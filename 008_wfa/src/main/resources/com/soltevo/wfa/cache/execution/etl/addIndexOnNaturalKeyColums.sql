ALTER TABLE ${temp_table} ADD INDEX ${key_symbol} (${unique_column_names});
