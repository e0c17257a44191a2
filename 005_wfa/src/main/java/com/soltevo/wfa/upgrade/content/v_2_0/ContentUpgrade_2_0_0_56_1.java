/*
 * Splits each data source of one provider type into two data sources, one per mode. upgrade looks
 * up two provider types by fixed UUIDs and calls convertDataSourceInfo for every data source of
 * the first type. That method adds a copy bound to the second type, points the cache job
 * configurations of the original's acquisition history at the copy, and then renames the original.
 * Names that already end in either suffix mark a data source as converted, and such data sources
 * are skipped.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.cache.crud.CacheDataProviderDao;
import com.soltevo.wfa.cache.job.CacheJob;
import com.soltevo.wfa.cache.job.CacheJobsFacade;
import com.soltevo.wfa.common.clone.CloneUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.sql.DataSource;

public class ContentUpgrade_2_0_0_56_1 extends AbstractContentUpgrade {

    @EJB
    private DataSourceInfoDao dataSourceInfoDao;

    @EJB
    private DataProviderTypeDao dataProviderTypeDao;

    @EJB
    private CacheDataProviderDao cacheDataProviderDao;

    @EJB
    private CacheJobsFacade cacheJobsFacade;

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @Override
    public void upgrade(@SuppressWarnings("unused") Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {

        final String C_MODE_UUID = "6dee7cb0-c411-4aa1-81b1-70ac32d2af8a";
        DataProviderType CModeDataProviderType = dataProviderTypeDao.getByUuid(C_MODE_UUID);

        final String SEVEN_MODE_UUID = "f9a1c898-bba1-11e1-858e-5f14482f10c5";
        DataProviderType sevenModeDataProviderType = dataProviderTypeDao.getByUuid(SEVEN_MODE_UUID);

        List<DataSourceInfo> dataSourcesByProviderType = dataSourceInfoDao.getDataSourcesByProviderType(CModeDataProviderType);

        for (DataSourceInfo dataSourceInfo : dataSourcesByProviderType) {
            convertDataSourceInfo(dataSourceInfo, sevenModeDataProviderType);
        }
    }

    private void convertDataSourceInfo(DataSourceInfo dataSourceInfo, DataProviderType sevenModeDataProviderType) {

        // Example: a data source named cluster1 yields a new data source named cluster1 7 Mode and
        // is itself renamed cluster1 C Mode; running the upgrade again leaves both alone because
        // of the suffix check.
        final String SEVEN_MODE_SUFFIX = " 7 Mode";
        final String C_MODE_SUFFIX = " C Mode";

        if (dataSourceInfo.getName().endsWith(SEVEN_MODE_SUFFIX) || dataSourceInfo.getName().endsWith(C_MODE_SUFFIX)) {
            return;
        }

        DataSourceInfo newDataSourceInfo = new DataSourceInfo();
        // Connection details are deep cloned and their id is set to 0, so the copy neither shares
        // the original's connection details object nor carries its id.
        newDataSourceInfo.setConnectionDetails((ConnectionDetails) CloneUtils.deepClone(dataSourceInfo.getConnectionDetails()));
        newDataSourceInfo.getConnectionDetails().setId(0);
        newDataSourceInfo.setName(dataSourceInfo.getName() + SEVEN_MODE_SUFFIX);
        newDataSourceInfo.setDataProviderType(sevenModeDataProviderType);
        // The copy is added before any job configuration is pointed at it.
        dataSourceInfoDao.addDataSource(newDataSourceInfo);

        scheduleDataSource(dataSourceInfo, sevenModeDataProviderType, newDataSourceInfo);

        // The original is renamed last, after its unsuffixed name has been used to build the
        // copy's name.
        dataSourceInfo.setName(dataSourceInfo.getName() + C_MODE_SUFFIX);

    }

    private void scheduleDataSource(DataSourceInfo dataSourceInfo, DataProviderType sevenModeDataProviderType, DataSourceInfo newDataSourceInfo) {

        // Schemes come from the target provider type, but the acquisition history is read for the
        // original data source's id with each of those scheme ids.
        List<Scheme> schemes = cacheDataProviderDao.getSchemesOfDataProviderType(sevenModeDataProviderType);

        for (Scheme scheme : schemes) {
            List<JobExecution> acquisitionHistory = cacheJobsFacade.getAcquisitionHistory(dataSourceInfo.getId(), scheme.getId(), 100000);

            for (JobExecution jobExecution : acquisitionHistory) {
                // Each execution's configuration is cast to CacheJob and pointed at the new data
                // source, which moves the history over to the copy.
                CacheJob cacheJobConfiguration = (CacheJob) jobExecution.getJobConfiguration();
                cacheJobConfiguration.setDataSource(newDataSourceInfo);
            }

        }
    }

}
