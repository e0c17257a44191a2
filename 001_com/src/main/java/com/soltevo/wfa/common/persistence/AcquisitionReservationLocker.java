/*
 * Guards acquisition and reservation work with one JVM-wide read-write lock: any number of threads
 * may hold the read side together, while the write side excludes all others. Callers acquire
 * through tryReadLock or tryWriteLock with a timeout in seconds, and must afterwards release the
 * same side from the same thread. If the lock is not acquired in time, a WfaException asks for a
 * retry. Releasing a side the thread does not hold is silently ignored.
 */
package com.soltevo.wfa.common.persistence;

import com.soltevo.wfa.common.WfaException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Centralizes all the logic related to the acquisition and reservation lock within the server code.
 * All the other classes that interact with the locking service should call its methods.
 */
public class AcquisitionReservationLocker {
 private static Logger logger = Logger.getLogger(AcquisitionReservationLocker.class);

  /**
   * Timeouts in seconds, used as the seconds argument to tryReadLock or tryWriteLock.
   */
  public static final int TIMEOUT_ACQUISITION = 120;
  public static final int TIMEOUT_PLANNING_JOB = 120;
  public static final int TIMEOUT_PREVIEW = 50;
  public static final int TIMEOUT_USER_INPUT_QUERIES = 10;
  public static final int TIMEOUT_USER_INPUT_QUERIES_LONG = 90;
  public static final int TIMEOUT_TEST_FILTER_FINDER = 10;
  public static final int TIMEOUT_API = 120;
  public static final int TIMEOUT_AUTOMATIC_RETENTION_REMOVE_RESERVATION = 120;
  public static final int TIMEOUT_UI_REMOVE_RESERVATION = 30;
  public static final int TIMEOUT_TEST_COMMAND_CONGRUENCE = 10;

  /**
   * A default non-fair reentrant lock, static so every caller in the class loader shares it. A
   * thread holding the read side cannot upgrade to the write side, so its tryWriteLock would time
   * out.
   */
  private static final ReentrantReadWriteLock rwLocker = new ReentrantReadWriteLock();
  private static final ReentrantReadWriteLock.ReadLock readLock = rwLocker.readLock();
  private static final ReentrantReadWriteLock.WriteLock writeLock = rwLocker.writeLock();

  private static void tryLock(boolean isRead, int seconds)  {
    try {
      Lock locker = isRead ? readLock : writeLock;
      // Waits at most the given seconds; for example, 120 blocks up to two minutes while a writer
      // holds the lock. Zero or negative seconds make one immediate attempt.
      boolean lockedSuccessfully = locker.tryLock(seconds, TimeUnit.SECONDS);
      if (!lockedSuccessfully) {
        throw new WfaException("Temporary timeout failure, please retry");
      }
    } catch (InterruptedException e) {
      // Interruption while waiting is reported the same way as a timeout, with the cause attached.
      throw new WfaException("Temporary timeout failure, please retry", e);
    }
  }

  public static void tryReadLock(int seconds) {
    tryLock(true, seconds);
  }

  public static void tryWriteLock(int seconds) {
    tryLock(false, seconds);
  }

  private static void releaseLock(boolean isRead) {
    try {
      Lock locker = isRead ? readLock : writeLock;
      // The lock is reentrant, so each successful tryLock needs its own unlock before the hold
      // count returns to zero.
      locker.unlock();
    }
    //Not handling exceptions
    catch (IllegalMonitorStateException e) {
      //Ignored: the current thread does not hold the lock
    }
    //Handling other exceptions
    catch (Exception ex) {
      // Other unlock failures are logged, not thrown, so a release call can sit in a finally block
      // without hiding the caller's exception.
      logger.error("Failed releasing reservations lock", ex);
    }
  }

  public static void releaseReadLock() {
    releaseLock(true);
  }

  public static void releaseWriteLock() {
    releaseLock(false);
  }
}
