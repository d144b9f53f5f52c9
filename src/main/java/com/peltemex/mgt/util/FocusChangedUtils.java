package com.peltemex.mgt.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

public class FocusChangedUtils {

	/**
	 * Dims a touched view to half opacity until the touch ends; clicks still go through.
	 */
	private static final View.OnTouchListener PRESS_FEEDBACK = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				break;
			}
			return false;
		}
	};

	/**
	 * 按下时给出视觉反馈
	 */
	public static void setViewFocusChanged(View view) {
		view.setOnTouchListener(PRESS_FEEDBACK);
	}

	/**
	 * 扩大view的点击区域（像素），通过父view的TouchDelegate
	 */
	public static void expandTouchArea(final View view, final int top, final int bottom, final int left,
			final int right) {
		final View parent = (View) view.getParent();
		// The hit rect is known only after layout.
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect();
				view.getHitRect(r);
				r.top -= top;
				r.bottom += bottom;
				r.left -= left;
				r.right += right;
				parent.setTouchDelegate(new TouchDelegate(r, view));
			}
		});
	}
}
