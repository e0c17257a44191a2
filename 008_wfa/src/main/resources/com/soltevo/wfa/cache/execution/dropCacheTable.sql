DROP TABLE IF EXISTS `${scheme_name}`.`${table_name}`;
