/*
 * Shows a remote image full screen. onCreate quits when there is no IMAGE_URL; otherwise it tries
 * the file ImgManager already holds for that URL. When nothing decodes, it starts a download with
 * this activity as observer. update filters the progress pairs by URL and posts to the UI handler:
 * values below 100 move the progress bar, and 100 retries showImg. If that still fails, the
 * activity closes with a toast.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.StringIntPair;
import com.peltemex.mgt.util.ImgManager;

import java.util.Observable;
import java.util.Observer;

/**
 * 查看大图：downloads the IMAGE_URL extra through ImgManager (or takes it from its cache) and
 * shows it full screen with the download progress meanwhile. A tap closes it.
 */
public class FetchImageForViewIntent extends Activity implements Observer {

	public static final String IMAGE_URL = "com.peltemex.mgt.internal.FetchImageForViewIntent.IMAGE_URL";

	private ImgManager imgMan;
	private String mUrl;
	/**
	 * The larger of screen width and height (for example, 1280 for a 720x1280 screen), handed to
	 * getLocalBmp on every decode.
	 */
	private int border;
	private ImageView mImageView;
	private ProgressBar mProgressBar;
	/**
	 * Created during field initialisation on the UI thread, so the runnables posted from update
	 * run there.
	 */
	private Handler handler = new Handler();

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fetch_image_for_view_intent_activity);

		mImageView = (ImageView) findViewById(R.id.fetchImageView);
		mProgressBar = (ProgressBar) findViewById(R.id.fetchImageProgress);
		mImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mUrl = getIntent().getStringExtra(IMAGE_URL);
		// With no URL nothing can load. The early return leaves imgMan null, which onDestroy
		// checks for.
		if (mUrl == null) {
			finish();
			return;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		border = Math.max(dm.widthPixels, dm.heightPixels);
		imgMan = ImgManager.getInstance();
		// A file already on disk is shown at once, and no download is started.
		if (!showImg()) {
			imgMan.loadImg(mUrl, false, this);
		}
	}

	/** Shows the downloaded file; false while it is not there (or can't be decoded). */
	private boolean showImg() {
		Bitmap bmp = imgMan.getLocalBmp(imgMan.getFilePath(mUrl), border);
		if (bmp == null) {
			return false;
		}
		mImageView.setImageBitmap(bmp);
		mProgressBar.setVisibility(View.GONE);
		return true;
	}

	/** Progress of ImgManager downloads, on its thread; 100 means the download ended. */
	@Override
	public void update(Observable observable, Object data) {
		final StringIntPair pair = (StringIntPair) data;
		// Only progress for mUrl counts; pairs for any other URL return at once.
		if (!mUrl.equals(pair.getName())) {
			return;
		}
		// View changes are posted to the UI-thread handler. The pair is final so that the Runnable
		// can read it.
		handler.post(new Runnable() {
			public void run() {
				if (pair.getValue() < 100) {
					mProgressBar.setProgress(pair.getValue());
				} else if (!showImg()) {
					Toast.makeText(FetchImageForViewIntent.this, "图片下载失败！", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// imgMan stays null when onCreate returned early for a missing URL.
		if (imgMan != null) {
			imgMan.deleteObserver(this);
		}
		unregisterReceiver(mLoggedOutReceiver);
	}
}
