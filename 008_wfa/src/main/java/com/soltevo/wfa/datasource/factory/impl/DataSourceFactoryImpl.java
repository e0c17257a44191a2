/*
 * Turns a stored DataSourceInfo into a javax.sql.DataSource by choosing a DriverPlugin.
 * createDataSource rejects script providers. For SQL providers it reads the DriverType and asks
 * getDriverPlugin, which scans the EJBs implementing DriverPlugin for one whose getIdentifier
 * matches. That plugin builds the actual data source.
 */
package com.soltevo.wfa.datasource.factory.impl;

import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.datasource.factory.DataSourceFactory;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DriverType;
import com.soltevo.wfa.datasource.plugins.DriverPlugin;

import java.util.List;

import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

@Stateless
public class DataSourceFactoryImpl implements DataSourceFactory {
    private static Logger logger = Logger.getLogger(DataSourceFactoryImpl.class);

    @Override
    public DataSource createDataSource(DataSourceInfo dataSourceInfo) {

        // Script providers are refused before anything is logged. A null info, or any provider
        // type other than SQL, makes this method return null instead.
        if (dataSourceInfo != null && dataSourceInfo.getDataProviderType() instanceof ScriptDataProviderType) {
            throw new WfaException("Cannot create a datasource for ScriptDataProviderType");
        }

        DataSource dataSource = null;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating data source for data source info '" + dataSourceInfo + "'");
        }

        if (dataSourceInfo != null && dataSourceInfo.getDataProviderType() instanceof SqlDataProviderType) {
            SqlDataProviderType sqlDataProviderType = (SqlDataProviderType) dataSourceInfo.getDataProviderType();
            DriverType driverType = sqlDataProviderType.getDriverType();

            DriverPlugin driverPlugin = getDriverPlugin(driverType);
            dataSource = driverPlugin.createDataSource(dataSourceInfo);
        }

        return dataSource;
    }

    /**
     * Returns the first plugin in lookup order whose identifier equals the requested enum
     * constant, and == is enough because enum constants are singletons. If no plugin reports the
     * requested type, for example SYBASE, it throws WfaException.
     */
    private DriverPlugin getDriverPlugin(DriverType driverIdentifier) {
        @SuppressWarnings("unchecked")
        List ejbList = SessionUtil.getEjbListImplementingInterface(DriverPlugin.class);
        for (Object ejbObj : ejbList) {
            DriverPlugin driverPlugin = (DriverPlugin) ejbObj;

            if (driverIdentifier == driverPlugin.getIdentifier()) {
                return driverPlugin;
            }
        }
        throw new WfaException("Couldn't find driver type for  " + driverIdentifier.name());
    }
}
