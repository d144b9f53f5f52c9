/*
 * Map overlay that draws one marker per UserGeoPoint of the group given to setGroup; the base
 * class builds the items on demand through size() and createItem().
 */
package com.peltemex.mgt.internal.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.UserGeoPoint;

/**
 * Marks the user point(s) of a Group<UserGeoPoint> with one marker whose bottom centre sits on
 * the point. Empty until setGroup.
 */
public class UserItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private Group<UserGeoPoint> mGroup;

	public UserItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	public void setGroup(Group<UserGeoPoint> group) {
		mGroup = group;
		// populate() makes ItemizedOverlay read size() and createItem() again; without it a new
		// group isn't drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		UserGeoPoint point = mGroup.get(i);
		// Converts decimal degree strings to the integer microdegrees GeoPoint takes, so "39.9"
		// becomes 39900000. A null or non-numeric string throws here.
		GeoPoint geoPoint = new GeoPoint((int) (Double.parseDouble(point.getGeoLat()) * 1E6),
				(int) (Double.parseDouble(point.getGeoLong()) * 1E6));
		return new OverlayItem(geoPoint, "", "");
	}

	@Override
	public int size() {
		return mGroup == null ? 0 : mGroup.size();
	}
}
