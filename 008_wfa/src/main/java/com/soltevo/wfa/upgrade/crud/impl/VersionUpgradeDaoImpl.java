/*
 * Reads every row of the wfa.version_upgrade_history table with a native SQL query on the
 * wfa-command persistence unit. It maps each row into a VersionUpgradeDto for callers of the
 * VersionUpgradeDao interface.
 */
package com.soltevo.wfa.upgrade.crud.impl;

import com.soltevo.wfa.upgrade.crud.VersionUpgradeDao;
import com.soltevo.wfa.upgrade.dto.VersionUpgradeDto;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

@Stateless
public class VersionUpgradeDaoImpl implements VersionUpgradeDao
{
  private static final Logger logger = Logger.getLogger(VersionUpgradeDaoImpl.class);
  
  /**
   * The container injects this; getAllVersionUpgrade uses it on each call, and the bean keeps no
   * per-call state.
   */
  @PersistenceContext(unitName="wfa-command")
  private EntityManager entityManager;
  
  public List<VersionUpgradeDto> getAllVersionUpgrade()
  {
    String versionSQL = "SELECT original_from_version, from_version, to_version, upgraded_db_schema,upgraded_content,upgraded_cache_data,upgraded_on,description\n FROM wfa.version_upgrade_history";
    
    Query query = this.entityManager.createNativeQuery(versionSQL);
    List<?> data = query.getResultList();
    List<VersionUpgradeDto> upgradeList = new ArrayList<VersionUpgradeDto>();
    // A native query over several columns yields one Object[] per row in SELECT order, so indexes
    // 0 to 7 follow the column list above; rows that are not arrays are skipped.
    for (Object row : data) {
      if (row.getClass().isArray())
      {
        Object[] rowData = (Object[])row;
        
        VersionUpgradeDto version = new VersionUpgradeDto();
        // Null version and description columns become empty strings, so callers get non-null text
        // in those four fields.
        version.setOriginalFromVersion((rowData[0] == null) ? "" : rowData[0].toString());
        version.setFromVersion((rowData[1] == null) ? "" : rowData[1].toString());
        version.setToVersion((rowData[2] == null) ? "" : rowData[2].toString());
        // Boolean.parseBoolean yields true only for text equal to true, ignoring case, so a column
        // whose toString is 1 maps to false.
        version.setUpgradedDbSchema(Boolean.parseBoolean(rowData[3].toString()));
        version.setUpgradedContent(Boolean.parseBoolean(rowData[4].toString()));
        version.setUpgradedCacheData(Boolean.parseBoolean(rowData[5].toString()));
        version.setUpgradedOn(rowData[6].toString());
        version.setDescription((rowData[7] == null) ? "" : rowData[7].toString());
        upgradeList.add(version);
      }
    }
    return upgradeList;
  }
}
