/*
 * Builds the Intent that opens the crop screen, choosing CropImage2 or CropImage3 from the
 * platform SDK level and attaching root path, file name and return-path extras.
 */
package com.peltemex.mgt.internal.app.image;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 按系统版本生成裁剪界面的Intent
 */
public class CropImageFactory {

	private static final String filename = "cropimage_tmp";
	private static final String specialRootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;

	private static final String TAG = "CropImageFactory";

	public static Intent getCropIntent(Context context) {
		int currentapiVersion = Build.VERSION.SDK_INT;
		// Integer division gives 0 only below SDK 11: SDK 10 gives 10/11 = 0 and picks CropImage2,
		// while SDK 11 or 19 give 1 and pick CropImage3.
		int versionFlag = currentapiVersion / 11;
		Intent intent = new Intent();
		if (versionFlag == 0) {
			intent.setClass(context, CropImage2.class);
			Log.i(TAG, "versionFlag=" + versionFlag);
		} else {

			intent = new Intent(context, CropImage3.class);

			Log.i(TAG, "versionFlag=" + versionFlag);
		}
		intent.putExtra("rootPath", specialRootPath);
		intent.putExtra("return-path", true);
		intent.putExtra("fileName", filename);

		return intent;
	}

	public static Intent getCropIntent(Context context, String rootPath,
			String fileName) {
		// TextUtils.isEmpty is true for null as well as an empty string, so either one falls back
		// to the defaults; the extras put below replace those set by the one-argument overload.
		if (TextUtils.isEmpty(rootPath)) {
			rootPath = specialRootPath;
		}
		if (TextUtils.isEmpty(fileName)) {
			fileName = filename;
		}
		Intent intent = getCropIntent(context);
		intent.putExtra("rootPath", rootPath);
		intent.putExtra("return-path", true);
		intent.putExtra("fileName", fileName);
		return intent;
	}
}
