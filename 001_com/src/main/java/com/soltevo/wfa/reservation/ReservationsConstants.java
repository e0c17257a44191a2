/*
 * Holds property key names for enabling reservations and for their expiry settings. The class
 * cannot be instantiated.
 */
package com.soltevo.wfa.reservation;

public class ReservationsConstants {
	public static final String RESERVATION_ENABLED = "reservation.enabled";
	public static final String RESERVATION_EXPIRATION_IN_HOURS = "reservation.expiration";
	public static final String FAILED_OR_CANCELED_RESERVATION_EXPIRATION = "failed.reservation.expiration";

	private ReservationsConstants() {
	}
}
