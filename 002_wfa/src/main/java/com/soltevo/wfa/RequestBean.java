/*
 * Request-scoped holder that copies the execution id into the session, where ApprovalManagerBean
 * reads it.
 */
package com.soltevo.wfa;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;

public class RequestBean {
    private static Logger logger = Logger.getLogger(RequestBean.class);

    private String executionId;

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
        // The session keeps the execution id for ApprovalManagerBean.
        init();
    }

    /**
     * At construction executionId is still unset, so this first call stores null.
     */
    @PostConstruct
    public void init() {
        FacesUtil.setSessionMapValue("requestBean.executionId", executionId);
    }
}
