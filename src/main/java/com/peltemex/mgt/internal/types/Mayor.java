/*
 * Holds mayorship news for a venue and carries it through a Parcel. Four strings go out through
 * ParcelUtils, followed by a 1 or 0 marker and the user only when one is present. The private
 * constructor and writeToParcel must change together, or every later field is read from the wrong
 * place.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

/**
 * Mayorship news of a venue: type ("new" when the user just became mayor), message and the mayor.
 */
public class Mayor implements MaopaoType, Parcelable {
	/**
	 * Checkins and count are kept as text; no number is parsed here.
	 */
	private String mCheckins;
	private String mCount;
	private String mMessage;
	private String mType;
	private User mUser;

	public Mayor() {
	}

	/**
	 * Reads in the order writeToParcel writes: the four strings, then a flag and the user.
	 */
	private Mayor(Parcel in) {
		mCheckins = ParcelUtils.readStringFromParcel(in);
		mCount = ParcelUtils.readStringFromParcel(in);
		mMessage = ParcelUtils.readStringFromParcel(in);
		mType = ParcelUtils.readStringFromParcel(in);
		if (in.readInt() == 1) {
			mUser = in.readParcelable(User.class.getClassLoader());
		}
	}

	public void setCheckins(String checkins) {
		mCheckins = checkins;
	}

	public void setCount(String count) {
		mCount = count;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		ParcelUtils.writeStringToParcel(out, mCheckins);
		ParcelUtils.writeStringToParcel(out, mCount);
		ParcelUtils.writeStringToParcel(out, mMessage);
		ParcelUtils.writeStringToParcel(out, mType);
		// A null user writes just the 0 marker, which the constructor reads and then leaves mUser
		// null.
		if (mUser != null) {
			out.writeInt(1);
			out.writeParcelable(mUser, flags);
		} else {
			out.writeInt(0);
		}
	}

	public static final Parcelable.Creator<Mayor> CREATOR = new Parcelable.Creator<Mayor>() {

		public Mayor createFromParcel(Parcel in) {
			return new Mayor(in);
		}

		public Mayor[] newArray(int size) {
			return new Mayor[size];
		}
	};
}
