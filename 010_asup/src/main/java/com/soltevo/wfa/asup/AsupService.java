package com.soltevo.wfa.asup;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Local;

/**
 * Schedule the weekly job for sending AutoSupport (defined through the UI) to NetApp.
 */
@Local
public interface AsupService extends WfaService {

}
