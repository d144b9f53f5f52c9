/*
 * Draws the 27 section labels in equal horizontal bands from top to bottom and maps a touch's y
 * position to one of them. onTouchEvent sets mTouched and mCurrentIndex and calls invalidate.
 * onDraw then reads mTouched to decide whether to shade the background. The scroller is called
 * only when the band under the finger changes.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A-Z side index bar, "#" last as in UserContact's sections. Touching or sliding over a letter
 * hands it to the MyScroller, once per letter change; the bar is shaded while touched.
 */
public class IndexScrollBar extends View {

	private static final String[] SECTIONS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private MyScroller mScroller;
	private Paint mPaint = new Paint();
	/**
	 * -1 means no letter has been sent since the last release. The first touch after lifting
	 * therefore always calls scroll, even when it lands on the same letter as before.
	 */
	private int mCurrentIndex = -1;
	private boolean mTouched = false;

	public IndexScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.GRAY);
	}

	public void setScroller(MyScroller scroller) {
		mScroller = scroller;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTouched) {
			canvas.drawColor(0x40000000);
		}
		float cell = (float) getHeight() / SECTIONS.length;
		// The text takes 80% of the smaller of band height and view width. For example, a 540 px
		// tall bar gives 20 px bands and 16 px text when the bar is at least 20 px wide.
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		float x = getWidth() / 2f;
		for (int i = 0; i < SECTIONS.length; i++) {
			// Baseline at the cell's centre, lowered by half the text height.
			float y = cell * i + cell / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
			canvas.drawText(SECTIONS[i], x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				mTouched = true;
				// The band is y * 27 / height. For example, with a height of 540 and y = 100, 2700
				// / 540 = 5, which is "F".
				int index = (int) (event.getY() * SECTIONS.length / getHeight());
				// A slide can continue above or below the view, giving a negative index or one of
				// 27 or more. Clamping holds the last band instead of leaving the array.
				index = Math.max(0, Math.min(SECTIONS.length - 1, index));
				if (index != mCurrentIndex) {
					mCurrentIndex = index;
					if (mScroller != null) {
						mScroller.scroll(SECTIONS[index]);
					}
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTouched = false;
				// Resetting to -1 makes the next touch report its letter again.
				mCurrentIndex = -1;
				invalidate();
				return true;
		}
		return super.onTouchEvent(event);
	}

	public interface MyScroller {
		void scroll(String sectionStr);
	}
}
