/*
 * Runs AsupFacadeImpl.reschedule twice against a JobsDao proxy. The proxy keeps the jobs it saves
 * in a list and records every other call by name. An enabled weekly configuration must save one
 * job with its weekday and hour. Switching the weekly schedule off must then stop that job and
 * save nothing new.
 */
package com.soltevo.wfa.asup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.DailyJobSchedule;
import com.soltevo.wfa.job.model.WeekDay;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class AsupFacadeImplTest {

    /**
     * Jobs saved through the proxy. Type lookups return a copy, so the second reschedule finds the
     * job that the first one saved.
     */
    private final List<Object> stored = new ArrayList<>();
    /**
     * Names of every DAO call except type lookups, in order. The whole list is compared at the
     * end, so any extra call fails the test.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    void theWeeklyJobFollowsTheConfiguration() {
        AsupFacadeImpl facade = new AsupFacadeImpl();
        facade.setJobsDao((JobsDao) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{JobsDao.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getJobConfigurationsByType")) {
                        return new ArrayList<>(stored);
                    }
                    calls.add(method.getName());
                    if (method.getName().equals("saveJobAndScheduleExecutionIfNeeded")) {
                        stored.add(args[0]);
                        // The saved job's id. This must be non-null if the method returns a
                        // primitive.
                        return 1;
                    }
                    // Void calls such as stopRecurringJob end here.
                    return null;
                }));
        AsupConfigurationDto configuration = new AsupConfigurationDto();
        configuration.setEnabled(true);
        configuration.setWeeklyScheduleEnabled(true);
        configuration.setWeekDay(WeekDay.Wednesday);
        configuration.setHour(3);

        // Enabled with a weekly schedule and no job yet: one job, on that weekday and hour.
        facade.reschedule(configuration);
        AsupJob job = (AsupJob) stored.get(0);
        DailyJobSchedule schedule = (DailyJobSchedule) (Object) job.getScheduleInfo();
        assertEquals(Collections.singleton(WeekDay.Wednesday), schedule.getDays());
        assertEquals(3, schedule.getHour());

        // The weekly schedule switched off: the stored job is stopped, none is added.
        configuration.setWeeklyScheduleEnabled(false);
        facade.reschedule(configuration);
        assertEquals(1, stored.size());
        // The first name comes from the first reschedule; the second reschedule adds only the
        // stop.
        assertEquals(Arrays.asList("saveJobAndScheduleExecutionIfNeeded", "stopRecurringJob"), calls);
        assertSame(job, stored.get(0));
    }
}
