-- Keeps the ${limit} newest finished acquisitions of data source ${dataSourceId}, with their history.
DROP TEMPORARY TABLE IF EXISTS wfa.purged_job_execution;
CREATE TEMPORARY TABLE IF NOT EXISTS wfa.purged_job_execution (id INT NOT NULL PRIMARY KEY);
INSERT INTO wfa.purged_job_execution (id)
    SELECT je.id FROM wfa.job_execution je JOIN wfa.job_configuration jc ON je.job_configuration_id = jc.id
    WHERE jc.type = 'CacheJob' AND jc.data_source_id = ${dataSourceId}
        AND je.status IN ('COMPLETED', 'FAILED', 'CANCELED', 'OBSOLETE', 'PARTIALLY_SUCCESSFUL')
    ORDER BY je.id DESC LIMIT 18446744073709551615 OFFSET ${limit};
DELETE jh FROM wfa.job_history jh JOIN wfa.purged_job_execution p ON jh.job_execution_id = p.id;
DELETE je FROM wfa.job_execution je JOIN wfa.purged_job_execution p ON je.id = p.id;
DROP TEMPORARY TABLE wfa.purged_job_execution;
