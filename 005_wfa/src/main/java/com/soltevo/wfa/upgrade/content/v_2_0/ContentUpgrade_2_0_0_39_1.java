/*
 * Cleans the wfa schema with five SQL statements run in order through one SqlShell that
 * try-with-resources closes. It deletes cached data providers and data provider types certified
 * NONE, and deletes the scheme with a fixed UUID when no dictionary entry refers to it. It then
 * links job configurations that have only a scheme name to the scheme with that name, and deletes
 * those that still have none. Any SqlShellException is rethrown as an UpgradeException.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.UpgradeException;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

public class ContentUpgrade_2_0_0_39_1 extends AbstractContentUpgrade {
	@Resource(mappedName = "java:/jboss-mysql-ds")
	private DataSource dataSource;

	@Override
	public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
		try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
			sqlShell.execute("DELETE FROM wfa.cache_data_provider WHERE certification='NONE'");
			sqlShell.execute("DELETE FROM \n"
					+ "wfa.data_provider_type \n"
					+ "WHERE certification = 'NONE'");
			sqlShell.execute("DELETE \n"
					+ "wfa.scheme FROM wfa.scheme, wfa.dictionary_entry \n"
					+ "WHERE \n"
					+ "scheme.uuid='807b7b15-00b6-42af-bba9-97c7199e0a62' \n"
					+ "AND scheme.id NOT IN \n"
					+ "(SELECT scheme_id FROM wfa.dictionary_entry)");
			// This must run before the next DELETE so that job configurations whose scheme name
			// resolves are kept.
			sqlShell.execute("UPDATE \n"
					+ "wfa.job_configuration, wfa.scheme \n"
					+ "SET job_configuration.scheme_id=scheme.id \n"
					+ "WHERE job_configuration.scheme_id IS NULL \n"
					+ "AND scheme.name=job_configuration.scheme_name");
			// Only job configurations whose scheme name matched no scheme in the UPDATE above
			// remain unresolved here.
			sqlShell.execute("DELETE FROM wfa.job_configuration WHERE scheme_name IS NOT NULL and scheme_id IS NULL");
		} catch (SqlShellException e) {
			throw new UpgradeException("Failed upgrading content to version 2.0.0.39.1", e);
		}
	}
}
