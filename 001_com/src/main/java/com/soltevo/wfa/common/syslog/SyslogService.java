package com.soltevo.wfa.common.syslog;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Local;

/**
 * WFA service that handles syslog configuration.
 *
 */
@Local
public interface SyslogService extends WfaService {

}
