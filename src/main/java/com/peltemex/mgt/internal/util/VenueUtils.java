/*
 * A pair of coordinates counts as valid when neither string is null or empty; the numbers
 * themselves are not checked.
 */
package com.peltemex.mgt.internal.util;

import android.text.TextUtils;

public class VenueUtils {

	/**
	 * 经纬度都有值
	 */
	public static boolean hasValidLocation(String geolat, String geolong) {
		return !TextUtils.isEmpty(geolat) && !TextUtils.isEmpty(geolong);
	}
}
