/*
 * Runs the in-app camera. surfaceCreated opens the camera onto the SurfaceView, and takePicture
 * saves the JPEG bytes. cropImg then sends the file to CropImgActivity, and onActivityResult
 * routes the cropped path by the venueChoosed extra. Gallery picks enter the same crop step. The
 * camera is held only between surfaceCreated and surfaceDestroyed, and a logged-out broadcast
 * closes the screen.
 */
package com.peltemex.mgt.internal.mpcamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 拍照：相机预览、快门、从相册选图。
 * The shot (or the gallery pick) is saved under getFilesDir()/MpCamera/ and squared by
 * CropImgActivity. With "venueChoosed" the cropped file goes back to the caller as "path";
 * otherwise it goes on to PictureEffectActivity (then the venue choice). When no camera can be
 * opened the caller gets RESULT_CANCELED with "exception"=true and falls back to the system camera.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "CameraActivity";
	/**
	 * Request codes that tell the gallery result from the crop result in onActivityResult.
	 */
	private final int intentChooseImg = 201;
	private final int intentCrop = 202;

	private Camera camera;
	private boolean venueChoosed;
	/**
	 * True from takePicture until its callback runs, so a second tap can't start a capture while
	 * one is in progress.
	 */
	private boolean taking;
	private String rootPath;

	private BroadcastReceiver logOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		registerReceiver(logOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		// Window features must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);

		venueChoosed = getIntent().getBooleanExtra("venueChoosed", false);
		rootPath = getFilesDir().getAbsolutePath() + "/MpCamera/";

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.cameraSv);
		surfaceView.getHolder().addCallback(this);
		// Needed for a camera preview on older Android versions; newer ones ignore it.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		findViewById(R.id.takePicBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		findViewById(R.id.galleryBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CameraActivity.this, ChooseImgActivity.class), intentChooseImg);
			}
		});
		findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() gives null on a device without a back camera; that fails below too.
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			Log.e(TAG, "no camera: " + e);
			// Releasing a half-opened camera frees it for the system camera the caller falls back
			// to.
			if (camera != null) {
				camera.release();
				camera = null;
			}
			Intent result = new Intent();
			result.putExtra("exception", true);
			setResult(RESULT_CANCELED, result);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			// The preview starts only once the surface has a size. After a failed open camera is
			// null and nothing starts.
			camera.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			// Released when the surface goes, such as when the screen is left, so other apps can
			// open the camera.
			camera.release();
			camera = null;
		}
	}

	private void takePicture() {
		if (camera == null || taking) {
			return;
		}
		taking = true;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				// Cleared first so a failed save still allows another shot.
				taking = false;
				String path = rootPath + CameraUtil.createTimeStr() + ".jpg";
				try {
					// Makes the MpCamera folder on first use, since onCreate doesn't make it.
					new File(rootPath).mkdirs();
					FileOutputStream fos = new FileOutputStream(path);
					try {
						fos.write(data);
					} finally {
						fos.close();
					}
					cropImg(Uri.fromFile(new File(path)));
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					Toast.makeText(CameraActivity.this, "保存照片失败！", Toast.LENGTH_SHORT).show();
					// The preview stops after a capture. It is restarted only here, because on
					// success the screen moves on to cropping.
					c.startPreview();
				}
			}
		});
	}

	/** Squares the picture; CropImgActivity writes it to savePath. */
	private void cropImg(Uri uri) {
		Intent intent = new Intent(this, CropImgActivity.class);
		intent.setData(uri);
		// A new time stem names the cropped file, separate from the raw shot passed as the data
		// Uri.
		intent.putExtra("savePath", rootPath + CameraUtil.createTimeStr() + ".jpg");
		startActivityForResult(intent, intentCrop);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled gallery pick or crop leaves the camera screen open for another try.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == intentChooseImg) {
			cropImg(data.getData());
		} else if (requestCode == intentCrop) {
			// Read back from the crop result, so CropImgActivity must return the savePath it was
			// given.
			String path = data.getStringExtra("savePath");
			if (venueChoosed) {
				Intent result = new Intent();
				result.putExtra("path", path);
				setResult(RESULT_OK, result);
			} else {
				Intent intent = new Intent(this, PictureEffectActivity.class);
				intent.putExtra("path", path);
				startActivity(intent);
				// Here the caller gets no path; it travels on to PictureEffectActivity instead.
				setResult(RESULT_OK);
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logOutReceiver);
	}
}
