package com.peltemex.mgt.util;

import java.util.Date;

public class VeDate {

	/**
	 * 当前时间 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getStringDate() {
		return StringFormatters.createServerDateFormatV1();
	}

	/**
	 * Whole days from earlier ("yyyy-MM-dd HH:mm:ss", as stored by getStringDate) to now; "0"
	 * when earlier cannot be read.
	 */
	public static String getTwoDay(Date now, String earlier) {
		try {
			return String.valueOf((now.getTime() - StringFormatters.parseServerDate(earlier).getTime())
					/ (24 * 60 * 60 * 1000));
		} catch (Exception e) {
			return "0";
		}
	}
}
