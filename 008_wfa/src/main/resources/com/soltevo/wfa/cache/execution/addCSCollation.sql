ALTER TABLE ${table_name} MODIFY COLUMN `${column_name}` ${column_definition} COLLATE ${collation_type};
