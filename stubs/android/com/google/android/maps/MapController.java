/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on (maps.jar),
 * which no registry serves. Only the members the app calls.
 */
package com.google.android.maps;

/** Moves and zooms its MapView (at once: there is nothing to animate on a plain map). */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}
}
