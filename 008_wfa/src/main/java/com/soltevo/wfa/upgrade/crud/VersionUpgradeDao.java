/*
 * Declares the local EJB contract for reading the version upgrade history as DTOs.
 */
package com.soltevo.wfa.upgrade.crud;

import com.soltevo.wfa.upgrade.dto.VersionUpgradeDto;

import java.util.List;

import javax.ejb.Local;

@Local
public abstract interface VersionUpgradeDao {
  public abstract List<VersionUpgradeDto> getAllVersionUpgrade();
}
