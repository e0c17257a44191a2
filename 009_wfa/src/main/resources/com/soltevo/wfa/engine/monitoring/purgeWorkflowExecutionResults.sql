-- Keeps the results of the newest ${limit} workflow executions. The results of older executions that
-- have finished are deleted with their status, breakpoints and command progress.
DROP TEMPORARY TABLE IF EXISTS wfa.purged_workflow_execution_result;
CREATE TEMPORARY TABLE wfa.purged_workflow_execution_result (id INT NOT NULL PRIMARY KEY,
    workflow_execution_status_id INT, command_execution_progress_id INT);
INSERT INTO wfa.purged_workflow_execution_result (id, workflow_execution_status_id, command_execution_progress_id)
    SELECT wer.id, wes.id, wes.command_execution_progress_id
    FROM wfa.workflow_execution_result AS wer
        JOIN wfa.job_execution AS je ON wer.job_execution_id = je.id
        LEFT JOIN wfa.workflow_execution_status AS wes ON wer.workflow_execution_status_id = wes.id
    WHERE je.status IN ('COMPLETED', 'FAILED', 'CANCELED', 'OBSOLETE', 'PARTIALLY_SUCCESSFUL')
        AND je.id < (SELECT COALESCE(MIN(newest.job_execution_id), 0)
                     FROM (SELECT DISTINCT job_execution_id FROM wfa.workflow_execution_result
                           ORDER BY job_execution_id DESC LIMIT ${limit}) AS newest);

-- A status points at its last breakpoint, which belongs to the result that points at the status.
UPDATE wfa.workflow_execution_status AS wes
    JOIN wfa.purged_workflow_execution_result AS purged ON wes.id = purged.workflow_execution_status_id
    SET wes.workflow_execution_breakpoint_id = NULL;
DELETE web FROM wfa.workflow_execution_breakpoint AS web
    JOIN wfa.purged_workflow_execution_result AS purged ON web.workflow_execution_result_id = purged.id;
DELETE wer FROM wfa.workflow_execution_result AS wer
    JOIN wfa.purged_workflow_execution_result AS purged ON wer.id = purged.id;
DELETE wes FROM wfa.workflow_execution_status AS wes
    JOIN wfa.purged_workflow_execution_result AS purged ON wes.id = purged.workflow_execution_status_id;
DELETE cep FROM wfa.command_execution_progress AS cep
    JOIN wfa.purged_workflow_execution_result AS purged ON cep.id = purged.command_execution_progress_id;

DROP TEMPORARY TABLE wfa.purged_workflow_execution_result;
