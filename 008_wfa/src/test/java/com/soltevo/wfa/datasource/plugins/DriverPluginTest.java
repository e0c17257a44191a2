/*
 * Checks what the two driver plugins build from a DataSourceInfo. The MySQL test reads host, port
 * and admin credentials from a properties file, opens a real connection and reads its settings
 * back. The Sybase test only inspects the SybDataSource that createDataSource returns, so it needs
 * no running server. Both tests build their input through the dataSource helper.
 */
package com.soltevo.wfa.datasource.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.sybase.jdbc3.jdbc.SybDataSource;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Connection building of the driver plugins: the MySQL one against the local MariaDB of
 * conf/wfa.env, the Sybase one without a server.
 */
class DriverPluginTest {

    /**
     * Builds the DataSourceInfo both tests pass to a plugin, named "source" with a null third
     * argument. An empty databaseName is passed through as the empty string, so each plugin
     * decides how to treat it.
     */
    private static DataSourceInfo dataSource(String ip, int port, String user, String password, String databaseName) {
        ConnectionDetails details = new ConnectionDetails();
        details.setIp(ip);
        details.setPort(port);
        details.setUserName(user);
        details.setPassword(password);
        details.setDatabaseName(databaseName);
        return new DataSourceInfo("source", details, null);
    }

    @Test
    void mySqlConnectionHasFetchSizeTimeoutsAndNoAutoCommit() throws Exception {
        Properties conf = new Properties();
        // The path is relative to the working directory, so the test must run from a directory
        // beside conf. A missing file fails the test with FileNotFoundException.
        try (FileReader reader = new FileReader("../conf/wfa.env")) {
            conf.load(reader);
        }
        // Integer.parseInt throws NumberFormatException if DB_PORT is absent or not a number. The
        // database name is left empty because the test only reads connection settings.
        DataSourceInfo info = dataSource(conf.getProperty("DB_HOST"), Integer.parseInt(conf.getProperty("DB_PORT")),
                conf.getProperty("DB_ADMIN_USER"), conf.getProperty("DB_ADMIN_PASSWORD"), "");

        // Try-with-resources closes the statement and then the connection. The fetch size checked
        // below is read from a freshly created statement, so it shows what the plugin's data
        // source hands out by default.
        try (Connection connection = new MySqlDriverPlugin().createDataSource(info).getConnection();
             Statement statement = connection.createStatement()) {
            assertFalse(connection.getAutoCommit());
            assertEquals(Connection.TRANSACTION_REPEATABLE_READ, connection.getTransactionIsolation());
            assertEquals(10000, statement.getFetchSize());
            // JDBC gives getNetworkTimeout in milliseconds, so 60000 is one minute.
            assertEquals(60000, connection.getNetworkTimeout());
        }
    }

    @Test
    void sybaseBracketsIpv6AndLeavesEmptyDatabaseUnset() {
        // "::1" contains colons, so the server name is expected to come back wrapped in brackets.
        // The empty database name must come back as null rather than as the empty string.
        SybDataSource ipv6 = (SybDataSource) new SybaseDriverPlugin().createDataSource(dataSource("::1", 5000, "sa", "pw", ""));
        assertEquals("[::1]", ipv6.getServerName());
        assertEquals(5000, ipv6.getPortNumber());
        assertNull(ipv6.getDatabaseName());

        // An IPv4 address is expected unchanged, and a non-empty database name is kept as given.
        SybDataSource ipv4 = (SybDataSource) new SybaseDriverPlugin().createDataSource(dataSource("10.1.2.3", 5000, "sa", "pw", "inventory"));
        assertEquals("10.1.2.3", ipv4.getServerName());
        assertEquals("inventory", ipv4.getDatabaseName());
    }
}
