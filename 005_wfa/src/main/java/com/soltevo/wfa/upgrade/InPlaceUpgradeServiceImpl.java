/*
 * Runs the database upgrade once, when the service is started, and logs its outcome as short
 * status tokens on the class-named logger. The injected upgrader returns a warning string: a
 * non-empty one means a cache upgrade problem, which is logged but does not stop startup.
 */
package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.common.WfaException;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Upgrades the WFA database in place to the current version when the service starts.
 */
@Stateless
public class InPlaceUpgradeServiceImpl implements InPlaceUpgradeService {

    private static final Logger UPGRADE_MESSAGE_LOGGER = Logger.getLogger(InPlaceUpgradeServiceImpl.class);
    private static final Logger LOGGER = Logger.getLogger("com.soltevo.wfa");

    @EJB
    DbUpgrader dbUpgrader;

    @Override
    public void start() {
        UPGRADE_MESSAGE_LOGGER.debug("INIT");
        try {
            String warningMessage = dbUpgrader.upgrade();
            // An empty string and null both count as full success.
            if (StringUtils.isNotEmpty(warningMessage)) {
                UPGRADE_MESSAGE_LOGGER.debug("CACHE_UPGRADE_FAILED");
                LOGGER.info("Cache upgrade warning : " + warningMessage);
            } else {
                UPGRADE_MESSAGE_LOGGER.debug("SUCCESS");
            }
        } catch (Throwable throwable) {
            UPGRADE_MESSAGE_LOGGER.debug("FAILURE");
            throw new WfaException("Failed to upgrade the WFA database to the current version.", throwable);
        }
    }

    @Override
    public void stop() {

    }
}
