-- Per data source and scheme: the last acquisition that ran (one canceled before it started, as at a restart,
-- did not) and the interval of the recurring one.
DROP TEMPORARY TABLE IF EXISTS wfa.acquisition_last_execution;
CREATE TEMPORARY TABLE IF NOT EXISTS wfa.acquisition_last_execution AS
    SELECT jc.data_source_id, jc.scheme_id, MAX(je.id) AS job_execution_id
    FROM wfa.job_configuration jc JOIN wfa.job_execution je ON je.job_configuration_id = jc.id
    WHERE jc.type = 'CacheJob' AND je.start_time IS NOT NULL
    GROUP BY jc.data_source_id, jc.scheme_id;
DROP TEMPORARY TABLE IF EXISTS wfa.acquisition_interval;
CREATE TEMPORARY TABLE IF NOT EXISTS wfa.acquisition_interval AS
    SELECT jc.data_source_id, jc.scheme_id, MAX(jsi.interval_in_minutes) AS interval_in_minutes
    FROM wfa.job_configuration jc JOIN wfa.job_schedule_info jsi ON jc.job_schedule_info_id = jsi.id
    WHERE jc.type = 'CacheJob' AND jsi.interval_in_minutes IS NOT NULL
    GROUP BY jc.data_source_id, jc.scheme_id;
