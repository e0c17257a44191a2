/*
 * Moves each workflow's comma-separated categories_csv value into wfa.category_workflow rows,
 * creating categories as it meets them. When that is done it drops the categories_csv column from
 * wfa.workflow. Names already created are tracked upper-cased in createdCategories, so differently
 * cased spellings create one category. A SqlShellException is rethrown as UpgradeException.
 */
package com.soltevo.wfa.upgrade.schema.v_1_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.JavaUpgrade;
import com.soltevo.wfa.upgrade.UpgradeException;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

public class JavaUpgradeDb_1_1_0_4_9 implements JavaUpgrade {
	private static final String WORKFLOW_CATEGORIES_CSV_COLUMN = "categories_csv";
	private static final String WORKFLOW_ID_COLUMN = "id";
	private static final String CATEGORIES_CSV_SEPARATOR = ",";
	private static final String CATEGORY_ID_COLUMN = "id";

	@Resource(mappedName = "java:/jboss-mysql-ds")
	private DataSource dataSource;
	
	/**
	 * Holds upper-cased names created by this instance. It is never cleared, so it persists across
	 * repeated upgrade calls on the same instance.
	 */
	private Set<String> createdCategories = new HashSet<String>();
	
	@Override
	public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {		

		// Try-with-resources closes the shell on success and on failure.
		try (SqlShell sqlShell = new SqlShell(dataSource, true)) {

			List<Map<String, String>> workflows = sqlShell.executeQueryAsStrings("SELECT id, categories_csv FROM wfa.workflow");
			
			// Insert all the categories and their definitions into category_workflow 
			for (Map<String, String> workflowData : workflows) {
				
				String categories_csv = workflowData.get(JavaUpgradeDb_1_1_0_4_9.WORKFLOW_CATEGORIES_CSV_COLUMN);
				
				// If the workflow has no categories defined, move to the next workflow
				if (categories_csv == null) {
					continue;
				}
				
				// Example: "Storage, ,backup" splits into "Storage", " " and "backup". After
				// trimming, the blank entry is skipped.
				String[] categories = categories_csv.split(JavaUpgradeDb_1_1_0_4_9.CATEGORIES_CSV_SEPARATOR);

				for (String category : categories) {
					category = category.trim();
					if (category.isEmpty()) {
						continue;
					}
					
					// "Storage" and "STORAGE" both map to STORAGE, so only the first creates a
					// row.
					if (!createdCategories.contains(category.toUpperCase())) {
						createCategory(sqlShell, category);
					}
					
					// The id is looked up after any creation, so a category inserted just above is
					// found.
					sqlShell.execute("INSERT INTO wfa.category_workflow (category_id, workflow_id) VALUES (" + getCategoryId(sqlShell, category) + "," + workflowData.get(JavaUpgradeDb_1_1_0_4_9.WORKFLOW_ID_COLUMN) + ")");
				}
			}
			
			// Drop the categories_csv column (no longer needed)
			sqlShell.execute("ALTER TABLE wfa.workflow DROP COLUMN " + JavaUpgradeDb_1_1_0_4_9.WORKFLOW_CATEGORIES_CSV_COLUMN);
		} catch (SqlShellException e) {
			throw new UpgradeException("Failed upgrading content to version 1.1.0.4.9", e);
		}
	}

	/*
	 * Returns the category id according to the category name
	 */
	private String getCategoryId(SqlShell sqlShell, String category) {
		// results.get(0) throws IndexOutOfBoundsException when no category row has this name.
		List<Map<String, String>> results = sqlShell.executeQueryAsStrings("SELECT id FROM wfa.category where name = '" + escapeSqlLiteral(category) + "'");
		return results.get(0).get(CATEGORY_ID_COLUMN);
	}

	private void createCategory(SqlShell sqlShell, String category) {
		sqlShell.execute("INSERT INTO wfa.category (NAME, used_for_authorization, UUID) VALUES ('" + escapeSqlLiteral(category) + "', FALSE, UUID())");
		createdCategories.add(category.toUpperCase());
	}

	/*
	 * Escapes a value for use inside a single-quoted SQL string literal
	 */
	private static String escapeSqlLiteral(String value) {
		// Doubles backslashes and single quotes. Example: it's becomes it''s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
