package com.peltemex.mgt.util;

import android.os.Parcel;

import com.peltemex.mgt.internal.types.Venue;

public class VenueUtils {

	/**
	 * A copy of every field, made through the venue's own Parcelable form.
	 */
	public static Venue cloneVenue(Venue venue) {
		Parcel p = Parcel.obtain();
		try {
			venue.writeToParcel(p, 0);
			p.setDataPosition(0);
			return Venue.CREATOR.createFromParcel(p);
		} finally {
			p.recycle();
		}
	}
}
