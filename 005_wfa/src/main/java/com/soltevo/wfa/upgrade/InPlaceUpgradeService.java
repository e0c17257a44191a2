package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Stateless;

/**
 * Service performing an in-place upgrade.
 */
@Stateless
public interface InPlaceUpgradeService extends WfaService {
}
