/*
 * Deletes every row of the wfa.cache_query table whose uuid column is NULL, in one SQL statement
 * run through SqlShell on the injected data source.
 */
package com.soltevo.wfa.upgrade.content.v_2_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.UpgradeException;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

/**
 * To delete entries from the wfa.cache_query table where the UUID column value is null
 */
public class ContentUpgrade_2_1_0_33_1 extends AbstractContentUpgrade {

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {

        try (SqlShell sqlShell = new SqlShell(this.dataSource, true)) {
            // IS NULL is needed because uuid = NULL matches no row in SQL.
            sqlShell.execute("DELETE FROM wfa.cache_query where uuid IS NULL");
        } catch (SqlShellException e) {
            // A failure surfaces as UpgradeException carrying the SqlShellException as its cause.
            throw new UpgradeException("Failed upgrading content to version 2.1.0.33.1", e);
        }

    }
}
