package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Horizontal swipe pager: one adapter view per page, each as wide as the pager. Only the current
 * page and its two neighbours are built; pages that leave that window are handed back to the
 * adapter as convertView. A swipe snaps to the next or previous page (a fling or more than half a
 * page) or back.
 * The listener hears of every page shown: after setSelection (so also after setAdapter with items)
 * and when a swipe settles on another page. A data change rebuilds the pages at the same index
 * (moved back if the list got shorter) and does not call the listener.
 */
public class PagesScrollView extends AdapterView<Adapter> {

	private static final int INVALID_PAGE = -1;
	private static final int SNAP_VELOCITY = 600;

	private Adapter mAdapter;
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			int count = mAdapter.getCount();
			if (mCurrentPage >= count) {
				mCurrentPage = Math.max(0, count - 1);
			}
			mScroller.forceFinished(true);
			mNextPage = INVALID_PAGE;
			fillPages(true);
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};
	private OnPageChangedListener mOnPageChangedListener;

	/** Built pages by adapter position. */
	private SparseArray<View> mPages = new SparseArray<View>();
	private LinkedList<View> mRecycled = new LinkedList<View>();
	private int mCurrentPage = 0;
	private int mNextPage = INVALID_PAGE;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private boolean mDragging = false;
	private float mLastX;
	private float mDownX;
	private float mDownY;

	public PagesScrollView(Context context) {
		super(context);
		init();
	}

	public PagesScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public interface OnPageChangedListener {
		void onPageChanged(View view, int page);
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mOnPageChangedListener = listener;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/**
	 * Shows page (kept within the items) and tells the listener; with no items nothing is shown
	 * until the adapter notifies and setSelection is called.
	 */
	public void setAdapter(Adapter adapter, int page) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		removeAllViewsInLayout();
		mPages.clear();
		mRecycled.clear();
		mCurrentPage = 0;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		if (mAdapter == null || mAdapter.getCount() == 0) {
			requestLayout();
			return;
		}
		setSelection(page);
	}

	@Override
	public View getSelectedView() {
		return mPages.get(mCurrentPage);
	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrentPage;
	}

	@Override
	public void setSelection(int position) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		mScroller.forceFinished(true);
		mNextPage = INVALID_PAGE;
		mCurrentPage = Math.max(0, Math.min(mAdapter.getCount() - 1, position));
		fillPages(false);
		scrollTo(mCurrentPage * getWidth(), 0);
		notifyPageChanged();
	}

	private void notifyPageChanged() {
		if (mOnPageChangedListener != null) {
			mOnPageChangedListener.onPageChanged(getSelectedView(), mCurrentPage);
		}
	}

	/**
	 * Builds the pages from mCurrentPage - 1 to mCurrentPage + 1. Pages outside go to the recycled
	 * list. With reload every page is bound again (to the view it had, when it had one).
	 */
	private void fillPages(boolean reload) {
		SparseArray<View> old = mPages;
		mPages = new SparseArray<View>();
		int count = (mAdapter == null) ? 0 : mAdapter.getCount();
		int first = Math.max(0, mCurrentPage - 1);
		int last = Math.min(count - 1, mCurrentPage + 1);
		for (int i = 0; i < old.size(); i++) {
			int pos = old.keyAt(i);
			if (pos < first || pos > last) {
				removeViewInLayout(old.valueAt(i));
				mRecycled.add(old.valueAt(i));
			}
		}
		for (int pos = first; pos <= last; pos++) {
			View view = old.get(pos);
			if (view == null || reload) {
				View convertView = view;
				if (convertView == null && !mRecycled.isEmpty()) {
					convertView = mRecycled.removeFirst();
				}
				View newView = mAdapter.getView(pos, convertView, this);
				if (newView != view) {
					if (view != null) {
						removeViewInLayout(view);
					}
					ViewGroup.LayoutParams lp = newView.getLayoutParams();
					if (lp == null) {
						lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT);
					}
					addViewInLayout(newView, -1, lp, true);
				}
				view = newView;
			}
			mPages.put(pos, view);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < mPages.size(); i++) {
			int pos = mPages.keyAt(i);
			View child = mPages.valueAt(i);
			child.layout(pos * width, 0, pos * width + width, child.getMeasuredHeight());
		}
		// Follows a new width (rotation) unless a swipe or snap is moving the pages.
		if (!mDragging && mScroller.isFinished()) {
			scrollTo(mCurrentPage * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mLastX = mDownX;
				// A touch during a snap takes the pages over at once.
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging) {
					float dx = Math.abs(ev.getX() - mDownX);
					if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
						mDragging = true;
						mLastX = ev.getX();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		int width = getWidth();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A touch during a snap stops it where it is; the release snaps again.
				if (!mScroller.isFinished()) {
					mScroller.forceFinished(true);
					mNextPage = INVALID_PAGE;
					mDragging = true;
				}
				mDownX = x;
				mLastX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging) {
					if (Math.abs(x - mDownX) <= mTouchSlop) {
						break;
					}
					mDragging = true;
					mLastX = x;
				}
				// Kept within the built neighbours and the first and last page.
				int min = Math.max(0, mCurrentPage - 1) * width;
				int max = Math.min(mAdapter.getCount() - 1, mCurrentPage + 1) * width;
				int scrollX = (int) (getScrollX() + mLastX - x);
				mLastX = x;
				scrollTo(Math.max(min, Math.min(max, scrollX)), 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging && width > 0) {
					mVelocityTracker.computeCurrentVelocity(1000);
					int velocity = (int) mVelocityTracker.getXVelocity();
					int page;
					if (velocity > SNAP_VELOCITY && mCurrentPage > 0) {
						page = mCurrentPage - 1;
					} else if (velocity < -SNAP_VELOCITY && mCurrentPage < mAdapter.getCount() - 1) {
						page = mCurrentPage + 1;
					} else {
						page = (getScrollX() + width / 2) / width;
					}
					snapToPage(page);
				}
				mDragging = false;
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				break;
		}
		return true;
	}

	private void snapToPage(int page) {
		page = Math.max(0, Math.min(mAdapter.getCount() - 1, page));
		mNextPage = page;
		int dx = page * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 500));
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextPage != INVALID_PAGE) {
			int page = mNextPage;
			mNextPage = INVALID_PAGE;
			if (page != mCurrentPage) {
				mCurrentPage = page;
				fillPages(false);
				notifyPageChanged();
			}
		}
	}
}
