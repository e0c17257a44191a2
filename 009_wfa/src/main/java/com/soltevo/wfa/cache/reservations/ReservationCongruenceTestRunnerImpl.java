/*
 * Runs the congruence test SQL for each reservation against the database and marks the reservation
 * verified when exactly one row comes back. runCongruenceTests opens one SqlShell, gets
 * reservations for executed and executing workflows from ReservationsDao, and passes the shared
 * shell to runSingleCongruenceTest for each one. That method escapes and defaults the command
 * parameters, puts them into the test text with PropertiesExpander, and runs the query. A
 * reservation with no test gets one empty row back, so it also counts as verified. Query errors
 * are logged and return no rows, except rollback failures, which are rethrown.
 */
package com.soltevo.wfa.cache.reservations;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.stats.MethodInvocationStatsInterceptor;
import com.soltevo.wfa.engine.reservations.Reservation;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.util.PropertiesExpander;
import com.soltevo.wfa.util.SqlShell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.sql.DataSource;
import javax.transaction.RollbackException;

import org.apache.log4j.Logger;

@Stateless
public class ReservationCongruenceTestRunnerImpl implements ReservationCongruenceTestRunner {

	private static final Logger logger = Logger.getLogger(ReservationCongruenceTestRunnerImpl.class);

	@EJB
	private ReservationsDao reservationsDao;
	@Resource(mappedName = "java:/jboss-mysql-ds")
	private DataSource dataSource;


	@Override
	@Interceptors(MethodInvocationStatsInterceptor.class)
	public void runCongruenceTests() {
		// Try-with-resources closes the shell after the loop, so every test in one run shares it,
		// and a rethrown rollback failure still closes it.
		try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
			List<Reservation> reservations = reservationsDao.getExecutedAndExecutingWorkflowsReservations();

			for (Reservation reservation : reservations) {
				List<Map<String, String>> results = runSingleCongruenceTest(sqlShell, reservation);

				// Only a one-row result sets the flag: zero rows or several rows leave it as it
				// was.
				if (results.size() == 1) {
					reservation.setVerified(true);
				}
			}
		}
	}


	public List<Map<String, String>> runSingleCongruenceTest(SqlShell sqlShell, Reservation reservation) {

		// Returning a single empty map makes the caller's size check pass, so a reservation
		// without a test is marked verified.
		if (reservation.getCommandDefinition().getCongruenceTest() == null) {
			List<Map<String, String>> result = new ArrayList<>();
			result.add(Collections.<String, String>emptyMap());
			return result;
		}

		List<Map<String, String>> results = new ArrayList<>();
		ReservationCongruenceTestRunnerUtils reservationCongruenceTestRunnerUtils =
				new ReservationCongruenceTestRunnerUtils();
		Map<String, String> parameters = reservationCongruenceTestRunnerUtils
				.processParameters(reservation.getCommandDefinition(), reservation.getCommandParameters());
		PropertiesExpander expander = new PropertiesExpander(parameters);
		String expandedCongruenceTest = expander
				.expand(reservation.getCommandDefinition().getCongruenceTest());

		try {
			results = sqlShell.executeQueryAsStrings(expandedCongruenceTest);

			// An empty result is not logged here; only two or more rows are reported as
			// unexpected.
			if (results.size() != 1 && !results.isEmpty()) {
				logger.error("Running the congruence test for reservation with id: '"
						+ reservation.getId() + "' returned an unexpected number of results");
			}
		} catch (RuntimeException e) {
			// Other runtime exceptions stop here after logging, so the method returns the empty
			// list from above and the reservation is not verified.
			logger.error("Got an exception while running congruence test for reservation with id: '"
					+ reservation.getId() + "': " + ExceptionUtils.getRootCauseMessage(e));

			// Rollback failures are propagated to the caller
			if (ExceptionUtils.getRootCause(e) instanceof RollbackException) {
				throw e;
			}
		}

		return results;
	}


}
