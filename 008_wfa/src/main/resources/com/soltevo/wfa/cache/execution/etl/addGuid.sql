-- The global id of each row: the primary key column keeps the data source's own id.
ALTER TABLE ${temp_table} ADD COLUMN ${guid} INT NULL, ADD INDEX (${guid});
