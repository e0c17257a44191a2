/*
 * Execution instance entity for data source scripts. Its specific URI part is /script, and its
 * data source name serves as both command name and log header.
 */
package com.soltevo.wfa.command.execution.instance;

import javax.persistence.Entity;

/**
 * The executionInstance for executing a datasource script.
 */
@Entity
public class ScriptExecutionInstance extends ExecutionInstance {

    private String dataSourceName;

    /**
     * No-argument constructor required for JPA entity instantiation; it leaves the data source
     * name null.
     */
    public ScriptExecutionInstance() {

    }

    public ScriptExecutionInstance(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    @Override
    protected String getSpecificUri() {
        return "/script";
    }

    @Override
    public String getCommandName() {
        return dataSourceName;
    }

    @Override
    public String getLogMessageHeader() {
        return dataSourceName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

}
