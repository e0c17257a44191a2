ALTER TABLE ${table_name} ADD INDEX ${index_name} (`${column_name}`);
