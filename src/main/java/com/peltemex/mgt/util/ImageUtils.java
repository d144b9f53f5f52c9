package com.peltemex.mgt.util;

import android.graphics.Bitmap;

public class ImageUtils {

	/**
	 * Decodes the file with its long side reduced to about maxSize px; null if it can't be read.
	 */
	public static Bitmap getBitmap(String path, int maxSize) {
		return ImgManager.getInstance().getLocalBmp(path, maxSize);
	}
}
