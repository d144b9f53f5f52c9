/*
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on (maps.jar),
 * which no registry serves. Only the members the app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A list of points drawn with one marker. Subclasses give size() and createItem(i) and call
 * populate() when their data changes.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Bounds the marker so that its bottom centre sits on the point. */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	/** Centre of the box around all points, or (0,0) when there are none. */
	public GeoPoint getCenter() {
		if (mItems.isEmpty()) {
			return new GeoPoint(0, 0);
		}
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
		int minLng = Integer.MAX_VALUE, maxLng = Integer.MIN_VALUE;
		for (Item item : mItems) {
			GeoPoint p = item.getPoint();
			minLat = Math.min(minLat, p.getLatitudeE6());
			maxLat = Math.max(maxLat, p.getLatitudeE6());
			minLng = Math.min(minLng, p.getLongitudeE6());
			maxLng = Math.max(maxLng, p.getLongitudeE6());
		}
		return new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLng + maxLng) / 2));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mDefaultMarker == null) {
			return;
		}
		for (Item item : mItems) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
