/*
 * On start, reads the stored AutoSupport settings, logs whether they are enabled and whether a
 * weekly schedule is set, and hands them to the facade, which creates, updates or removes the
 * recurring job. Stopping does nothing, so a scheduled job stays in place.
 */
package com.soltevo.wfa.asup;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

/**
 * Implementation for {@link AsupService}
 */
@Stateless
public class AsupServiceImpl implements AsupService {

    private static final Logger logger = Logger.getLogger(AsupServiceImpl.class);

    @EJB
    private AsupFacade asupFacade;

    @Override
    public void start() {
        AsupConfigurationDto asupConfiguration = asupFacade.getAsupConfiguration();
        String schedule = asupConfiguration.isWeeklyScheduleEnabled() ? "Weekly" : "Never";
        logger.info("Reconfiguring AutoSupport: enabled=" + asupConfiguration.isEnabled() + " ; " + "schedule=" + schedule);
        asupFacade.reschedule(asupConfiguration);
    }

    @Override
    public void stop() {
        // Do nothing
    }
}
