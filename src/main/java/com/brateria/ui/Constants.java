/*
 * Shared constants: location update intervals in milliseconds, paths of location and log files on
 * external storage, and a lock code string.
 */
package com.brateria.ui;

public final class Constants {
	private Constants() { throw new AssertionError(); } // suppress default constructor for noninstantiability

	private static final int MILLISECONDS_PER_SECOND = 1000;

	private static final int UPDATE_INTERVAL_IN_SECONDS = 30;
	/**
	 * Dividing by one leaves both intervals equal: 1000 × 30 gives 30000 ms for UPDATE_INTERVAL
	 * and FASTEST_INTERVAL alike.
	 */
	private static final int FASTEST_INTERVAL_IN_SECONDS = UPDATE_INTERVAL_IN_SECONDS / 1;

	public static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	public static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

	public static final String LOCATION_FILE = "sdcard/location.txt";
	public static final String LOG_FILE = "sdcard/log.txt";

	protected static final String LOCK_CODE = "dropbear";
}
