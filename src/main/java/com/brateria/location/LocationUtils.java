package com.brateria.location;

import java.util.Date;

/**
 * Defines app-wide constants and utilities
 */
public final class LocationUtils {

    // Debug tag
    public static final String APPTAG = "Location Mock Tester";
	/**
	 * LOCATION_SERVICE_PARAMS has the same value as SHARING_LOCATION, so comparisons must not mix
	 * these groups.
	 */
	public static final int LOCATION_SERVICE_PARAMS = 1;
	public static final int ACTION_LOCATION_POSTED = 2;
	// Constant for setting location service
	public static final int SHARING_LOCATION = 1;
	// Constant for setting location service
	public static final int NOT_SHARING_LOCATION = 3;

    // Fused location provider
    public static final String LOCATION_PROVIDER = "fused";

    // Mock places.
    public static final double[] WAYPOINTS_LAT = {-34.5850446, -34.5950448, -34.5950448, -34.605048, -34.705049};
    /**
     * Paired with WAYPOINTS_LAT by index; both arrays must keep the same length.
     */
    public static final double[] WAYPOINTS_LNG = {-58.4409794, -58.4409794, -58.4509796, -58.4509799, -58.46098};

    // Time left of a one-hour window that began at timeStarted
    public static long getRemainingOmwTime(Date timeStarted, Date now) {
		// The window is 3,600,000 ms. Started 10 minutes ago gives 3,000,000; past the hour the
		// result goes negative.
		return timeStarted.getTime() + (3600 * 1000) - now.getTime();
	}
}
