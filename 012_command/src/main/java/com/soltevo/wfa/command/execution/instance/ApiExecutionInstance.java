package com.soltevo.wfa.command.execution.instance;

import javax.persistence.Entity;

/**
 *
 * The ExecutionInstance that will be associated with executing warehouse API.
 *
 */
@Entity
public class ApiExecutionInstance extends ExecutionInstance {
    /**
     * Generic warehouse API instance with no command of its own.
     */
    @Override
    protected String getSpecificUri() {
        return "/generic";
    }

    @Override
    public String getCommandName() {
        return "";
    }

    /**
     * Empty rather than null, so log lines for it get an empty "[]" prefix.
     */
    @Override
    public String getLogMessageHeader() {
        return "";
    }
}
