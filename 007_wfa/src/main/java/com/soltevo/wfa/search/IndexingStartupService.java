package com.soltevo.wfa.search;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Local;

/***************************************************************************
 * Service that runs the initial full-text search indexing.
 **************************************************************************/
@Local
public interface IndexingStartupService extends WfaService {
}
