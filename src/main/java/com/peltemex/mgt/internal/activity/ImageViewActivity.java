/*
 * Displays the picture behind the intent's data URI full screen. onCreate reads the image bounds
 * in one pass, picks a sample size from the longer image side against the longer screen side, and
 * decodes again with that size. decode closes each stream it is given. Any failure on the way is
 * logged, shown as a toast, and closes the activity.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 查看照片：shows the local picture of getData() full screen, decoded down to the screen size. A
 * tap closes it.
 */
public class ImageViewActivity extends Activity {
	private static final String TAG = "ImageViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.full_size_image_activity);

		ImageView imageView = (ImageView) findViewById(R.id.fullSizeImageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Uri uri = getIntent().getData();
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int border = Math.max(dm.widthPixels, dm.heightPixels);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without decoding pixels. The
			// stream is used up by it, so a second stream is opened for the real decode.
			opts.inJustDecodeBounds = true;
			decode(getContentResolver().openInputStream(uri), opts);
			// Integer division, floored at 1. For example, a 4000x3000 picture on a screen whose
			// longer side is 1280 gives 4000/1280 = 3, while a picture no larger than the screen
			// gives 0 and stays at 1.
			opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / border);
			opts.inJustDecodeBounds = false;
			imageView.setImageBitmap(decode(getContentResolver().openInputStream(uri), opts));
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			Toast.makeText(this, "打开图片失败！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Closes the stream even when decoding throws, so neither pass leaves a stream open.
	 */
	private static Bitmap decode(InputStream in, BitmapFactory.Options opts) throws IOException {
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
