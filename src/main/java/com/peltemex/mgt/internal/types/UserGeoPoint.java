package com.peltemex.mgt.internal.types;

/**
 * A point on the map, latitude and longitude as text.
 */
public class UserGeoPoint implements MaopaoType {
	private String mGeoLat;
	private String mGeoLong;

	public UserGeoPoint(String geoLat, String geoLong) {
		mGeoLat = geoLat;
		mGeoLong = geoLong;
	}

	public String getGeoLat() {
		return mGeoLat;
	}

	public String getGeoLong() {
		return mGeoLong;
	}
}
