ALTER TABLE ${temp_table} DROP INDEX ${uk_symbol};
