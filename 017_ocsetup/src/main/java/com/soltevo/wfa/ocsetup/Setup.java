package com.soltevo.wfa.ocsetup;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;

/**
 * Sets up the database side of an installation, as the MariaDB account given by -Dwfa.user and
 * -Dwfa.password. The other settings (DB_HOST, DB_PORT, the application user WFA_DB_USER and the
 * read-only user WFA_RESTRICTED_USER with their passwords) come from the KEY=VALUE file named by
 * -Dwfa.conf (default conf/wfa.env). Every step may run again on a set-up database.
 */
public class Setup {

	private static final String SCRIPT = "com/soltevo/wfa/ocsetup/setup.sql";
	private static final String EAR_VERSION_PROPERTY = "ear.version";
	private static final String SOFTWARE_VERSION_KEY = "version";
	private static final String INSERT_VERSION = "INSERT IGNORE INTO wfa.global_config (config_key, config_value) VALUES (?, ?)";

	private final String user;
	private final String password;
	private final Properties settings = new Properties();

	public Setup(String user, String password) {
		this.user = user;
		this.password = password;
		try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("wfa.conf", "conf/wfa.env")))) {
			settings.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the settings file", e);
		}
	}

	/**
	 * Creates the application user and the read-only user, or sets the passwords of existing ones.
	 * MariaDB takes no placeholders in account statements, so names and passwords are quoted here.
	 */
	public void createUsers() throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			for (String prefix : new String[] { "WFA_DB", "WFA_RESTRICTED" }) {
				String account = account(setting(prefix + "_USER"));
				String identifiedBy = " IDENTIFIED BY " + quote(setting(prefix + "_PASSWORD"));
				statement.execute("CREATE USER IF NOT EXISTS " + account + identifiedBy);
				statement.execute("ALTER USER " + account + identifiedBy);
			}
		}
	}

	/**
	 * Grants: the application user gets every privilege with GRANT OPTION (it creates a database
	 * per scheme, loads files and grants the read-only user each scheme); the read-only user gets
	 * SELECT on playground and nothing on wfa.
	 */
	public void grantPrivileges() throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			statement.execute("GRANT ALL PRIVILEGES ON *.* TO " + account(setting("WFA_DB_USER")) + " WITH GRANT OPTION");
			statement.execute("GRANT SELECT ON playground.* TO " + account(setting("WFA_RESTRICTED_USER")));
		}
	}

	/**
	 * Runs the shipped script: the databases, the wfa_proc procedures, the tables only native SQL
	 * uses, the default settings and the first administrator (WFA_ADMIN_USER, WFA_ADMIN_PASSWORD).
	 */
	public void runSetupScript() throws SQLException {
		String script;
		try (InputStream in = Setup.class.getClassLoader().getResourceAsStream(SCRIPT);
				Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
			script = scanner.useDelimiter("\\A").next();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + SCRIPT, e);
		}
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				PreparedStatement admin = connection.prepareStatement("SET @admin_name = ?, @admin_password = ?")) {
			admin.setString(1, setting("WFA_ADMIN_USER"));
			admin.setString(2, setting("WFA_ADMIN_PASSWORD"));
			admin.execute();
			statement.execute(script);
		}
	}

	/**
	 * Stores the software versions of this build (ear.version* of application.properties) unless
	 * versions are stored already, so a fresh installation runs no upgrade path and an existing one
	 * keeps its own.
	 */
	public void storeVersions() throws SQLException {
		Properties application = new Properties();
		try (InputStream in = Setup.class.getClassLoader().getResourceAsStream("application.properties")) {
			if (in == null) {
				throw new IllegalStateException("application.properties is not on the class path");
			}
			application.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read application.properties", e);
		}
		try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(INSERT_VERSION)) {
			for (String property : application.stringPropertyNames()) {
				String version = application.getProperty(property).trim();
				if (property.startsWith(EAR_VERSION_PROPERTY) && !version.isEmpty()) {
					// ear.version gives the key version, ear.version.<branch> gives version.<branch>.
					statement.setString(1, property.substring(property.indexOf(SOFTWARE_VERSION_KEY)));
					statement.setString(2, version);
					statement.executeUpdate();
				}
			}
		}
	}

	private Connection connect() throws SQLException {
		String url = "jdbc:mariadb://" + setting("DB_HOST") + ":" + setting("DB_PORT") + "/?allowMultiQueries=true";
		return DriverManager.getConnection(url, user, password);
	}

	private String setting(String key) {
		String value = settings.getProperty(key);
		if (value == null) {
			throw new IllegalStateException(key + " is not set in the settings file");
		}
		return value.trim();
	}

	private static String account(String name) {
		return quote(name) + "@'%'";
	}

	/** A MariaDB string literal: backslashes and quotes are escaped. */
	private static String quote(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}
}
