/*
 * Local EJB contract for plugins that build a DataSource from DataSourceInfo and report the
 * DriverType they handle.
 */
package com.soltevo.wfa.datasource.plugins;

import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DriverType;

import javax.ejb.Local;
import javax.sql.DataSource;

@Local
public interface DriverPlugin {

	DataSource createDataSource(DataSourceInfo dataSourceInfo);

	DriverType getIdentifier();
}
