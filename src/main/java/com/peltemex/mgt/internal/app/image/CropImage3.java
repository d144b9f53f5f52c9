/*
 * Like CropImage2, shows a crop screen, but with ImageZoomView2 and a double-tap gesture. onCreate
 * first inflates zoom_image_view2 into the root, then wires the view to a new BasicZoomControl and
 * its zoom state. It routes done and rotate clicks and touches to the view, hands the view a
 * GestureDetector and sets the aspect quotient. Last, it resets pan and zoom. A double tap
 * alternates between the control's minimum and maximum zoom states, tracked by one boolean.
 */
package com.peltemex.mgt.internal.app.image;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.zoom.BasicZoomControl;
import com.peltemex.mgt.internal.zoom.ImageZoomView2;

/**
 * 手势裁剪
 */
public class CropImage3 extends Activity {

	private ViewGroup mUIMainRoot;
	private BasicZoomControl mZoomControl;
	private ViewGroup mZoomViewlayout;
	private ImageZoomView2 mZoomView2;
	private GestureDetector gestureScanner;
	/**
	 * False until the first double tap, and each double tap flips it, so taps alternate: the first
	 * resets to the minimum zoom state, the second to the maximum, and the third to the minimum
	 * again.
	 */
	private boolean mZoomLevelLimit = false;
	private View leftRotateBtn,rightRotateBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_image);
		initLayout();
		mZoomView2 = (ImageZoomView2) findViewById(R.id.zoomview);
		leftRotateBtn = findViewById(R.id.leftRotateBtn);
		rightRotateBtn = findViewById(R.id.rightRotateBtn);
		mZoomControl = new BasicZoomControl();
		mZoomView2.setZoomControl(mZoomControl);
		findViewById(R.id.crop_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mZoomView2.setZoomState(mZoomControl.getZoomState());
		findViewById(R.id.crop_done).setOnClickListener(mZoomView2);
		leftRotateBtn.setOnClickListener(mZoomView2);
		rightRotateBtn.setOnClickListener(mZoomView2);
		gestureScanner = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener());
		// Only double taps are acted on; the single-tap and double-tap-event callbacks return
		// false, so those events are not consumed here.
		gestureScanner.setOnDoubleTapListener(new OnDoubleTapListener() {// 注册触屏双击监听事件

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if (mZoomControl != null) {
							if (!mZoomLevelLimit) {
								mZoomControl.resetZoomMinState();
								mZoomLevelLimit = true;
							} else {
								mZoomControl.resetZoomMaxState();
								mZoomLevelLimit = false;
							}
						}
						return true;
					}
				});

		mZoomView2.setOnTouchListener(mZoomView2);
		mZoomView2.setGestureScanner(gestureScanner);

		mZoomControl.setAspectQuotient(mZoomView2.getAspectQuotient());
		resetZoomState();
	}

	private void initLayout() {
		mUIMainRoot = (ViewGroup) findViewById(R.id.zoom_layout_root);

		mZoomViewlayout = (FrameLayout) getLayoutInflater().inflate(
				R.layout.zoom_image_view2, null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mUIMainRoot.addView(mZoomViewlayout, layoutParams);

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mZoomView2.setOnTouchListener(null);
		gestureScanner.setOnDoubleTapListener(null);
		mZoomControl.getZoomState().deleteObservers();
	}

	/**
	 * Sets pan to 0.5 on both axes and zoom to 1 on the shared state, then notifies its observers
	 * so anything observing the state receives the starting values.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

}
