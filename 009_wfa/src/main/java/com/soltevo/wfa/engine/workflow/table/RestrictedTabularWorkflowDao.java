package com.soltevo.wfa.engine.workflow.table;

import javax.ejb.Local;

/**
 * Dao for {@link TabularWorkflow} objects.
 *
 */
@Local
public interface RestrictedTabularWorkflowDao {

    /**
     * Copies the user input query to the related SQL user input query fields and
     * secures every SQL user input query.
     *
     * @param tableWorkflow the table workflow to be modified.
     * @param isNetApp whether the queries are also reformatted; the caller passes the SQL formatting setting.
     */
    void reformatUserInputQuerySqlAndSecure(final TabularWorkflow tableWorkflow, boolean isNetApp);

}
