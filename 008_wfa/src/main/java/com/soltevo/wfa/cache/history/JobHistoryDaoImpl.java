/*
 * Trims acquisition history by running purgeHistoryJobs.sql once per data source through a single
 * SqlShell, binding that data source's id and the shared limit on each run. Try-with-resources
 * closes the shell even when a run throws.
 */
package com.soltevo.wfa.cache.history;

import com.soltevo.wfa.common.MapUtils;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.util.SqlShell;

import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.sql.DataSource;

@Stateless
public class JobHistoryDaoImpl implements JobHistoryDao {

    @Resource(mappedName="java:/jboss-mysql-ds")
    private DataSource dataSource;
    
    @EJB
    private DataSourceInfoDao dataSourceInfoDao;

    @Override
	public void purgeHistoryJobs(int limit) {
		
		try (SqlShell shell = new SqlShell(dataSource, true)) {
			List<DataSourceInfo> dataSources = dataSourceInfoDao.getAllDataSources();
			
			// The loop variable shadows the dataSource field; inside the loop it is the
			// DataSourceInfo, while the shell keeps the field's connection.
			for (DataSourceInfo dataSource : dataSources) {
				shell.execFromFile("com/soltevo/wfa/cache/history/purgeHistoryJobs.sql", 
						MapUtils.asMap(new String[] {"limit=" + limit, "dataSourceId=" + dataSource.getId()}));
			}
		}
	}

}
