/*
 * Moves the comma-separated LDAP server list from a global config key into individually saved
 * LdapServer records, outside import mode. Existing servers are removed first, each non-blank
 * entry is saved trimmed, and then the key is deleted.
 */
package com.soltevo.wfa.upgrade.content.v_4_2;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.ldap.LdapUsersDao;
import com.soltevo.wfa.ldap.config.LdapServer;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;

import org.apache.log4j.Logger;

/**
 * File name: ContentUpgrade_4_2_0_3_0_hummus.java
 * 
 * File description:  This upgrade retrieves all the ldap servers we have configured previously (comma separated) into the new LDAP_servers table 
 */
public class ContentUpgrade_4_2_0_3_0_hummus extends AbstractContentUpgrade {

    private static final String LDAP_SERVER_URLS = "ldap.server.urls.csv";

    @EJB
    private LdapUsersDao ldapUsersDao;
    @EJB
    private GlobalConfigDao globalConfigDao;

    private static final Logger logger = Logger.getLogger(ContentUpgrade_4_2_0_3_0_hummus.class);

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
        // Import mode leaves both the stored servers and the config key as they are.
        if (contentUpgradeMode == ContentUpgradeMode.IMPORT_MODE) {
            return;
        }

        final String ldapServerUrlsAdmins;

        // Remove old ldap servers in database
        ldapUsersDao.removeAllLdapServers();

        // A null value is logged as an empty string and, like an empty value, saves no servers.
        ldapServerUrlsAdmins = globalConfigDao.getValue(LDAP_SERVER_URLS);

        logger.debug("LDAP server urls is set to " + (ldapServerUrlsAdmins != null ? StringUtils.singleQuote(ldapServerUrlsAdmins) : ""));
        if (ldapServerUrlsAdmins != null && ldapServerUrlsAdmins.isEmpty() == false) {
            // Blank entries are skipped and the others trimmed, so "s1, ,s2" saves two servers,
            // "s1" and "s2".
            final List<String> ldapServers = Arrays.asList(ldapServerUrlsAdmins.split(","));
            for (final String server : ldapServers) {
                if (server.trim().isEmpty() == false) {
                    ldapUsersDao.saveLdapServer(new LdapServer(server.trim()));
                }
            }
        }

        // The key is removed even when it held no servers, after the old server rows were already
        // cleared.
        globalConfigDao.removeConfigKey(LDAP_SERVER_URLS);
    }

}
