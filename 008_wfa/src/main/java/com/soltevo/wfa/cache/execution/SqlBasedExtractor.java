package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.factory.DataSourceFactory;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.util.SqlShell;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Default SQL Extractor
 */
public class SqlBasedExtractor implements Extractor {
    private static final Logger logger = Logger.getLogger(SqlBasedExtractor.class);

    protected SqlShell sqlShell;
    protected SqlDataProviderType sqlDataProviderType;
    protected DataSourceInfo dataSourceInfo;

    @javax.ejb.EJB
    private DataSourceFactory dataSourceFactory;

    @javax.ejb.EJB
    protected DataSourceInfoDao dsDao;

    /**
     * constructor
     * @param dataSourceInfo the data source.
     * @param sqlDataProviderType the sql data provider type.
     */
    public SqlBasedExtractor(DataSourceInfo dataSourceInfo, SqlDataProviderType sqlDataProviderType){
        // Must run before dataSourceFactory is used two lines below.
        SessionUtil.injectDependencies(this);
        this.dataSourceInfo = dataSourceInfo;
        DataSource remoteDataSource = dataSourceFactory.createDataSource(dataSourceInfo);
        sqlShell = new SqlShell( remoteDataSource, false );
        this.sqlDataProviderType = sqlDataProviderType;
    }

    @Override
    public void close() {
        try {
            if ( sqlShell != null ) {
                // Discards any uncommitted work on the remote connection before closing. If the
                // rollback throws, the shell is still closed and the failure is only logged, so
                // close itself never throws.
                try {
                    sqlShell.getConnection().rollback();
                } finally {
                    sqlShell.close();
                }
            }
        } catch ( SQLException e ) {
             logger.warn("Failed rolling back connection to remote data source", e);
        }
    }

    @Override
    public void preProcess() {

    }

    /**
     * Table specific extract method
     * @param cacheTable the cache table whose query is dumped to a file
     */
    @Override
    public File extract(CacheTable cacheTable) {
        CacheQuery cacheQueryForTable = sqlDataProviderType.getCacheQueryForTable(cacheTable );
        // No query for this table means no file, and callers get null.
        if ( cacheQueryForTable == null ) {
            return null;
        }
        // The dump file is named after the table's getName.
        return sqlShell.dumpQueryToFile(cacheQueryForTable.getQuery(), cacheTable.getName(), Collections.emptyMap());
    
    }
}
