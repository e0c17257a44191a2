package com.soltevo.wfa.rs;

import com.soltevo.wfa.common.SessionUtil;

/**
 * A base class for REST API resources;
 * it calls {@code SessionUtil} on construction to inject the EJB dependencies of the subclass.
 */
public abstract class EjbEnabledResource {
    protected EjbEnabledResource() {
        SessionUtil.injectDependencies(this);
    }
}
