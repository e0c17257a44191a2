/*
 * Local EJB contract for data provider types that adds three operations to the generic entity DAO:
 * lookup by scheme, lookup by data source id, and a check for running cache acquisition.
 */
package com.soltevo.wfa.datasource.crud;

import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.List;

import javax.ejb.Local;

@Local
public interface DataProviderTypeDao extends BaseEntityDao<DataProviderType> {
  List<DataProviderType> getDataProviderTypesByScheme(Scheme scheme);
  boolean isCacheAcquisitionRunning(DataProviderType dataProviderType);
  DataProviderType getDataProviderTypeByDataSourceId(int dataSourceId);
}
