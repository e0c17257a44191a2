/*
 * Moves data sources from one data provider type row to another and then deletes the first type,
 * using SQL run through SqlShell on the injected data source.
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
 * To delete the duplicate DataProviderType of Data Ontap 7 mode. The correct UUID - 'd9603ee4-bbda-47e2-8c4d-27757ae8fad7'
 * already exists, the wrong one 'f9a1c898-bba1-11e1-858e-5f14482f10c5' will be deleted.
 */
public class ContentUpgrade_2_1_0_32_1 extends AbstractContentUpgrade {

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    /**
     * Both UUID constants carry their own single quotes, so they are concatenated straight into
     * the SQL as string literals.
     */
    private final static String OLD_51_7_MODE_DATA_PROVIDER_TYPE_UUID = "'f9a1c898-bba1-11e1-858e-5f14482f10c5'";

    private final static String NEW_51_MODE_DATA_PROVIDER_TYPE_UUID = "'d9603ee4-bbda-47e2-8c4d-27757ae8fad7'";

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {

        // try-with-resources closes the shell whether the statements succeed or throw.
        try (SqlShell sqlShell = new SqlShell(this.dataSource, true)) {

            long new7ModeDataProviderTypeID = sqlShell.selectIntegerValue("SELECT id FROM wfa.data_provider_type WHERE uuid = " + NEW_51_MODE_DATA_PROVIDER_TYPE_UUID);

            long old7ModeDataProviderTypeID = sqlShell.selectIntegerValue("SELECT id FROM wfa.data_provider_type WHERE uuid = " + OLD_51_7_MODE_DATA_PROVIDER_TYPE_UUID);

            // The update and delete run only when the old type's ID is positive; otherwise nothing
            // changes.
            if (old7ModeDataProviderTypeID > 0) {
                // Repointing data sources first leaves no data_source row referring to the type
                // deleted next.
                sqlShell.execute("UPDATE wfa.data_source AS ds JOIN wfa.data_provider_type AS dpt ON ds.data_provider_type_id = dpt.id SET ds.data_provider_type_id = " + new7ModeDataProviderTypeID + " WHERE ds.data_provider_type_id = " + old7ModeDataProviderTypeID);

                sqlShell.execute("DELETE FROM wfa.data_provider_type where uuid = " + OLD_51_7_MODE_DATA_PROVIDER_TYPE_UUID);
            }

        } catch (SqlShellException e) {
            // Only SqlShellException is wrapped in UpgradeException; other exceptions pass through
            // unchanged.
            throw new UpgradeException("Failed upgrading content to version 2.1.0.32.1", e);
        }

    }
}
