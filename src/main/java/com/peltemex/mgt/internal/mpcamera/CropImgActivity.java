/*
 * Shows one image in a square PinTuImageView sized to the shorter screen side. The user can turn
 * it by quarter turns, then save a JPEG to savePath. Inputs are the intent's data Uri and its
 * savePath, imgBorder and imgBackground extras. onSaveInstanceState stores the same four values,
 * and onCreate prefers them when the activity is recreated. On save, the bitmap ptiv returns for
 * imgBorder and imgBackground is written out, and savePath is returned as the result.
 */
package com.peltemex.mgt.internal.mpcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImgActivity extends Activity {

	private static final String TAG = "CropImgActivity";
	private PinTuImageView ptiv;
	private String savePath;
	private Uri uri;
	/**
	 * Net rotation in degrees: -90 per left press, +90 per right press.
	 */
	private int rotation = 0;
	/**
	 * The bitmap on screen. Each rotation replaces it with a rotated copy.
	 */
	private Bitmap bmp;
	/**
	 * Target image size in pixels, defaulting to border when not supplied.
	 */
	private float imgBorder;
	private int imgBackground;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.e(TAG, "onSaveInstanceState");
		// Stored as a string and parsed back in onCreate.
		outState.putString("uri", uri.toString());
		outState.putString("savePath", savePath);
		outState.putFloat("imgBorder", imgBorder);
		outState.putInt("imgBackground", imgBackground);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.e(TAG, "onRestoreInstanceState");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.crop_image_activity);

		int border = 0;
		int winw = getWindowManager().getDefaultDisplay().getWidth();
		int winh = getWindowManager().getDefaultDisplay().getHeight();
		if (winw > winh) {
			border = winh;
		} else {
			border = winw;
		}

		LinearLayout picLay = (LinearLayout) findViewById(R.id.picLay);
		ptiv = new PinTuImageView(this);
		ptiv.setRotatable(false);
		// The view is border by border pixels.
		picLay.addView(ptiv, border, border);

		// Saved state wins over the launching intent when the activity is recreated.
		if (savedInstanceState != null) {
			uri = Uri.parse(savedInstanceState.getString("uri"));
			savePath = savedInstanceState.getString("savePath");
			imgBorder = savedInstanceState.getFloat("imgBorder", border);
			imgBackground = savedInstanceState.getInt("imgBackground", 0);
		} else {
			uri = this.getIntent().getData();
			savePath = this.getIntent().getStringExtra("savePath");
			imgBorder = this.getIntent().getFloatExtra("imgBorder", border);
			imgBackground = this.getIntent().getIntExtra("imgBackground", 0);
		}

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixels are allocated.
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory
					.decodeStream(in,
							null, opts);
			in.close();
			int width = opts.outWidth;
			int height = opts.outHeight;
			int maxL = (width > height) ? width : height;
			// Example: a 3000x2000 image with imgBorder 720 gives round(4.17) = 4. BitmapFactory
			// treats values below 1 as 1 and rounds down to a power of two.
			int scale = Math.round(maxL / imgBorder);
			opts.inSampleSize = scale;
			opts.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			bmp = BitmapFactory.decodeStream(
					in, null, opts);
			in.close();
			// A null result means the data could not be decoded. Throwing sends it to the same
			// toast-and-finish path as an I/O error.
			if (bmp == null) {
				throw new IllegalStateException("decodeStream returned null");
			}
			ptiv.setImageBitmap(bmp);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			Toast.makeText(this, "打开图片失败！", Toast.LENGTH_SHORT).show();
			finish();
		}

		ImageButton leftRotateBtn = (ImageButton) findViewById(R.id.leftRotateBtn);
		ImageButton rightRotateBtn = (ImageButton) findViewById(R.id.rightRotateBtn);
		ImageButton cancelBtn = (ImageButton) findViewById(R.id.cancelBtn);
		ImageButton saveBtn = (ImageButton) findViewById(R.id.saveBtn);

		leftRotateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rotation -= 90;
				Matrix mat = new Matrix();
				mat.postRotate(-90);
				// Rotating by a quarter turn swaps width and height in the new bitmap.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp
						.getHeight(), mat, false);
				ptiv.setImageBitmap(bmp);
			}
		});

		rightRotateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rotation += 90;
				Matrix mat = new Matrix();
				mat.postRotate(90);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp
						.getHeight(), mat, false);
				ptiv.setImageBitmap(bmp);
			}
		});

		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitmap nbmp = ptiv.getMatrixBmp(imgBorder, imgBackground);

				try {
					// Takes the directory part of savePath up to the last slash; mkdirs creates
					// any missing folders.
					String dpath = savePath.substring(0, savePath.lastIndexOf("/"));
					File dstPath = new File(dpath);
					dstPath.mkdirs();

					FileOutputStream fos = new FileOutputStream(savePath);
					boolean saved = nbmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
					// A failed compress is routed to the catch, so no result is set.
					if (!saved) {
						throw new IllegalStateException("compress failed");
					}

					Intent intent = new Intent();
					intent.putExtra("savePath", savePath);
					CropImgActivity.this.setResult(RESULT_OK, intent);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					Toast.makeText(CropImgActivity.this, "图片剪切失败！", Toast.LENGTH_SHORT).show();
				}
				// Finishes on both paths. On failure no result was set, so the caller receives
				// RESULT_CANCELED.
				finish();
			}
		});

	}

}
