package com.peltemex.mgt.util;

import android.util.Base64;

public class Base64Coder {

	/**
	 * Base64 of the string's bytes, on one line (for an HTTP Basic header).
	 */
	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}
}
