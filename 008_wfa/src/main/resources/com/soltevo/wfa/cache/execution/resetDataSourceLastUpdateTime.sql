-- The next acquisition of every data source reads all change records again.
UPDATE wfa.data_source_connection SET last_update_time = 0;
