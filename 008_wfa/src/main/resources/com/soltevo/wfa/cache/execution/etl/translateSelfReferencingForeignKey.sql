-- A temporary table cannot be opened twice in one statement: the id pairs go to a copy first.
DROP TEMPORARY TABLE IF EXISTS ${temp_table}_ref;
CREATE TEMPORARY TABLE IF NOT EXISTS ${temp_table}_ref ENGINE=MYISAM
    AS SELECT ${referenced_primary_key_col} AS local_id, ${guid} AS global_id FROM ${temp_table};
UPDATE ${temp_table} t JOIN ${temp_table}_ref r ON t.${fk_col} = r.local_id SET t.${fk_col} = r.global_id;
DROP TEMPORARY TABLE ${temp_table}_ref;
