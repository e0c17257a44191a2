-- The cache database of a scheme, created anew (SchemeCreator). Its text columns use utf8, the
-- character set of the utf8_bin / utf8_general_ci collations the code names. Its rights are those of
-- grantSchemePermissions.sql (005): the data source's own account gets ${access_type}, the read-only
-- account of java:/restricted-ds (filters, finders, user input queries) SELECT.
DROP DATABASE IF EXISTS `${db_name}`;
CREATE DATABASE `${db_name}` DEFAULT CHARACTER SET utf8 COLLATE utf8_general_ci;
GRANT ${access_type} ON `${db_name}`.* TO CURRENT_USER;
GRANT SELECT ON `${db_name}`.* TO 'wfa_restricted'@'%';
