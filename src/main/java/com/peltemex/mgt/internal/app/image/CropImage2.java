/*
 * Shows a full-screen crop screen. It inflates a zoomable image layout into the root view and
 * links an ImageZoomView to a new BasicZoomControl. The view itself handles touches and the done
 * and rotate clicks. The view and the control share one zoom state taken from the control, and the
 * control gets the view's aspect quotient. The close button just finishes the activity, and
 * onDestroy detaches touch handling and clears the zoom state's observers.
 */
package com.peltemex.mgt.internal.app.image;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.zoom.BasicZoomControl;
import com.peltemex.mgt.internal.zoom.ImageZoomView;

/**
 * 裁剪功能实现
 */
public class CropImage2 extends Activity {
	@SuppressWarnings("unused")
	private static final String TAG = "CropImage2";
	private ViewGroup mUIMainRoot;
	private BasicZoomControl mZoomControl;
	private ViewGroup mZoomViewlayout;
	private ImageZoomView mZoomView;
	private View crop_done_view;
	private View leftRotateBtn,rightRotateBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call and
		// the fullscreen flag come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_image);
		mUIMainRoot = (ViewGroup) findViewById(R.id.zoom_layout_root);

		mZoomViewlayout = (FrameLayout) getLayoutInflater().inflate(
				R.layout.zoom_image_view, null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The lookups below run after this addView, so views in the inflated layout can be reached
		// through findViewById.
		mUIMainRoot.addView(mZoomViewlayout, layoutParams);
		mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
		crop_done_view = findViewById(R.id.crop_done);
		leftRotateBtn = findViewById(R.id.leftRotateBtn);
		rightRotateBtn = findViewById(R.id.rightRotateBtn);
		leftRotateBtn.setOnClickListener(mZoomView);
		rightRotateBtn.setOnClickListener(mZoomView);
		mZoomControl = new BasicZoomControl();
		mZoomView.setZoomControl(mZoomControl);

		findViewById(R.id.crop_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mZoomView.setZoomState(mZoomControl.getZoomState());
		crop_done_view.setOnClickListener(mZoomView);
		mZoomView.setOnTouchListener(mZoomView);
		mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mZoomView.setOnTouchListener(null);
		// Drops every observer registered on the shared zoom state when the screen goes away.
		mZoomControl.getZoomState().deleteObservers();
	}

}
