/*
 * Local EJB contract with one no-argument, no-result method, runCongruenceTests.
 */
package com.soltevo.wfa.cache.reservations;

import javax.ejb.Local;

@Local
public interface ReservationCongruenceTestRunner {
  void runCongruenceTests();
}
