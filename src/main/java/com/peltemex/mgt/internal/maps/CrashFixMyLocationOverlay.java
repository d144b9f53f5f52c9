package com.peltemex.mgt.internal.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * MyLocationOverlay whose drawing can't take the map down: some devices throw while drawing the
 * location dot, and the error is only logged.
 */
public class CrashFixMyLocationOverlay extends MyLocationOverlay {
	private static final String TAG = "CrashFixMyLocationOverlay";

	public CrashFixMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {
			super.draw(canvas, mapView, shadow);
		} catch (Exception e) {
			Log.e(TAG, "draw", e);
		}
	}
}
