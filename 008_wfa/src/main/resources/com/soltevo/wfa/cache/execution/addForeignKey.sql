ALTER TABLE ${table_name} ADD CONSTRAINT ${fk_symbol} FOREIGN KEY (`${column_name}`)
    REFERENCES ${referenced_table} (`${referenced_column}`) ${reference_options};
