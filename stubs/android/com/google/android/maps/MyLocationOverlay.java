/*
 * Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps v1 add-on (maps.jar),
 * which no registry serves. Only the members the app calls. It has no location or compass source,
 * so it draws nothing.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/** @return false: no location source behind this stand-in. */
	public boolean enableMyLocation() {
		return false;
	}

	public void disableMyLocation() {
	}

	public void disableCompass() {
	}
}
