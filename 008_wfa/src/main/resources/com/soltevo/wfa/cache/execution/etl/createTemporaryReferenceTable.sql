-- A copy of the referenced ids, so that a self-referencing key can be checked in one query.
DROP TEMPORARY TABLE IF EXISTS ${referenced_temp_table}_tmp;
CREATE TEMPORARY TABLE IF NOT EXISTS ${referenced_temp_table}_tmp ENGINE=MYISAM
    AS SELECT ${referenced_col} FROM ${referenced_temp_table};
