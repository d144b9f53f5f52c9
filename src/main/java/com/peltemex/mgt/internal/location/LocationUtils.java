package com.peltemex.mgt.internal.location;

import com.peltemex.mgt.Maopao;

public class LocationUtils {

	/**
	 * The API's location value (latitude, longitude as decimal strings); null for no location.
	 */
	public static Maopao.Location createMaopaoLocation(android.location.Location location) {
		if (location == null) {
			return null;
		}
		return new Maopao.Location(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
	}
}
