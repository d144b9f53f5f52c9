/*
 * Keeps one shared, lazily created instance that records whether high-density icons should be
 * requested. The flag starts false and is only written through its setter.
 */
package com.peltemex.mgt.internal.util;

/**
 * 图标设置（单例）：高密度屏幕上请求高清图标
 */
public class IconUtils {

	private static IconUtils sInstance;

	private boolean mRequestHighDensityIcons = false;

	public static IconUtils get() {
		if (sInstance == null) {
			sInstance = new IconUtils();
		}
		return sInstance;
	}

	public void setRequestHighDensityIcons(boolean requestHighDensityIcons) {
		mRequestHighDensityIcons = requestHighDensityIcons;
	}
}
