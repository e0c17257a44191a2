package com.soltevo.wfa.datasource.factory;

import com.soltevo.wfa.datasource.model.DataSourceInfo;

import javax.ejb.Local;
import javax.sql.DataSource;

/**
 * Local EJB view. The implementation delegates to the DriverPlugin that matches the provider
 * type's driver.
 */
@Local
/**
 * creates data source instances based on the data source information
 */
public interface DataSourceFactory {
    /**
     * creates data source instance
     *
     * @param dataSourceInfo information about the data source
     * @return data source instance
     */
    public DataSource createDataSource(DataSourceInfo dataSourceInfo);
}
