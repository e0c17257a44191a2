-- Rights on the cache database of a scheme (DbUpgraderImpl): the own account of the data source gets ALL (SELECT for a read-only scheme),
-- the read-only account of java:/restricted-ds (WFA_RESTRICTED_USER of conf/wfa.env) may read it.
GRANT ${wfa_user_permission} ON `${db_name}`.* TO CURRENT_USER;
GRANT SELECT ON `${db_name}`.* TO 'wfa_restricted'@'%';
