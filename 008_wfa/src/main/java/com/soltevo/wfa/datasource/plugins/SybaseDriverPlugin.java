/*
 * Builds a Sybase data source for DriverType.SYBASE from the user, password, host, port and
 * optional database name of a DataSourceInfo. No wrapper is used, so connections keep the driver's
 * own auto-commit setting, unlike those from the MSSQL, MySQL and Oracle plugins.
 */
package com.soltevo.wfa.datasource.plugins;

import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DriverType;
import com.sybase.jdbc3.jdbc.SybDataSource;

import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.log4j.Logger;

@Stateless
public class SybaseDriverPlugin implements DriverPlugin {
    private static Logger logger = Logger.getLogger(SybaseDriverPlugin.class);

    @Override
    public DataSource createDataSource(DataSourceInfo dataSourceInfo) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating data source '" + getIdentifier() + "' , data source info '" + dataSourceInfo + "'");
        }

        ConnectionDetails connectionDetails = dataSourceInfo.getConnectionDetails();

        SybDataSource sybDataSource = new SybDataSource();
        sybDataSource.setUser(connectionDetails.getUserName());
        sybDataSource.setPassword(connectionDetails.getPassword());

        // Same host rule as the MySQL plugin: an IPv6 literal such as ::1 is passed as [::1], and
        // anything else passes unchanged.
        if (InetAddressUtils.isIPv6Address(connectionDetails.getIp())) {
            sybDataSource.setServerName("[" + connectionDetails.getIp() + "]");
        } else {
            sybDataSource.setServerName(connectionDetails.getIp());
        }

        sybDataSource.setPortNumber(connectionDetails.getPort());
        // A null or empty database name leaves the driver's default in place.
        if (connectionDetails.getDatabaseName() != null && !connectionDetails.getDatabaseName().isEmpty()) {
            sybDataSource.setDatabaseName(connectionDetails.getDatabaseName());
        }

        return sybDataSource;
    }

    @Override
    public DriverType getIdentifier() {
        return DriverType.SYBASE;
    }
}
