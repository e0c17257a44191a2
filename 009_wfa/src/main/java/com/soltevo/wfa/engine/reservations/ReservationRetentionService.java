/*
 * Local EJB contract whose timeout callback removes reservations that have outlived their
 * retention period.
 */
package com.soltevo.wfa.engine.reservations;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Local;
import javax.ejb.Timeout;
import javax.ejb.Timer;

@Local
public interface ReservationRetentionService extends WfaService {

	@Timeout
	public void purgeObsoleteReservations(Timer timer);
}
