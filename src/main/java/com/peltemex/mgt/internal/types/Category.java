/*
 * A plain holder of a category's id, icon url and name that can travel in a Parcel as three
 * strings, each handled by ParcelUtils. The private constructor must read the strings in the same
 * order writeToParcel writes them (id, icon url, then name), or the fields come back swapped.
 */
package com.peltemex.mgt.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltemex.mgt.internal.util.ParcelUtils;

/**
 * A venue category: id, icon url and name. Parcelable because a Venue carries it.
 */
public class Category implements MaopaoType, Parcelable {
	private String mId;
	private String mIconUrl;
	private String mNodeName;

	public Category() {
	}

	private Category(Parcel in) {
		mId = ParcelUtils.readStringFromParcel(in);
		mIconUrl = ParcelUtils.readStringFromParcel(in);
		mNodeName = ParcelUtils.readStringFromParcel(in);
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public String getNodeName() {
		return mNodeName;
	}

	public void setNodeName(String nodeName) {
		mNodeName = nodeName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		ParcelUtils.writeStringToParcel(out, mId);
		ParcelUtils.writeStringToParcel(out, mIconUrl);
		ParcelUtils.writeStringToParcel(out, mNodeName);
	}

	/**
	 * Rebuilds a Category through the private Parcel constructor; newArray only allocates an empty
	 * array of the requested size.
	 */
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {

		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
