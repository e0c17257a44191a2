/*
 * Local EJB contract for data source records. It covers adding, validating, saving and removing
 * records, and looking them up by id, IP, name or provider type. It also returns connection
 * details and a listing that carries schedules.
 */
package com.soltevo.wfa.datasource.crud;

import com.soltevo.wfa.datasource.dto.DataSourceWithScheduleDto;
import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;

import java.util.List;

import javax.ejb.Local;

@Local
public interface DataSourceInfoDao {

  int addDataSource(DataSourceInfo dataSource);

  void saveDataSource(DataSourceInfo dataSourceInfo);

  void validateParametersOfDataSource(DataSourceInfo dataSourceInfo);

  void removeDataSource(int id);
  
  /**
   * One string may hold either a name or an IP; getDataSourceByIp accepts an IP only.
   */
  DataSourceInfo getDataSource(String nameOrIp);

  DataSourceInfo getDataSourceByIp(String ip);

  DataSourceInfo getDataSourceInfoById(int id);

  List<DataSourceInfo> getDataSourcesByProviderType(DataProviderType dataProviderType);

  List<DataSourceInfo> getAllDataSources();

  List<DataSourceWithScheduleDto> getAllDataSourcesWithSchedule();

  ConnectionDetails getConnectionDetailsByDataSourceId(int id);

}
