/*
 * Accepts or rejects each Location by its accuracy under one of four levels and shifts the level
 * as fixes keep passing or failing. Each accept call updates a score held on the instance; a net
 * three points down moves to a looser level, and three up moves to a stricter one.
 */
package com.brateria.location;

import android.location.Location;
import android.location.LocationManager;

import com.brateria.util.Log;

public class LocationFilter {
	private static final int POINTS_TO_PROMOTE_OR_DEMOTE = 3;

	/**
	 * Ordered loosest to strictest; the index moves one step at a time and stays within the array.
	 */
	private AccuracyCriteria[] criterias = {
		AccuracyCriteria.EXTRA_LOW,
		AccuracyCriteria.LOW,
		AccuracyCriteria.NORMAL,
		AccuracyCriteria.HIGH
	};
	
	private int currentCriteriaIdx = 0;
	private int score = 0;
	
	/**
	 * Starts at NORMAL only when both the GPS and network providers are enabled, otherwise at
	 * EXTRA_LOW.
	 */
	public LocationFilter(LocationManager locationManager) {
		boolean gps 	= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean mobile 	= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if( gps && mobile )
			currentCriteriaIdx = 2;
		else if( gps )
			currentCriteriaIdx = 0;
		else
			currentCriteriaIdx = 0;

		Log.d("LocationFilter", "Built with " + criterias[currentCriteriaIdx]);
	}
	
	public boolean accept(Location location, boolean first) {
		boolean accept = location.getAccuracy() <= 
				(first ? criterias[currentCriteriaIdx].maxAccuracyForFirst : criterias[currentCriteriaIdx].maxAccuracyForPush);
		
		Log.v("LocationFilter", "Criteria " + criterias[currentCriteriaIdx] + " accept? " + location.getAccuracy() + " " + accept);
		
		if( accept == false ) {
			--score;
		} else if( currentCriteriaIdx < criterias.length - 1 ) {
			// A point is scored only when the fix would also pass the next stricter level. For
			// example, at NORMAL a pushed fix of 10 beats HIGH's 15 but one of 30 does not, and at
			// HIGH no fix scores.
			if( location.getAccuracy() <= 
				(first ? criterias[currentCriteriaIdx + 1].maxAccuracyForFirst : criterias[currentCriteriaIdx + 1].maxAccuracyForPush) ) {
				++score;
			}
		}
		
		if( score <= -POINTS_TO_PROMOTE_OR_DEMOTE ) {
			score = 0;
			if( currentCriteriaIdx > 0 ) {
				--currentCriteriaIdx;
				Log.d("LocationFilter", "Demoted to " + criterias[currentCriteriaIdx]);
			}
		} else if( score >= POINTS_TO_PROMOTE_OR_DEMOTE ) {
			score = 0;
			if( currentCriteriaIdx < criterias.length - 1 ) {
				++currentCriteriaIdx;
				Log.d("LocationFilter", "Promoted to " + criterias[currentCriteriaIdx]);
			}
		}

		return accept;
	}
	
	private enum AccuracyCriteria {
		EXTRA_LOW 	(250, 100),
		LOW 		(191, 72 ),
		NORMAL 		(133, 44 ),
		HIGH 		(75 , 15 );
															
		private float maxAccuracyForFirst;	// Max accuracy allowed for first location in rotation
		private float maxAccuracyForPush;	// Max accuracy allowed for locations after first location in rotation
		
		AccuracyCriteria(int maxAccuracyForFirst, int maxAccuracyForPush) {
			this.maxAccuracyForFirst = maxAccuracyForFirst;
			this.maxAccuracyForPush = maxAccuracyForPush;
		}
	}
}
