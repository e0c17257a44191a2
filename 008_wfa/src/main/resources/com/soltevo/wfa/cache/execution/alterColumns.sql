ALTER TABLE ${table_name} ${alter_script};
