/*
 * Moves LDAP group settings out of global config keys into stored groups per user role, and does
 * nothing in import mode. All stored groups are removed first. Each of the five role keys is then
 * read and logged, and a non-empty value is split into group names that are added under the
 * matching UserRoleType. The five config keys are removed only at the end, after every role has
 * been handled.
 */
package com.soltevo.wfa.upgrade.content.v_4_1;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.ldap.LdapUsersDao;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.users.UserRoleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;

import org.apache.log4j.Logger;

/**
 * File name: ContentUpgrade_4_1_0_4_0_gathia.java
 * 
 * File description:  This upgrade retrieves all the ldap groups we have configured previously and the user roles they were assigned to into the new LDAP_Group table and deletes the groups from the global config_key table
 */
public class ContentUpgrade_4_1_0_4_0_gathia extends AbstractContentUpgrade {

    /**
     * Global config keys whose comma-separated values each list the groups for one role; upgrade
     * reads them and then removes them.
     */
    private static final String LDAP_GROUP_ADMINS = "ldap.group.admins";
    private static final String LDAP_GROUP_ARCHITECTS = "ldap.group.architects";
    private static final String LDAP_GROUP_OPERATORS = "ldap.group.operators";
    private static final String LDAP_GROUP_APPROVERS = "ldap.group.approvers";
    private static final String LDAP_GROUP_GUESTS = "ldap.group.guests";

    @EJB
    private LdapUsersDao ldapUsersDao;
    @EJB
    private GlobalConfigDao globalConfigDao;

    private static final Logger logger = Logger.getLogger(ContentUpgrade_4_1_0_4_0_gathia.class);

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
        // In import mode neither the stored groups nor the config keys are touched.
        if (contentUpgradeMode == ContentUpgradeMode.IMPORT_MODE) {
            return;
        }

        final String adminGroups;
        final String architectGroups;
        final String operatorGroups;
        final String approverGroups;
        final String guestGroups;

        // Remove all ldap groups in database
        ldapUsersDao.removeAllGroups();

        // getValue may return null here, and both null and the empty string skip the role below.
        adminGroups = globalConfigDao.getValue(LDAP_GROUP_ADMINS);

        // A null value is logged without quotes, while a set value is wrapped by
        // StringUtils.singleQuote.
        logger.debug("LDAP admins group is set to " + (adminGroups != null ? StringUtils.singleQuote(adminGroups) : ""));
        if (adminGroups != null && adminGroups.isEmpty() == false) {
            // Each comma-separated entry becomes one group for the role. Entries are trimmed and
            // empty entries are skipped. A null or empty value adds nothing.
            ldapUsersDao.addGroupsByRole(splitGroups(adminGroups), UserRoleType.Admin);
        }

        architectGroups = globalConfigDao.getValue(LDAP_GROUP_ARCHITECTS);

        logger.debug("LDAP architects group is set to " + (architectGroups != null ? StringUtils.singleQuote(architectGroups) : "''"));
        // Same pattern as the admin role: a null or empty value adds no architect groups.
        if (architectGroups != null && architectGroups.isEmpty() == false) {
            ldapUsersDao.addGroupsByRole(splitGroups(architectGroups), UserRoleType.Architect);
        }

        operatorGroups = globalConfigDao.getValue(LDAP_GROUP_OPERATORS);

        logger.debug("LDAP operators group is set to " + (operatorGroups != null ? StringUtils.singleQuote(operatorGroups) : "''"));
        if (operatorGroups != null && operatorGroups.isEmpty() == false) {
            ldapUsersDao.addGroupsByRole(splitGroups(operatorGroups), UserRoleType.Operator);
        }

        approverGroups = globalConfigDao.getValue(LDAP_GROUP_APPROVERS);

        logger.debug("LDAP approvers group is set to " + (approverGroups != null ? StringUtils.singleQuote(approverGroups) : "''"));
        if (approverGroups != null && approverGroups.isEmpty() == false) {
            ldapUsersDao.addGroupsByRole(splitGroups(approverGroups), UserRoleType.Approver);
        }
        guestGroups = globalConfigDao.getValue(LDAP_GROUP_GUESTS);

        logger.debug("LDAP guests group is set to " + (guestGroups != null ? StringUtils.singleQuote(guestGroups) : "''"));
        if (guestGroups != null && guestGroups.isEmpty() == false) {
            ldapUsersDao.addGroupsByRole(splitGroups(guestGroups), UserRoleType.Guest);
        }

        // If any earlier call throws, these removals are not reached and all five keys stay in the
        // config table.
        globalConfigDao.removeConfigKey(LDAP_GROUP_ADMINS);
        globalConfigDao.removeConfigKey(LDAP_GROUP_ARCHITECTS);
        globalConfigDao.removeConfigKey(LDAP_GROUP_OPERATORS);
        globalConfigDao.removeConfigKey(LDAP_GROUP_APPROVERS);
        globalConfigDao.removeConfigKey(LDAP_GROUP_GUESTS);
    }

    /**
     * Splits on commas, trims each entry and drops empty ones. For example, "grpA, grpB,," splits
     * into "grpA" and " grpB", because String.split drops trailing empty strings, and returns
     * [grpA, grpB]. A value of only commas and spaces yields an empty list.
     */
    private static List<String> splitGroups(String groups) {
        List<String> result = new ArrayList<String>();
        for (String group : groups.split(",")) {
            String trimmed = group.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

}
