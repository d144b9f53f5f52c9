/*
 * Holds one check-in as parsed from the server and lets it travel between screens as a Parcel. The
 * getters and setters only store and return values, with no checks or conversion, so created and
 * public stay raw strings. writeToParcel and the private Parcel constructor share one fixed
 * layout: seven strings, four 0/1 ints, then a 0/1 presence marker before each of user, venue and
 * stats. Any field added to one must be added at the same place in the other.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

/**
 * A check-in (a "paipai"): the user's words and photo at a venue, with its stats, comments and
 * digs. created is "yyyy-MM-dd HH:mm:ss"; public is "1" for public. isAll is the screen's mark that
 * the full detail has been loaded. The parcel leaves out the comments and digs.
 */
public class Checkin implements MaopaoType, Parcelable {
	private String mId;
	private String mCreated;
	private String mShout;
	private String mPicurl;
	private String mPublic;
	private String mClientinfo;
	private String mSinceid;
	private boolean mIsmayor;
	private boolean mHasDigged;
	private boolean mHasConcerned;
	private boolean mIsAll;
	private User mUser;
	private Venue mVenue;
	private Stats mStats;
	/**
	 * Neither this field nor mDigs is parcelled, so both read null on a Checkin rebuilt from a
	 * Parcel until they are set again.
	 */
	private Group<Comment> mComment;
	private Group<Dig> mDigs;

	public Checkin() {
	}

	/**
	 * Reads in the order writeToParcel writes: the strings, the flags, then user, venue and stats.
	 */
	private Checkin(Parcel in) {
		mId = ParcelUtils.readStringFromParcel(in);
		mCreated = ParcelUtils.readStringFromParcel(in);
		mShout = ParcelUtils.readStringFromParcel(in);
		mPicurl = ParcelUtils.readStringFromParcel(in);
		mPublic = ParcelUtils.readStringFromParcel(in);
		mClientinfo = ParcelUtils.readStringFromParcel(in);
		mSinceid = ParcelUtils.readStringFromParcel(in);
		mIsmayor = in.readInt() == 1;
		mHasDigged = in.readInt() == 1;
		mHasConcerned = in.readInt() == 1;
		mIsAll = in.readInt() == 1;
		// The presence marker from writeToParcel decides whether a nested object follows; a 0
		// leaves the field null and reads nothing more for it.
		if (in.readInt() == 1) {
			// The nested type's class loader is passed so that the Parcel can load that class
			// while reading.
			mUser = in.readParcelable(User.class.getClassLoader());
		}
		if (in.readInt() == 1) {
			mVenue = in.readParcelable(Venue.class.getClassLoader());
		}
		if (in.readInt() == 1) {
			mStats = in.readParcelable(Stats.class.getClassLoader());
		}
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getCreated() {
		return mCreated;
	}

	public void setCreated(String created) {
		mCreated = created;
	}

	public String getShout() {
		return mShout;
	}

	public void setShout(String shout) {
		mShout = shout;
	}

	public String getPicurl() {
		return mPicurl;
	}

	public void setPicurl(String picurl) {
		mPicurl = picurl;
	}

	public String getPublic() {
		return mPublic;
	}

	public void setPublic(String isPublic) {
		mPublic = isPublic;
	}

	public String getClientinfo() {
		return mClientinfo;
	}

	public void setClientinfo(String clientinfo) {
		mClientinfo = clientinfo;
	}

	public String getSinceid() {
		return mSinceid;
	}

	public void setSinceid(String sinceid) {
		mSinceid = sinceid;
	}

	public boolean ismayor() {
		return mIsmayor;
	}

	public void setIsmayor(boolean ismayor) {
		mIsmayor = ismayor;
	}

	public boolean HasDigged() {
		return mHasDigged;
	}

	public void setDigged(boolean hasDigged) {
		mHasDigged = hasDigged;
	}

	public boolean getHasConcerned() {
		return mHasConcerned;
	}

	public void setHasConcerned(boolean hasConcerned) {
		mHasConcerned = hasConcerned;
	}

	public boolean getIsAll() {
		return mIsAll;
	}

	public void setIsAll(boolean isAll) {
		mIsAll = isAll;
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

	public Stats getStats() {
		return mStats;
	}

	public void setStats(Stats stats) {
		mStats = stats;
	}

	public Group<Comment> getComment() {
		return mComment;
	}

	public void setComment(Group<Comment> comment) {
		mComment = comment;
	}

	public Group<Dig> getDigs() {
		return mDigs;
	}

	public void setDigs(Group<Dig> digs) {
		mDigs = digs;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		ParcelUtils.writeStringToParcel(out, mId);
		ParcelUtils.writeStringToParcel(out, mCreated);
		ParcelUtils.writeStringToParcel(out, mShout);
		ParcelUtils.writeStringToParcel(out, mPicurl);
		ParcelUtils.writeStringToParcel(out, mPublic);
		ParcelUtils.writeStringToParcel(out, mClientinfo);
		ParcelUtils.writeStringToParcel(out, mSinceid);
		// Booleans go out as ints, 1 for true and 0 for false, and the constructor reads them back
		// by comparing with 1.
		out.writeInt(mIsmayor ? 1 : 0);
		out.writeInt(mHasDigged ? 1 : 0);
		out.writeInt(mHasConcerned ? 1 : 0);
		out.writeInt(mIsAll ? 1 : 0);
		// A null user writes only the 0 marker and no object, so the reader must check the marker
		// before calling readParcelable.
		if (mUser != null) {
			out.writeInt(1);
			// flags is passed on so that nested objects are written with the same parcel flags.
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
		if (mStats != null) {
			out.writeInt(1);
			out.writeParcelable(mStats, flags);
		} else {
			out.writeInt(0);
		}
	}

	public static final Parcelable.Creator<Checkin> CREATOR = new Parcelable.Creator<Checkin>() {

		public Checkin createFromParcel(Parcel in) {
			return new Checkin(in);
		}

		public Checkin[] newArray(int size) {
			return new Checkin[size];
		}
	};
}
