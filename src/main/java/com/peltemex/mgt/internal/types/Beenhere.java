/*
 * Holds two yes/no marks about a venue visit and passes them through a Parcel as two ints, friends
 * first, with 1 for true and 0 for false.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether friends, and the user, have been at a venue.
 */
public class Beenhere implements MaopaoType, Parcelable {
	private boolean mFriends;
	private boolean mMe;

	public Beenhere() {
	}

	private Beenhere(Parcel in) {
		mFriends = in.readInt() == 1;
		mMe = in.readInt() == 1;
	}

	/**
	 * The Boolean is unboxed on assignment, so passing null throws NullPointerException; setMe
	 * behaves the same way.
	 */
	public void setFriends(Boolean friends) {
		mFriends = friends;
	}

	public void setMe(Boolean me) {
		mMe = me;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mFriends ? 1 : 0);
		out.writeInt(mMe ? 1 : 0);
	}

	public static final Parcelable.Creator<Beenhere> CREATOR = new Parcelable.Creator<Beenhere>() {

		public Beenhere createFromParcel(Parcel in) {
			return new Beenhere(in);
		}

		public Beenhere[] newArray(int size) {
			return new Beenhere[size];
		}
	};
}
