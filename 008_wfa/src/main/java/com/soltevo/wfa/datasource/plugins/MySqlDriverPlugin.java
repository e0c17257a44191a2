/*
 * Builds a MariaDB-driver data source for DriverType.MYSQL from a DataSourceInfo. createDataSource
 * copies user, password, host, port and an optional database into a private MySqlDataSource. That
 * class rebuilds the driver's property string on every getConnection call and then opens the
 * connection through createConnection. Every connection it hands out has auto-commit off,
 * repeatable-read isolation and a fetch size of 10000 rows. SSL settings are added only when the
 * ssl flag is true, and the constant here sets it false.
 */
package com.soltevo.wfa.datasource.plugins;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DriverType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.log4j.Logger;
import org.mariadb.jdbc.MySQLDataSource;

@Stateless
public class MySqlDriverPlugin implements DriverPlugin {
    private static Logger logger = Logger.getLogger(MySqlDriverPlugin.class);

    private static final int DEFAULT_FETCH_SIZE = 10000;

    private static final boolean DEFAULT_SSL = false;

    @Override
    public DataSource createDataSource(DataSourceInfo dataSourceInfo) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating data source '" + getIdentifier() + "' , data source info '" + dataSourceInfo + "'");
        }

        try {
            // Failures from the driver's setters surface as SQLException. They are logged, then
            // rethrown as WfaException with the same message.
            MySqlDataSource dataSource = new MySqlDataSource(DEFAULT_FETCH_SIZE, DEFAULT_SSL);

            ConnectionDetails connectionDetails = dataSourceInfo.getConnectionDetails();

            dataSource.setUser(connectionDetails.getUserName());
            dataSource.setPassword(connectionDetails.getPassword());

            // An IPv6 literal such as ::1 becomes [::1], while IPv4 addresses and host names pass
            // unchanged.
            if (InetAddressUtils.isIPv6Address(connectionDetails.getIp())) {
                dataSource.setServerName("[" + connectionDetails.getIp() + "]");
            } else {
                dataSource.setServerName(connectionDetails.getIp());
            }

            dataSource.setPort(connectionDetails.getPort());

            if (connectionDetails.getDatabaseName() != null && !connectionDetails.getDatabaseName().isEmpty()) {
                dataSource.setDatabaseName(connectionDetails.getDatabaseName());
            }

            return dataSource;
        } catch (SQLException e) {
            logger.error("Exception while creating the MySqlDataSource", e);
            throw new WfaException(e.getMessage(), e);
        }


    }

    @Override
    public DriverType getIdentifier() {
        return DriverType.MYSQL;
    }

    /**
     * Applies fetch size, timeouts and optional SSL properties before each connection is opened.
     */
    private static class MySqlDataSource extends MySQLDataSource {
        private String fetchSize;

        private boolean ssl;

        private MySqlDataSource(int fetchSize, boolean ssl) {
            // Stored as text because it is spliced into the property string, so 10000 becomes
            // defaultFetchSize=10000.
            this.fetchSize = Integer.toString(fetchSize);
            this.ssl = ssl;
        }

        @Override
        public Connection getConnection() throws SQLException {
            // One call: each setProperties of the MariaDB driver replaces the previous properties.
            // Both timeouts are in milliseconds: 60000 is 60 seconds.
            setProperties("defaultFetchSize=" + fetchSize + "&connectTimeout=60000&socketTimeout=60000"
                    + getSecureConnectionProperties());
            return createConnection();
        }

        /**
         * Builds the string from the caller's properties, so {user=app} gives
         * defaultFetchSize=10000&user=app. Unlike the no-argument overload, it adds no timeouts of
         * its own.
         */
        public Connection getConnection(Properties props) throws SQLException {
            StringBuilder properties = new StringBuilder("defaultFetchSize=" + fetchSize);
            for (String key : props.stringPropertyNames()) {
                properties.append('&').append(key).append('=').append(props.getProperty(key));
            }
            setProperties(properties + getSecureConnectionProperties());

            return createConnection();
        }

        /**
         * With ssl true, this appends the three flags that require an encrypted link with a
         * verified server certificate. Otherwise it adds nothing.
         */
        private String getSecureConnectionProperties() {
            if (ssl) {
                return "&useSSL=true&requireSSL=true&verifyServerCertificate=true";
            }
            return "";
        }

        /**
         * Both getConnection overloads end here, so auto-commit and isolation are applied the same
         * way whichever one is called.
         */
        private Connection createConnection() throws SQLException {
            try {
                Connection connection = super.getConnection();
                connection.setAutoCommit(false);
                connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                return connection;
            }

            catch (SQLException sql) {
                // Strip the leading "null,  " from host-not-allowed errors
                if (sql.getErrorCode() == 1130 && sql.getMessage().trim().startsWith("null,  message from server")) {
                    SQLException newException = new SQLException(sql.getMessage().substring(7));
                    throw newException;
                }
                throw sql;
            }
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            return null;
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return false;
        }

        @Override
        public java.util.logging.Logger getParentLogger() {
            return null;
        }
    }
}
