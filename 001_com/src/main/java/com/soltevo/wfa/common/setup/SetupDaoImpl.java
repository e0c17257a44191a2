/*
 * Stores the initial-setup flag under the global configuration key setup.initial through
 * GlobalConfigDao.
 */
package com.soltevo.wfa.common.setup;

import com.soltevo.wfa.common.persistence.GlobalConfigDao;

import java.util.Optional;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class SetupDaoImpl implements SetupDao 
{
    protected static final String SETUP_INITIAL = "setup.initial";

    @EJB
    private GlobalConfigDao globalConfigDao;

    @Override
    public void setIsInitialSetup(Boolean initialSetup) {
        // Unboxing means a null argument throws NullPointerException before anything is stored.
        globalConfigDao.setValue(SETUP_INITIAL,initialSetup.booleanValue());
    }

    @Override
    public Boolean isInitialSetup() {
        // A null from getBooleanValue reads as false, so this method never returns null.
        return Optional.ofNullable(globalConfigDao.getBooleanValue(SETUP_INITIAL)).orElse(false);
    }
}
