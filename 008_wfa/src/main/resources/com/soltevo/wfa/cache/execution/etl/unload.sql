-- Objects this data source no longer gives, then rows no data source gives any more, then their
-- global ids: last, the objects of this acquisition are recorded for the data source.
DELETE l FROM ${object_local} l LEFT JOIN ${temp_table} t ON t.${guid} = l.global_id
    WHERE l.data_source_id = ${data_source_id} AND l.type = '${type}' AND t.${guid} IS NULL;
INSERT IGNORE INTO ${object_local} (data_source_id, type, global_id)
    SELECT ${data_source_id}, '${type}', t.${guid} FROM ${temp_table} t;
DELETE p FROM ${public_table} p LEFT JOIN ${object_local} l ON l.type = '${type}' AND l.global_id = p.${primary_key_col}
    WHERE l.global_id IS NULL;
DELETE g FROM ${object_global} g LEFT JOIN ${object_local} l ON l.type = g.type AND l.global_id = g.id
    WHERE g.type = '${type}' AND l.global_id IS NULL;
