package com.peltemex.mgt.util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * 32 lowercase hex digits of the MD5 of s in UTF-8.
	 */
	public static String md5(String s) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		} catch (Exception e) {
			// MD5 and UTF-8 are always available.
			throw new RuntimeException(e);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}
}
