/*
 * Builds a Microsoft SQL Server data source from the connection details of a DataSourceInfo, and
 * registers under DriverType.MSSQL, which is how the factory finds it. Connections opened through
 * its no-argument getConnection come back with auto-commit off, so the caller must commit or roll
 * back.
 */
package com.soltevo.wfa.datasource.plugins;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;
import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DriverType;

import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.Stateless;
import javax.sql.DataSource;

@Stateless
public class MsSqlDriverPlugin implements DriverPlugin {

	@Override
	public DataSource createDataSource(DataSourceInfo dataSourceInfo) {
		ConnectionDetails connectionDetails = dataSourceInfo.getConnectionDetails();

		SQLServerDataSource dataSource = new SQLServerDataSourceWrapper();
		dataSource.setUser(connectionDetails.getUserName());
		dataSource.setPassword(connectionDetails.getPassword());
		dataSource.setServerName(connectionDetails.getIp());
		dataSource.setPortNumber(connectionDetails.getPort());

		// A null or empty database name is left unset, so the driver uses its own default
		// database.
		if (connectionDetails.getDatabaseName() != null && !connectionDetails.getDatabaseName().isEmpty()) {
			dataSource.setDatabaseName(connectionDetails.getDatabaseName());
		}

		return dataSource;
	}

	@Override
	public DriverType getIdentifier() {
		return DriverType.MSSQL;
	}

	/**
	 * Only the no-argument getConnection is overridden. A failing setAutoCommit is rethrown as the
	 * unchecked WfaException.
	 */
	private static class SQLServerDataSourceWrapper extends SQLServerDataSource {
		@Override
		public Connection getConnection() throws SQLServerException {
			Connection connection = super.getConnection();
			try {
				connection.setAutoCommit(false);
			} catch (SQLException e) {
				throw new WfaException("Failed setting auto commit on connection", e);
			}

			return connection;
		}
	}
}
