SELECT ds.id AS data_source_id, ds.name AS data_source_name, sc.id AS scheme_id, sc.name AS scheme_name,
    IF(sc.to_be_reset, 'true', 'false') AS reset_cache, dsc.ip, dsc.port, dsc.database_name, dsc.user_name,
    dpt.product_type, dpt.product_version, dpt.driver_type, dpt.script_language, ai.interval_in_minutes,
    je.start_time, je.end_time, je.status, je.message, je.id AS last_job_execution_id
FROM wfa.data_source ds
    JOIN wfa.data_source_connection dsc ON ds.data_source_connection_id = dsc.id
    JOIN wfa.data_provider_type dpt ON ds.data_provider_type_id = dpt.id
    JOIN wfa.scheme sc ON dpt.scheme_id = sc.id
    LEFT JOIN wfa.acquisition_interval ai ON ai.data_source_id = ds.id AND ai.scheme_id = sc.id
    LEFT JOIN wfa.acquisition_last_execution le ON le.data_source_id = ds.id AND le.scheme_id = sc.id
    LEFT JOIN wfa.job_execution je ON je.id = le.job_execution_id
ORDER BY ds.name
