/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (maps.jar), which no
 * registry serves. Only the members the app calls. A plain view: no tiles; it keeps a centre, a
 * zoom level and the overlays, and draws the overlays on a plain background.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int BACKGROUND = 0xFFE8E4D8;

	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No zoom buttons on the plain map. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	int setZoom(int zoom) {
		mZoom = Math.max(1, Math.min(21, zoom));
		invalidate();
		return mZoom;
	}

	/** Screen point of a position: 256 * 2^zoom pixels per 360 degrees, around the centre. */
	Point toPixels(GeoPoint p) {
		double scale = 256.0 * (1 << mZoom) / 360e6;
		int x = getWidth() / 2 + (int) ((p.getLongitudeE6() - mCenter.getLongitudeE6()) * scale);
		int y = getHeight() / 2 - (int) ((p.getLatitudeE6() - mCenter.getLatitudeE6()) * scale);
		return new Point(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}
}
