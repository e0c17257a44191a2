/*
 * Value object for a job id, an interval, a scheme id and a scheme name. Its equals and hashCode
 * both use all four fields, so two instances with equal values compare equal and hash alike. The
 * setters change those same fields, so an instance changed while stored in a hash set or map is
 * then looked up under a stale hash.
 */
package com.soltevo.wfa.ui.domain.datasource;

public class CacheJobIdAndInterval {
	private int jobId;
	private int interval;
	private int schemeId;
	private String schemeName;

	public CacheJobIdAndInterval() {
	}

	/**
	 * The cachingSchemeId and cachingSchemeName parameters fill schemeId and schemeName.
	 */
	public CacheJobIdAndInterval(int jobId, int interval,
			int cachingSchemeId, String cachingSchemeName) {
		this.jobId = jobId;
		this.interval = interval;
		this.schemeId = cachingSchemeId;
		this.schemeName = cachingSchemeName;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(int schemeId) {
		this.schemeId = schemeId;
	}

	public String getSchemeName() {
		return schemeName;
	}

	public void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals a plain instance.
		if (o == null || getClass() != o.getClass())
			return false;

		CacheJobIdAndInterval that = (CacheJobIdAndInterval) o;

		if (interval != that.interval)
			return false;
		if (jobId != that.jobId)
			return false;
		if (schemeId != that.schemeId)
			return false;
		// Two null scheme names count as equal, while a null and a non-null name do not.
		return schemeName != null ? schemeName.equals(that.schemeName) : that.schemeName == null;

	}

	@Override
	public int hashCode() {
		// Each field folds in with a multiplier of 31. For jobId 1, interval 2, schemeId 3 and a
		// null name: 1 gives 33, then 1026, then 1026*31+0 = 31806.
		int result = jobId;
		result = 31 * result + interval;
		result = 31 * result + schemeId;
		result = 31 * result + (schemeName != null ? schemeName.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "CacheJobIdAndInterval{" + "jobId=" + jobId + ", interval="
				+ interval + ", schemeId=" + schemeId + ", schemeName="
				+ schemeName + '}';
	}
}
