/*
 * Local contract for the job dispatcher; WfaService declares start and stop.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Local;

@Local
public interface JobsDaemon extends WfaService {}
