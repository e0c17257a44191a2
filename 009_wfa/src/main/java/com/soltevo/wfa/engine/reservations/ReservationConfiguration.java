/*
 * Holds whether reservations are enabled plus two retention periods, one in hours for ordinary
 * reservations and one in days for failed ones, and converts each period to milliseconds. equals
 * and hashCode cover all three fields.
 */
package com.soltevo.wfa.engine.reservations;

public class ReservationConfiguration {

    private boolean enable;
    private int reservationExpirationInHours;
    private int failedReservationExpirationInDays;
    
    public ReservationConfiguration() {}

    
    
    public ReservationConfiguration(boolean enable, int reservationExpirationInHours, int failedReservationExpirationInDays) {
		this.enable = enable;
		this.reservationExpirationInHours = reservationExpirationInHours;
		this.failedReservationExpirationInDays = failedReservationExpirationInDays;
	}



	public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getReservationExpirationInHours() {
        return reservationExpirationInHours;
    }

    /**
     * The 1000L literal makes the product long; for example 24 hours gives 24 * 3,600,000 =
     * 86,400,000 ms.
     */
    public long getReservationExpirationInMillis() {
    	return reservationExpirationInHours * 1000L* 60L * 60L;
    }

    public void setReservationExpirationInHours(int reservationExpirationInHours) {
        this.reservationExpirationInHours = reservationExpirationInHours;
    }

    /**
     * Two configurations are equal only when the flag and both periods match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReservationConfiguration that = (ReservationConfiguration) o;

        if (enable != that.enable) return false;
        if (reservationExpirationInHours != that.reservationExpirationInHours) return false;
        if (failedReservationExpirationInDays != that.failedReservationExpirationInDays) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (enable ? 1 : 0);
        result = 31 * result + reservationExpirationInHours;
        result = 31 * result + failedReservationExpirationInDays;
        return result;
    }



	public int getFailedReservationExpirationInDays() {
		return failedReservationExpirationInDays;
	}



	/**
	 * days * 24 is computed in int before the long factors apply; for example 7 days gives 168
	 * hours * 3,600,000 = 604,800,000 ms.
	 */
	public long getFailedReservationExpirationInMillis() {
		return failedReservationExpirationInDays * 24 * 1000L* 60L * 60L;
	}

	public void setFailedReservationExpirationInDays(int failedReservationExpirationInDays) {
		this.failedReservationExpirationInDays = failedReservationExpirationInDays;
	}


}
