-- Keeps the newest ${limit} execution instances: older ones that are no longer in progress are
-- deleted with their log messages. An instance past its expiration date is no longer in progress either
-- (the workflow-level instance of a job, row and column -1, is never closed).
CREATE TEMPORARY TABLE wfa.purged_execution_instance ENGINE=MEMORY
SELECT ei.id FROM wfa.execution_instance AS ei
WHERE (ei.status <> 'IN_PROGRESS' OR ei.expiration_date < NOW())
  AND ei.id < (SELECT COALESCE(MIN(newest.id), 0)
               FROM (SELECT id FROM wfa.execution_instance ORDER BY id DESC LIMIT ${limit}) AS newest);

DELETE elm FROM wfa.execution_log_message AS elm
JOIN wfa.purged_execution_instance AS purged ON elm.execution_instance_id = purged.id;

DELETE ei FROM wfa.execution_instance AS ei
JOIN wfa.purged_execution_instance AS purged ON ei.id = purged.id;

DROP TEMPORARY TABLE wfa.purged_execution_instance;
