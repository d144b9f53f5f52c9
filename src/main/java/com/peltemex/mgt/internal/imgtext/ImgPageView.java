package com.peltemex.mgt.internal.imgtext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Horizontal pager that lays its children side by side and scrolls by whole multiples of its own
 * width.
 */
public class ImgPageView extends LinearLayout {
	private OnPageChangedListener listener;

	public interface OnPageChangedListener {
		public void onPageChanged(int currentPage, boolean isForward);
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		this.listener = listener;
	}

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int TOUCH_STATE_REST = 0;
	private final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Fling threshold in pixels per second, in the units given by computeCurrentVelocity(1000).
	 */
	private final int SNAP_VELOCITY = 100;
	private int mTouchSlop;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private int mCurScreen = 0;
	private int maxPageNum = 0;

	public ImgPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(LinearLayout.HORIZONTAL);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public ImgPageView(Context context) {
		this(context, null);
	}

	// 设置页码
	public void resetPage(int pageNum) {
		maxPageNum = pageNum;
		this.scrollTo(0, 0);
		mCurScreen = 0;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	private void snapToDestination(int snapIndex) {
		int destination = snapIndex * getWidth();
		int delt = destination - getScrollX();
		// Settling back takes one millisecond per pixel, so a 300px offset takes 300ms.
		mScroller.startScroll(getScrollX(), 0, delt, 0, Math.abs(delt));
		invalidate();
	}

	private void snapToScreen(int whichScreen, boolean isForward) {
		int destination = whichScreen * getWidth();
		int delt = destination - getScrollX();
		// Moves at half the speed of snapToDestination, so 300px takes 600ms. The listener fires
		// at the start of the animation with the new index.
		mScroller.startScroll(getScrollX(), 0, delt, 0, Math.abs(delt) * 2);
		invalidate();
		mCurScreen = whichScreen;
		if (listener != null)
			listener.onPageChanged(mCurScreen, isForward);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		int action = event.getAction();
		float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;

			break;
		case MotionEvent.ACTION_MOVE:
			// The drag follows the finger with no bounds; the snap on release brings the pager
			// back onto a page.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();

			// A positive velocity means the finger moved right, which shows the previous page. A
			// fling moves at most one page and never beyond 0 or maxPageNum - 1.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				// Fling enough to move left
				snapToScreen(mCurScreen - 1, false);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < maxPageNum - 1) {
				// Fling enough to move right
				snapToScreen(mCurScreen + 1, true);
			} else {
				snapToDestination(mCurScreen);
			}

			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}

			mTouchState = TOUCH_STATE_REST;

			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		// Keeps returning true so the rest of the gesture keeps arriving here.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onTouchEvent will be called and we do the actual
		 * scrolling there.
		 */
		final int action = ev.getAction();
		final float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			/*
			 * Check whether the user has moved far enough from his original
			 * down touch.
			 */
			final int xDiff = (int) Math.abs(mLastMotionX - x);
			// Scrolling is taken over only after the slop is exceeded, so taps still reach the
			// grid cells.
			if (xDiff > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;

		case MotionEvent.ACTION_DOWN:
			/*
			 * Remember location of down touch. ACTION_DOWN always refers to
			 * pointer index 0.
			 */
			mLastMotionX = x;

			/*
			 * If being flinged and user touches the screen, initiate drag;
			 * otherwise don't. mScroller.isFinished should be false when being
			 * flinged.
			 */
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release the drag.
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		/*
		 * The only time we want to intercept motion events is if we are in the
		 * drag mode.
		 */
		return mTouchState != TOUCH_STATE_REST;
	}

}
