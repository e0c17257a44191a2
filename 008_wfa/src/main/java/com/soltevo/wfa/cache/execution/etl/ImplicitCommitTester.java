package com.soltevo.wfa.cache.execution.etl;

/**
 * Checks that work done inside a transaction has not been committed implicitly.
 */
public interface ImplicitCommitTester {
	
	/**
	 * Starts the check for the current transaction.
	 */
	public void start();
	
	/**
	 * Verifies that the transaction has not been committed.
	 * 
     * @param tableName The name of the table used for the check.
	 */
	public void verifyNotCommitted(String tableName);
}
