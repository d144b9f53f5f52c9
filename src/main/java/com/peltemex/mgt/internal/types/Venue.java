/*
 * Holds a venue's address, coordinates, category and specials, and parcels them for passing
 * between Android components. writeToParcel writes eleven flagged strings, a presence int and the
 * category, then a count and that many specials. The private constructor reached through CREATOR
 * reads everything in the same order. Each Special can carry a Venue of its own, so parcelling one
 * venue also writes every venue reachable through its specials.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

/**
 * A place to check in at. distance is the server's text (e.g. "120m").
 */
public class Venue implements MaopaoType, Parcelable {
	private String mId;
	private String mName;
	private String mAddress;
	private String mCrossstreet;
	/**
	 * The coordinates are kept as text; VenueUtils.hasValidLocation treats a null or empty value
	 * as missing.
	 */
	private String mGeolat;
	private String mGeolong;
	private String mCity;
	private String mState;
	private String mZip;
	private String mPhone;
	/**
	 * The server's text is kept as it comes, for example "120m", and is never parsed into a
	 * number.
	 */
	private String mDistance;
	private Category mCategory;
	private Group<Special> mSpecials;

	public Venue() {
	}

	/**
	 * Reads in the order writeToParcel writes: the strings, the category, then the specials.
	 */
	private Venue(Parcel in) {
		mId = ParcelUtils.readStringFromParcel(in);
		mName = ParcelUtils.readStringFromParcel(in);
		mAddress = ParcelUtils.readStringFromParcel(in);
		mCrossstreet = ParcelUtils.readStringFromParcel(in);
		mGeolat = ParcelUtils.readStringFromParcel(in);
		mGeolong = ParcelUtils.readStringFromParcel(in);
		mCity = ParcelUtils.readStringFromParcel(in);
		mState = ParcelUtils.readStringFromParcel(in);
		mZip = ParcelUtils.readStringFromParcel(in);
		mPhone = ParcelUtils.readStringFromParcel(in);
		mDistance = ParcelUtils.readStringFromParcel(in);
		// The category follows the eleven strings behind a presence int; a 0 leaves mCategory
		// null.
		if (in.readInt() == 1) {
			mCategory = in.readParcelable(Category.class.getClassLoader());
		}
		// The count also marks null. For example, -1 leaves mSpecials null, 0 gives an empty
		// group, and 3 reads three specials in the order they were written.
		int specialsCount = in.readInt();
		if (specialsCount >= 0) {
			mSpecials = new Group<Special>();
			for (int i = 0; i < specialsCount; i++) {
				// Each special is read with readParcelable, which matches the writeParcelable
				// calls in writeToParcel, and it can bring its own venue along.
				Special item = in.readParcelable(Special.class.getClassLoader());
				mSpecials.add(item);
			}
		}
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getCrossstreet() {
		return mCrossstreet;
	}

	public void setCrossstreet(String crossstreet) {
		mCrossstreet = crossstreet;
	}

	public String getGeolat() {
		return mGeolat;
	}

	public void setGeolat(String geolat) {
		mGeolat = geolat;
	}

	public String getGeolong() {
		return mGeolong;
	}

	public void setGeolong(String geolong) {
		mGeolong = geolong;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		mState = state;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String zip) {
		mZip = zip;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public String getDistance() {
		return mDistance;
	}

	public void setDistance(String distance) {
		mDistance = distance;
	}

	public Category getCategory() {
		return mCategory;
	}

	public void setCategory(Category category) {
		mCategory = category;
	}

	/**
	 * Returns the group itself, not a copy. It is null only when never set, or when the parcel
	 * carried count -1.
	 */
	public Group<Special> getSpecials() {
		return mSpecials;
	}

	public void setSpecials(Group<Special> specials) {
		mSpecials = specials;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		ParcelUtils.writeStringToParcel(out, mId);
		ParcelUtils.writeStringToParcel(out, mName);
		ParcelUtils.writeStringToParcel(out, mAddress);
		ParcelUtils.writeStringToParcel(out, mCrossstreet);
		ParcelUtils.writeStringToParcel(out, mGeolat);
		ParcelUtils.writeStringToParcel(out, mGeolong);
		ParcelUtils.writeStringToParcel(out, mCity);
		ParcelUtils.writeStringToParcel(out, mState);
		ParcelUtils.writeStringToParcel(out, mZip);
		ParcelUtils.writeStringToParcel(out, mPhone);
		ParcelUtils.writeStringToParcel(out, mDistance);
		// A single object, so a presence int is enough here, where the specials list needs a
		// count.
		if (mCategory != null) {
			out.writeInt(1);
			out.writeParcelable(mCategory, flags);
		} else {
			out.writeInt(0);
		}
		// A null list is written as count -1 and comes back null.
		if (mSpecials != null) {
			// The size goes first so the reader knows how many specials to read. For example, two
			// specials write 2 followed by two parcelables.
			out.writeInt(mSpecials.size());
			for (int i = 0; i < mSpecials.size(); i++) {
				out.writeParcelable(mSpecials.get(i), flags);
			}
		} else {
			out.writeInt(-1);
		}
	}

	public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {

		public Venue createFromParcel(Parcel in) {
			return new Venue(in);
		}

		public Venue[] newArray(int size) {
			return new Venue[size];
		}
	};
}
