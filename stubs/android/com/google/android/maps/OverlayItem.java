/*
 * Stand-in for com.google.android.maps.OverlayItem of the Google Maps v1 add-on (maps.jar), which
 * no registry serves. Only the members the app calls.
 */
package com.google.android.maps;

/** One marked point of an ItemizedOverlay. */
public class OverlayItem {
	private final GeoPoint mPoint;

	/** Title and snippet are only shown by the real map's balloons; not kept here. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
