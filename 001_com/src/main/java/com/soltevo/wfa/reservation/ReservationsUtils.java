/*
 * Starts and rolls back transactions that go with reservation locks held through
 * AcquisitionReservationLocker. One pair works on a JTA UserTransaction and releases the write
 * lock. The other sends SQL through a SqlShell for a repeatable-read snapshot transaction and
 * releases the read lock. Failures to start either kind of transaction are rethrown as
 * WfaException.
 */
package com.soltevo.wfa.reservation;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.AcquisitionReservationLocker;
import com.soltevo.wfa.util.SqlShell;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

public class ReservationsUtils {
    
	public static void beginTransaction(UserTransaction tx) {
		try {
			tx.begin();
		} catch (Exception e) {
			throw new WfaException("Could not open UserTransaction", e);
		}
	}

	private static void rollbackTransaction(UserTransaction tx) {
		if(tx==null){
			return; //Nothing to do.
		}
		try {
			// Rolls back only when a transaction is associated with the thread, since JTA's
			// rollback fails when there is none.
			if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
				tx.rollback();
			}
		} catch (Exception e) {
			throw new WfaException("Could not rollback UserTransaction", e);
		}
	}
	
	public static void rollbackTransactionReleaseWriteLock(UserTransaction tx, SqlShell sqlShell, boolean applyReservations){		
		// The nested finally blocks fix the order: close the shell, roll back, then release the
		// write lock, and the lock is released even if closing or rollback throws. With
		// applyReservations false, only the shell is closed.
		try {
			if(sqlShell != null){
				sqlShell.close();
			}
		}finally{
			if(applyReservations){
				try{
					rollbackTransaction(tx);
				}
				finally{
					AcquisitionReservationLocker.releaseWriteLock();	
				}		
			}	
		}
	}
	
	public static void beginRepeatableReadTransaction(SqlShell sqlShell) {		
		try {
			// The isolation level is set first so that it applies to the consistent-snapshot
			// transaction started next.
			sqlShell.execute("SET TRANSACTION ISOLATION LEVEL REPEATABLE READ;");
			sqlShell.execute("START TRANSACTION WITH CONSISTENT SNAPSHOT;");
		} catch (Exception e) {
			throw new WfaException("Could not start a transaction with repeatable read isolation level", e);
		}
	}

	public static void rollbackRepeatableReadTransactionReleaseReadLock(SqlShell sqlShell, boolean withReservation) {
		// ROLLBACK is sent only when there is a reservation. The shell is still closed and the
		// read lock released in every case, even if the rollback throws.
		try{
			if(sqlShell != null && withReservation){
				sqlShell.execute("ROLLBACK;");
			}
		}finally{
			if(sqlShell != null){
				sqlShell.close();
			}			
			AcquisitionReservationLocker.releaseReadLock();
		}
		
	}
}
