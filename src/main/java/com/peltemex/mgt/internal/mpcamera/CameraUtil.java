package com.peltemex.mgt.internal.mpcamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File helpers of the in-app camera. Its pictures live in getFilesDir()/MpCamera/, named by
 * createTimeStr().
 */
public class CameraUtil {

	/**
	 * The current time down to the millisecond, e.g. "20120315142501123", used as a file name stem.
	 */
	public static String createTimeStr() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * Deletes the files directly inside dirPath; sub-folders and the folder itself stay. A missing
	 * folder is ignored.
	 */
	public static void deleFiles(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					files[i].delete();
				}
			}
		}
	}
}
