/*
 * Local bean contract for reading and writing the initial-setup flag.
 */
package com.soltevo.wfa.common.setup;

import javax.ejb.Local;

@Local
public interface SetupDao 
{
    void setIsInitialSetup(Boolean initialSetup);

    Boolean isInitialSetup();
}
