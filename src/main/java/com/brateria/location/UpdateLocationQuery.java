/*
 * Pairs a uuid with a start time and measures a one-hour window from that time through
 * LocationUtils.
 */
package com.brateria.location;

import java.util.Date;

public class UpdateLocationQuery  {
	private String uuid;
	private Date startTime;

	public UpdateLocationQuery(Date startTime, String uuid) {
		this.startTime = startTime;
		this.uuid = uuid;
	}

	public Date getExpires() {
		return startTime;
	}

	public void setExpires(Date startTime) {
		this.startTime = startTime;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * A null start counts as expired; one started 20 minutes ago has 2,400,000 ms left.
	 */
	public boolean expired() {
		return startTime == null || LocationUtils.getRemainingOmwTime(startTime, new Date()) <= 0;
	}
	
	/**
	 * Returns 0 for a null start, and a negative value once the hour has passed.
	 */
	public long getRemainingTime() {
		return startTime == null ? 0 : LocationUtils.getRemainingOmwTime(startTime, new Date());
	}
}
