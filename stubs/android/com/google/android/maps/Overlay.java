/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on (maps.jar), which no
 * registry serves. Only the members the app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map; MapView calls draw with shadow true, then false. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
