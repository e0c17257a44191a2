-- The cache database of a scheme, created anew (SchemeCreator). Its text columns use utf8, the
-- character set of the utf8_bin / utf8_general_ci collations the code names.
DROP DATABASE IF EXISTS `${db_name}`;
CREATE DATABASE `${db_name}` DEFAULT CHARACTER SET utf8 COLLATE utf8_general_ci;
