/*
 * Holds one tip together with its author and venue, and parcels them for passing between Android
 * components. writeToParcel writes three flagged strings, then the to-do flag as an int, then for
 * the user and for the venue a presence int followed by the object. The private constructor
 * reached through CREATOR reads them back in exactly that order. A new field must be added at the
 * same position on both sides.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

/**
 * A tip left at a venue. hasTodo is whether the user has put it on his to-do list.
 */
public class Tip implements MaopaoType, Parcelable {
	private String mId;
	private String mText;
	private String mCreated;
	private boolean mHasTodo;
	private User mUser;
	private Venue mVenue;

	public Tip() {
	}

	/**
	 * Reads in the order writeToParcel writes: the strings, the flag, then user and venue.
	 */
	private Tip(Parcel in) {
		mId = ParcelUtils.readStringFromParcel(in);
		mText = ParcelUtils.readStringFromParcel(in);
		mCreated = ParcelUtils.readStringFromParcel(in);
		// Any value other than 1 reads as false, matching the 1 or 0 that writeToParcel writes for
		// mHasTodo.
		mHasTodo = in.readInt() == 1;
		// User and venue each have their own presence flag, so either can be absent without
		// shifting the other's data.
		if (in.readInt() == 1) {
			mUser = in.readParcelable(User.class.getClassLoader());
		}
		if (in.readInt() == 1) {
			mVenue = in.readParcelable(Venue.class.getClassLoader());
		}
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getCreated() {
		return mCreated;
	}

	public void setCreated(String created) {
		mCreated = created;
	}

	/**
	 * False until setHasTodo(true) is called or a parcel carries 1 for this flag.
	 */
	public boolean IsHasTodo() {
		return mHasTodo;
	}

	public void setHasTodo(boolean hasTodo) {
		mHasTodo = hasTodo;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public Venue getVenue() {
		return mVenue;
	}

	public void setVenue(Venue venue) {
		mVenue = venue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		ParcelUtils.writeStringToParcel(out, mId);
		ParcelUtils.writeStringToParcel(out, mText);
		ParcelUtils.writeStringToParcel(out, mCreated);
		out.writeInt(mHasTodo ? 1 : 0);
		if (mUser != null) {
			out.writeInt(1);
			out.writeParcelable(mUser, flags);
		} else {
			out.writeInt(0);
		}
		if (mVenue != null) {
			out.writeInt(1);
			out.writeParcelable(mVenue, flags);
		} else {
			out.writeInt(0);
		}
	}

	/**
	 * Android uses createFromParcel to rebuild a Tip from a parcel, and newArray to build typed
	 * arrays of tips.
	 */
	public static final Parcelable.Creator<Tip> CREATOR = new Parcelable.Creator<Tip>() {

		public Tip createFromParcel(Parcel in) {
			return new Tip(in);
		}

		public Tip[] newArray(int size) {
			return new Tip[size];
		}
	};
}
