ALTER TABLE ${table_name} DROP FOREIGN KEY ${fk_symbol};
