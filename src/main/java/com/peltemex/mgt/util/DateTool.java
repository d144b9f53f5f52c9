package com.peltemex.mgt.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTool {

	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * "yyyy-MM-dd" to its day of the week, e.g. "星期一"; "" when the date cannot be read.
	 */
	public static String weekOfStringDate(String date) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		} catch (Exception e) {
			return "";
		}
		return WEEK[c.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
