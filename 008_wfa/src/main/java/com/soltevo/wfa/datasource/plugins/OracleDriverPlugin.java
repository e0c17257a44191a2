/*
 * Builds an Oracle data source for DriverType.ORACLE using the thin driver, copying user,
 * password, host, port and an optional database name from the connection details. Connections come
 * from OracleDataSourceWrapper, which turns auto-commit off on each one. Exceptions raised while
 * configuring are written to the debug log with their stack trace rather than thrown.
 */
package com.soltevo.wfa.datasource.plugins;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DriverType;

import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.Stateless;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

@Stateless
public class OracleDriverPlugin implements DriverPlugin {
    private static Logger logger = Logger.getLogger(OracleDriverPlugin.class);

    @Override
    public DataSource createDataSource(DataSourceInfo dataSourceInfo) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating data source '" + getIdentifier() + "' , data source info '" + dataSourceInfo + "'");
        }

        ConnectionDetails connectionDetails = dataSourceInfo.getConnectionDetails();
        OracleDataSource oraDataSource = null;

        try {
            oraDataSource = new OracleDataSourceWrapper();
            // "thin" selects the pure-Java JDBC driver, which needs no native client libraries.
            oraDataSource.setDriverType("thin");
            oraDataSource.setUser(connectionDetails.getUserName());
            oraDataSource.setPassword(connectionDetails.getPassword());


            oraDataSource.setServerName(connectionDetails.getIp());


            oraDataSource.setPortNumber(connectionDetails.getPort());
            

            // A null or empty database name is left unset, so the driver's default applies.
            if (connectionDetails.getDatabaseName() != null && !connectionDetails.getDatabaseName().isEmpty()) {
                oraDataSource.setDatabaseName(connectionDetails.getDatabaseName());
            }
        } catch (Exception e) {
            logger.debug("Exception caught while initializing OracleDataSource " + ExceptionUtils.getStackTrace(e));
        }
        return oraDataSource;
    }

    @Override
    public DriverType getIdentifier() {
        return DriverType.ORACLE;
    }

    private static class OracleDataSourceWrapper extends OracleDataSource {

        /**
         * Declared only because the OracleDataSource constructor throws SQLException.
         */
        OracleDataSourceWrapper() throws SQLException {
        }

        /**
         * Declares no checked exception. A SQLException from opening the connection or from
         * setAutoCommit leaves as WfaException either way.
         */
        @Override
        public Connection getConnection() {
            Connection connection = null;
            try {
                connection = super.getConnection();
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new WfaException("Failed setting auto commit on connection", e);
            }
            return connection;
        }
    }
}
