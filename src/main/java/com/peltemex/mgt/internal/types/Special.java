/*
 * Carries one special offer of a venue and lets Android parcel it. writeToParcel emits five
 * flagged strings through ParcelUtils, then an int flag and, only when set, the venue. The private
 * constructor, reached through CREATOR, reads the same fields in the same order. Both sides must
 * change together, or every later field is read out of place.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

/**
 * A venue's special offer. isMatch "1" means the user has met it; venue is where it is offered.
 * Parcelable because a Venue carries its specials.
 */
public class Special implements MaopaoType, Parcelable {
	private String mId;
	private String mMessage;
	private String mType;
	private String mKind;
	private String mIsMatch;
	private Venue mVenue;

	public Special() {
	}

	/**
	 * Reads in the order writeToParcel writes: the five strings, then a flag and the venue.
	 */
	private Special(Parcel in) {
		mId = ParcelUtils.readStringFromParcel(in);
		mMessage = ParcelUtils.readStringFromParcel(in);
		mType = ParcelUtils.readStringFromParcel(in);
		mKind = ParcelUtils.readStringFromParcel(in);
		mIsMatch = ParcelUtils.readStringFromParcel(in);
		// A 1 means a venue follows, and it is read with Venue's class loader. On 0 nothing more
		// is read and mVenue stays null, which mirrors the else branch of writeToParcel.
		if (in.readInt() == 1) {
			mVenue = in.readParcelable(Venue.class.getClassLoader());
		}
	}

	public void setId(String id) {
		mId = id;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setType(String type) {
		mType = type;
	}

	public void setKind(String kind) {
		mKind = kind;
	}

	public String getIsMatch() {
		return mIsMatch;
	}

	public void setIsMatch(String isMatch) {
		mIsMatch = isMatch;
	}

	public Venue getVenue() {
		return mVenue;
	}

	public void setVenue(Venue venue) {
		mVenue = venue;
	}

	@Override
	public int describeContents() {
		// Returns 0 because only strings, ints and parcelables are written, with no file
		// descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		ParcelUtils.writeStringToParcel(out, mId);
		ParcelUtils.writeStringToParcel(out, mMessage);
		ParcelUtils.writeStringToParcel(out, mType);
		ParcelUtils.writeStringToParcel(out, mKind);
		ParcelUtils.writeStringToParcel(out, mIsMatch);
		// Writes 1 and then the venue, or just 0 when it is null. The constructor checks this int
		// before deciding whether to read a venue.
		if (mVenue != null) {
			out.writeInt(1);
			out.writeParcelable(mVenue, flags);
		} else {
			out.writeInt(0);
		}
	}

	/**
	 * Android calls createFromParcel to rebuild a Special, as Venue's constructor does for each
	 * entry of its specials list.
	 */
	public static final Parcelable.Creator<Special> CREATOR = new Parcelable.Creator<Special>() {

		public Special createFromParcel(Parcel in) {
			return new Special(in);
		}

		public Special[] newArray(int size) {
			return new Special[size];
		}
	};
}
