/*
 * Runs the whole setup twice with the administrator account from ../conf/wfa.env, so each step
 * must also pass on a database that is already set up. It then logs in as the application user and
 * as the read-only user to check the schemas, the stored settings, the tables, the grants and the
 * refusals. When no MariaDB answers, the test is skipped rather than failed.
 */
package com.soltevo.wfa.ocsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Runs the setup program twice against the local MariaDB and checks what it made. */
public class SetupTest {

	@Test
	public void setsUpTheDatabaseSideAndRunsAgain() throws Exception {
		Properties conf = new Properties();
		try (FileReader reader = new FileReader("../conf/wfa.env")) {
			conf.load(reader);
		}
		// The empty block only probes the connection; assumeTrue(false) then aborts the test as
		// skipped.
		try (Connection admin = connect(conf, "DB_ADMIN_USER", "DB_ADMIN_PASSWORD")) {
		} catch (SQLException e) {
			assumeTrue(false, "no MariaDB answers: " + e.getMessage());
		}
		// Setup reads wfa.conf in its constructor; like the reader above, the path is relative to
		// the module's working directory.
		System.setProperty("wfa.conf", "../conf/wfa.env");
		System.setProperty("wfa.user", conf.getProperty("DB_ADMIN_USER"));
		System.setProperty("wfa.password", conf.getProperty("DB_ADMIN_PASSWORD"));
		Main.main(new String[0]);
		// The second run must succeed too: CREATE USER IF NOT EXISTS, ALTER USER and INSERT IGNORE
		// let it redo every step, and the first stored version stays.
		Main.main(new String[0]);

		try (Connection app = connect(conf, "WFA_DB_USER", "WFA_DB_PASSWORD"); Statement st = app.createStatement()) {
			assertEquals("4", value(st, "SELECT COUNT(*) FROM information_schema.SCHEMATA"
					+ " WHERE SCHEMA_NAME IN ('wfa', 'playground', 'wfa_staging', 'wfa_finders')"));
			assertEquals("5.1.0.0.0", value(st, "SELECT config_value FROM wfa.global_config WHERE config_key = 'version'"));
			assertEquals("180", value(st, "SELECT config_value FROM wfa.global_config WHERE config_key = 'execution.instance.max.timeout'"));
			// LIMIT 0 reads no rows but still fails if the table or a named column is missing.
			st.execute("SELECT api, count, api_type, rest_http_method FROM wfa.api_stats LIMIT 0");
			st.execute("SELECT job_id FROM wfa.job_committed LIMIT 0");
			st.execute("SELECT upgraded_on FROM wfa.version_upgrade_history LIMIT 0");
			// value gives only the first row of SHOW GRANTS, which must hold the global grant with
			// GRANT OPTION.
			assertTrue(value(st, "SHOW GRANTS").contains("ALL PRIVILEGES ON *.* TO") && value(st, "SHOW GRANTS").endsWith("WITH GRANT OPTION"));
			st.execute("CREATE DATABASE IF NOT EXISTS setup_test_scheme");
			// Checks that the application user may call the wfa_proc procedure and that the
			// procedure removes a scheme database.
			st.execute("CALL wfa_proc.DROP_DATABASE('setup_test_scheme')");
			assertEquals("0", value(st, "SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = 'setup_test_scheme'"));
		}
		try (Connection restricted = connect(conf, "WFA_RESTRICTED_USER", "WFA_RESTRICTED_PASSWORD"); Statement st = restricted.createStatement()) {
			// The read-only user has no grant on wfa, so the query is refused with a message
			// containing "denied".
			SQLException denied = assertThrows(SQLException.class, () -> st.execute("SELECT * FROM wfa.global_config LIMIT 0"));
			assertTrue(denied.getMessage().contains("denied"), denied.getMessage());
			st.execute("SELECT * FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'playground'");
			st.execute("USE playground");
		}
	}

	private static Connection connect(Properties conf, String userKey, String passwordKey) throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://" + conf.getProperty("DB_HOST") + ":" + conf.getProperty("DB_PORT") + "/",
				conf.getProperty(userKey), conf.getProperty(passwordKey));
	}

	/**
	 * Returns the first column of the first row; on an empty result rs.next() is false and
	 * getString throws SQLException.
	 */
	private static String value(Statement st, String sql) throws SQLException {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}
}
