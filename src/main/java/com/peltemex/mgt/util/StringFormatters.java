package com.peltemex.mgt.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.peltemex.mgt.internal.types.Venue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Server times are "yyyy-MM-dd HH:mm:ss".
 */
public class StringFormatters {

	static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	static Date parseServerDate(String date) throws ParseException {
		return new SimpleDateFormat(SERVER_DATE_FORMAT).parse(date);
	}

	/**
	 * 当前时间，服务器格式
	 */
	public static String createServerDateFormatV1() {
		return new SimpleDateFormat(SERVER_DATE_FORMAT).format(new Date());
	}

	/**
	 * "刚刚", "n分钟前", "n小时前", "n天前", "n月前" (30 days), "n年前" (12 such months) or
	 * "100年以前"; a time in the future gives "刚刚". An unreadable time gives null, which callers
	 * hide. res and isMe do not change the text.
	 */
	public static String getDateAge(Resources res, String created, boolean isMe) {
		long seconds;
		try {
			seconds = (new Date().getTime() - parseServerDate(created).getTime()) / 1000;
		} catch (Exception e) {
			return null;
		}
		if (seconds < 60) {
			return "刚刚";
		}
		long minutes = seconds / 60;
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + "小时前";
		}
		long days = hours / 24;
		if (days < 30) {
			return days + "天前";
		}
		long months = days / 30;
		if (months < 12) {
			return months + "月前";
		}
		long years = months / 12;
		if (years < 100) {
			return years + "年前";
		}
		return "100年以前";
	}

	/**
	 * 地址 (交叉路口), then 城市 省 邮编 on a second line; empty parts are left out.
	 */
	public static String getVenueLocationFull(Venue venue) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(venue.getAddress())) {
			sb.append(venue.getAddress());
		}
		if (!TextUtils.isEmpty(venue.getCrossstreet())) {
			sb.append(" (").append(venue.getCrossstreet()).append(")");
		}
		StringBuilder city = new StringBuilder();
		for (String part : new String[] { venue.getCity(), venue.getState(), venue.getZip() }) {
			if (!TextUtils.isEmpty(part)) {
				city.append(city.length() > 0 ? " " : "").append(part);
			}
		}
		if (sb.length() > 0 && city.length() > 0) {
			sb.append("\n");
		}
		return sb.append(city).toString();
	}
}
