-- The remote MariaDB database the SQL data source of the acquisition tests reads: two tables, three rows each,
-- and a read-only account for the data source.
DROP DATABASE IF EXISTS inventory_src;
CREATE DATABASE inventory_src;
CREATE TABLE inventory_src.host (id INT PRIMARY KEY, name VARCHAR(64) NOT NULL, serial VARCHAR(64));
CREATE TABLE inventory_src.volume (id INT PRIMARY KEY, name VARCHAR(64) NOT NULL, size_mb BIGINT, host_id INT NOT NULL);
INSERT INTO inventory_src.host VALUES (1, 'alpha', 'SN-001'), (2, 'beta', 'SN-002'), (3, 'gamma', 'SN-003');
INSERT INTO inventory_src.volume VALUES (11, 'vol_a1', 1024, 1), (12, 'vol_a2', 2048, 1), (13, 'vol_b1', 512, 2);
CREATE USER IF NOT EXISTS inventory_reader@localhost IDENTIFIED BY 'inventory_pw';
GRANT SELECT ON inventory_src.* TO inventory_reader@localhost;
