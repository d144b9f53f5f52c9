/*
 * Straight-line distance in metres between two latitude/longitude points, computed by
 * Location.distanceBetween.
 */
package com.peltemex.mgt.util;

import android.location.Location;

public class GpsTools {

	/**
	 * 两点间距离（米）
	 */
	public static double Distance(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}
}
