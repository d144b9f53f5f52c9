package com.peltemex.mgt.internal.util;

import android.os.Parcel;

/**
 * Null-safe strings in parcels: a flag int (1 = a string follows, 0 = null), then the string.
 */
public class ParcelUtils {

	public static void writeStringToParcel(Parcel out, String str) {
		if (str != null) {
			out.writeInt(1);
			out.writeString(str);
		} else {
			out.writeInt(0);
		}
	}

	public static String readStringFromParcel(Parcel in) {
		if (in.readInt() == 1) {
			return in.readString();
		}
		return null;
	}
}
