-- Kulfi step 5.1.0.1.0 -> 5.1.0.2.0 (SqlUpgrader): the SNMP V3 settings, keeping the values stored already.
INSERT IGNORE INTO wfa.global_config (config_key, config_value) VALUES
    ('snmp.version', 'V1'),
    ('snmp.authentication.protocol', 'SHA'),
    ('snmp.privacy.protocol', 'AES128'),
    ('snmp.username', ''),
    ('snmp.authentication.password', ''),
    ('snmp.privacy.password', '');
