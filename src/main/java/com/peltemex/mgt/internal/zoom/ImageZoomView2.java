/*
 * Passes each touch to an optional GestureDetector as well as to ImageZoomView. The touch counts
 * as handled if either of them consumed it.
 */
package com.peltemex.mgt.internal.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * ImageZoomView that also hands its touches to a GestureDetector (CropImage3's double tap).
 */
public class ImageZoomView2 extends ImageZoomView {
	/**
	 * Stays null until setGestureScanner is called; until then only the parent handles touches.
	 */
	private GestureDetector mGestureScanner;

	public ImageZoomView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureScanner(GestureDetector gestureScanner) {
		mGestureScanner = gestureScanner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = mGestureScanner != null && mGestureScanner.onTouchEvent(event);
		// super.onTouch sits on the left of ||, so it always runs. The detector's result is worked
		// out on the line before, so it can neither skip the parent nor be skipped by it.
		return super.onTouch(v, event) || handled;
	}
}
