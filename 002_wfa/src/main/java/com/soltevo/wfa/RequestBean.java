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
        // init() runs before the assignment, so the first call writes the prior value (null) to
        // the session. Later calls change only this field.
        if (this.executionId == null) {
            // only on first execution
            init();
        }
        this.executionId = executionId;
    }

    @PostConstruct
    public void init() {
        FacesUtil.setSessionMapValue("requestBean.executionId", executionId);
    }
}
