package com.soltevo.wfa.common.service;

import javax.ejb.Local;

/**
 * Service for the creation of all SessionFactories.
 */
@Local
public interface SessionFactoryRegisterService extends WfaService
{
}
