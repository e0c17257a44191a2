-- Database side of an installation, run by the setup program as one multi-statement batch.
-- Every statement may run again on a set-up database: nothing here overwrites a stored value.
-- Entity tables are made by Hibernate (hbm2ddl) in the database wfa, all but wfa.user, which holds the
-- first administrator before the server first starts.

CREATE DATABASE IF NOT EXISTS wfa;
CREATE DATABASE IF NOT EXISTS playground;
CREATE DATABASE IF NOT EXISTS wfa_staging;
CREATE DATABASE IF NOT EXISTS wfa_finders;
CREATE DATABASE IF NOT EXISTS wfa_proc;

-- The restore drops each cache database through this procedure (005 DbRestorerImpl).
CREATE OR REPLACE PROCEDURE wfa_proc.DROP_DATABASE(IN db_name VARCHAR(64))
BEGIN
    SET @wfa_proc_sql = CONCAT('DROP DATABASE IF EXISTS `', REPLACE(db_name, '`', '``'), '`');
    PREPARE wfa_proc_stmt FROM @wfa_proc_sql;
    EXECUTE wfa_proc_stmt;
    DEALLOCATE PREPARE wfa_proc_stmt;
END;

-- Tables that only native SQL uses.
-- Columns in this order: backups and dumps are read as (id, config_key, config_value).
CREATE TABLE IF NOT EXISTS wfa.global_config (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    config_key VARCHAR(255) NOT NULL UNIQUE,
    config_value TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wfa.api_stats (
    api VARCHAR(255) NOT NULL,
    count BIGINT NOT NULL DEFAULT 0,
    api_type VARCHAR(32) NOT NULL,
    rest_http_method VARCHAR(16) NOT NULL,
    PRIMARY KEY (api, api_type, rest_http_method)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wfa.job_committed (
    job_id BIGINT NOT NULL PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS wfa.version_upgrade_history (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    original_from_version VARCHAR(64),
    from_version VARCHAR(64) NOT NULL,
    to_version VARCHAR(64) NOT NULL,
    upgraded_db_schema BOOLEAN NOT NULL DEFAULT FALSE,
    upgraded_content BOOLEAN NOT NULL DEFAULT FALSE,
    upgraded_cache_data BOOLEAN NOT NULL DEFAULT FALSE,
    upgraded_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    description TEXT,
    UNIQUE KEY (from_version, to_version)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Settings read at start and by the configuration pages. The version rows come from the setup
-- program, which takes them from ear.version* of application.properties.
INSERT IGNORE INTO wfa.global_config (config_key, config_value) VALUES
    ('site', ''),
    ('company', ''),
    ('wfa.system.id', UUID()),
    ('wfa.system.installation.type', 'Standalone'),
    ('setup.initial', 'true'),
    ('execution.instance.timeout', '10'),
    ('execution.instance.max.timeout', '180'),
    ('cache.job.execution.max.records', '200'),
    ('workflow.job.execution.max.records', '200'),
    ('scheme.enabled', ''),
    ('ontap.connection.protocol', 'HttpsToHttp'),
    ('job.execution.obsolete.factor.minutes', '60'),
    ('loops.max.finder.results', '100'),
    ('acquisition.notification.threshold', '3'),
    ('acquisition.notification.interval.factor', '1'),
    ('sql.formatting.enabled', 'true'),
    ('update.version.prompt.enabled', 'false'),
    ('wfa.execution.lang', 'PERL,POWER_SHELL'),
    ('reservation.enabled', 'true'),
    ('reservation.expiration', '24'),
    ('failed.reservation.expiration', '7'),
    ('reservation.purge.for.failed.workflows', 'false'),
    ('allow.operators.to.approve.workflows', 'false'),
    ('etl.dump.files', 'false'),
    ('dump.simulation.cache', 'false'),
    ('proxy.host', ''),
    ('proxy.port', ''),
    ('smtp.enabled', 'false'),
    ('smtp.server.address', ''),
    ('smtp.sender.email', ''),
    ('smtp.user.name', ''),
    ('smtp.password', ''),
    ('asup.enabled', 'false'),
    ('asup.protocol', 'HTTPS'),
    ('asup.destination', ''),
    ('asup.content', 'CONFIGURATION_ONLY'),
    ('asup.senders.mail', ''),
    ('asup.schedule.weekly.enabled', 'false'),
    ('asup.schedule.week.day', 'Sunday'),
    ('asup.schedule.hour', '0'),
    ('asup.sequence.number', '0'),
    ('snmp.enable', 'false'),
    ('snmp.version', 'V1'),
    ('snmp.management.host', ''),
    ('snmp.management.port', '162'),
    ('snmp.notify.on.planning', 'false'),
    ('snmp.notify.on.start', 'false'),
    ('snmp.notify.on.end', 'false'),
    ('snmp.notify.on.failure', 'false'),
    ('snmp.notify.on.paused', 'false'),
    ('snmp.notify.on.acquisition.failure', 'false'),
    ('snmp.authentication.protocol', 'SHA'),
    ('snmp.privacy.protocol', 'AES128'),
    ('snmp.username', ''),
    ('snmp.authentication.password', ''),
    ('snmp.privacy.password', ''),
    ('syslog.enable', 'false'),
    ('syslog.appender.host', NULL),
    ('syslog.level', NULL),
    ('syslog.package', 'com.soltevo.wfa'),
    ('ldap.enabled', 'false'),
    ('ldap.server.urls.csv', ''),
    ('ldap.username.attribute', 'sAMAccountName'),
    ('ldap.search.timeout', '10000'),
    ('ldap.distinguished.name', 'distinguishedName'),
    ('ldap.mail.attribute', 'mail'),
    ('ldap.group.membership.attribute', 'memberOf'),
    ('store.url', ''),
    ('store.enabled', 'false'),
    ('store.refresh.frequency.hours', '24'),
    ('store.last.update.timestamp', '0'),
    ('store.last.update.error', ''),
    ('store.alert.message', '');

-- The users (entity User of 004_wfa, columns as Hibernate maps it): the reserved system row (id -1, which
-- the user lists leave out) and the first administrator, WFA_ADMIN_USER with the initial password
-- WFA_ADMIN_PASSWORD of the settings (the setup program sets @admin_name and @admin_password), stored as
-- the users' passwords are: SHA-512, Base64.
CREATE TABLE IF NOT EXISTS wfa.user (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    password VARCHAR(255) NOT NULL,
    email VARCHAR(255),
    user_role_type VARCHAR(255) NOT NULL,
    predefined BOOL NOT NULL DEFAULT FALSE,
    notifications_enabled BOOL NOT NULL DEFAULT FALSE,
    notify_execution_planning BOOL NOT NULL DEFAULT FALSE,
    notify_execution_start BOOL NOT NULL DEFAULT FALSE,
    notify_execution_end BOOL NOT NULL DEFAULT FALSE,
    notify_execution_failed BOOL NOT NULL DEFAULT FALSE,
    notify_execution_paused BOOL NOT NULL DEFAULT FALSE,
    notify_acquisition_failed BOOL NOT NULL DEFAULT FALSE,
    ldap BOOL NOT NULL DEFAULT FALSE,
    intro_displayed BOOL NOT NULL DEFAULT FALSE,
    checklist_displayed BOOL NOT NULL DEFAULT FALSE,
    tour_visited BOOL NOT NULL DEFAULT FALSE
) ENGINE=InnoDB;

INSERT IGNORE INTO wfa.user (id, name, password, user_role_type, predefined) VALUES (-1, 'system123', '', 'System', TRUE);
INSERT INTO wfa.user (name, password, user_role_type, predefined)
    SELECT @admin_name, REPLACE(TO_BASE64(UNHEX(SHA2(@admin_password, 512))), '\n', ''), 'Admin', TRUE FROM DUAL
    WHERE NOT EXISTS (SELECT 1 FROM wfa.user WHERE name = @admin_name);
