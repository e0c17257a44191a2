/*
 * Contract for checking that no commit happens after start is called.
 */
package com.soltevo.wfa.cache.execution;

public interface ImplicitCommitTester {

    public void start();
    
    public void verifyNotCommitted(String message);

}
