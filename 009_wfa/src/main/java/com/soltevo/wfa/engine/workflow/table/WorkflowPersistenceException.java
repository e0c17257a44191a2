/*
 * Adds nothing to WfaException beyond a message-only constructor.
 */
package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.common.WfaException;

public class WorkflowPersistenceException extends WfaException {

    public WorkflowPersistenceException(String msg) {
        super(msg);
    }
}
