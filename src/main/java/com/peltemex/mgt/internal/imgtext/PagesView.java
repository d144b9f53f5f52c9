/*
 * Horizontal pager that lays one wrapper LinearLayout per page side by side, each as wide as the
 * display, and moves between pages by scrolling itself with a Scroller. Page content comes from a
 * PageAdapter, and only the wrappers at the current page and its neighbours hold views.
 * snapToScreen fills the new neighbour and empties the wrapper that drops out of that window. A
 * GestureDetector intercepts touches once a drag is mostly horizontal; onTouchEvent then follows
 * the finger and, on release, picks the next, previous or same page from the horizontal velocity.
 * Page changes are reported to the OnPageChangedListener.
 */
package com.peltemex.mgt.internal.imgtext;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class PagesView extends LinearLayout {
	private int itemWidth;
	// ---------滑动切屏用----------
	private Scroller mScroller;
	/**
	 * Index of the page in view, from 0; snapToScreen reads its old value to decide direction
	 * before overwriting it.
	 */
	private int mCurScreen;
	/**
	 * Number of pages known; it can exceed getChildCount() after addPages, because missing
	 * wrappers are only created when a neighbour is filled.
	 */
	private int maxPageNum;
	private float mLastMotionX;
	// 1: 手势正在横向滑动, 0: 空闲
	private int state;
	private OnPageChangedListener pageListener;
	private Context mContext;
	/**
	 * Fling speed, in pixels per second, that the release velocity must exceed to change page.
	 */
	private final int SNAP_VELOCITY = 100;
	private VelocityTracker mVelocityTracker;
	private GestureDetector gd;
	private PageAdapter mPageAdapter;// 页面适配器
	public PagesView(Context context) {
		this(context, null);
	}

	public PagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCurScreen = 0;
		maxPageNum = 0;
		itemWidth = 0;// 每一页的宽度
		state = 0;
		mContext = context;
		this.setOrientation(LinearLayout.HORIZONTAL);
		mScroller = new Scroller(context);
		gd = new GestureDetector(new PageGestureListener());
	}
	public int getCurrentPageIndex(){
		return mCurScreen;
	}
	public View getPageView(int index){
		View v = null;
		if(index>=0&&index<maxPageNum){
			LinearLayout child = (LinearLayout)this.getChildAt(index);
			v = child.getChildAt(0);
		}
		return v;
	}
	public Object getPageTag(int index){
		Object ret = null;
		if(index>=0&&index<maxPageNum){
			LinearLayout child = (LinearLayout)this.getChildAt(index);
			ret =  child.getTag();
		}
		return ret;
	}
	/**
	 * Removing a child shifts the later wrappers left by one, so afterwards the adapter is queried
	 * with post-removal indices. If the last page was current, the view moves back one page;
	 * otherwise the following page slides into the current slot and the new right neighbour is
	 * loaded.
	 */
	public void deletePage(int pagenum) {
		if (pagenum < 0||pagenum>=this.getChildCount()){
			return;
		}
		this.removeViewAt(pagenum);
		if (mCurScreen == maxPageNum - 1) {// 当前页是最后一页
			mCurScreen--;
			maxPageNum--;
			if (mCurScreen >= 0) {
				snapToScreen(mCurScreen);
				// Refill the left neighbour only if it is still empty after snapToScreen.
				if(mCurScreen-1>=0 && ((LinearLayout) this.getChildAt(mCurScreen - 1)).getChildCount() == 0){
					View view = mPageAdapter.getView(mCurScreen - 1);
					LinearLayout layout = (LinearLayout) this.getChildAt(mCurScreen - 1);
					layout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
			}
			
		} else {// 当前页不是最后一页
			maxPageNum--;
			if(mCurScreen+1<maxPageNum){
				View view = mPageAdapter.getView(mCurScreen+1);
				LinearLayout layout;
				if(mCurScreen+1<this.getChildCount()){
					layout = (LinearLayout) this.getChildAt( mCurScreen + 1);
				}else{
					layout =  new LinearLayout(mContext);
					setChildLayout(layout);
			        addView(layout);
				}
				layout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		}
		if (null != pageListener){
			pageListener.onPageChanged(mCurScreen);
		}
	}

	public void addPages(int pageNum) {
		if (pageNum > 0) {
			// Only on the last page does the new next page need content at once, and then the page
			// two to the left leaves the window and is emptied. One wrapper is appended whatever
			// pageNum is; later wrappers are created by snapToScreen.
			if (mCurScreen == maxPageNum - 1 ) {// 当前页是最后一页
				if(mCurScreen-2>=0){
					LinearLayout hidenLlayout = (LinearLayout)this.getChildAt(mCurScreen-2);
					hidenLlayout.removeAllViewsInLayout();
				}
				View view = mPageAdapter.getView(mCurScreen + 1);
				LinearLayout layout =  new LinearLayout(mContext);
				setChildLayout(layout);
		        addView(layout);
		        layout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	
			}
			maxPageNum = maxPageNum + pageNum;
			if (null != pageListener){
				 pageListener.onPageChanged(mCurScreen);
			}
		}

	}

	public void setOnPageChangedListener(OnPageChangedListener l) {
		this.pageListener = l;
	}

	/**
	 * Rebuilds all wrappers, clamps an out-of-range start index to 0, and loads only the start
	 * page and its neighbours; e.g. start 3 of 6 loads pages 2, 3 and 4.
	 */
	public void setPageAdapter(int curPageIndex, PageAdapter pa) {
		this.removeAllViewsInLayout();
		mPageAdapter = pa;
		if(pa!=null){
			maxPageNum = pa.getCount();
			if (curPageIndex >= 0 && curPageIndex < maxPageNum) {
				mCurScreen = curPageIndex;
			} else {
				mCurScreen = 0;
			}
			for (int i = 0; i < maxPageNum; i++) {
				LinearLayout layout =  new LinearLayout(mContext);
				setChildLayout(layout);
		        addView(layout);
				boolean flag = (i == mCurScreen - 1) 
						| (i == mCurScreen )
						| (i == mCurScreen + 1);
				if (flag) {
					View view = mPageAdapter.getView(i);
					layout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				} 
			}
		}else{
			mCurScreen = 0;
			maxPageNum = 0;
		}
		// itemWidth was set by setChildLayout in the loop, so this jumps to the start page without
		// animation; with no pages it stays at 0.
		scrollTo(mCurScreen * itemWidth, 0);
		if (null != pageListener){
			pageListener.onPageChanged(mCurScreen);
		}
		
	}

	
	/**
	 * Requires the context to be an Activity; every wrapper gets the full default display width,
	 * and itemWidth is updated to it.
	 */
	private void setChildLayout(View layout ){
         WindowManager manager = ((Activity)mContext).getWindowManager(); 
         itemWidth = manager.getDefaultDisplay().getWidth();
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,LayoutParams.WRAP_CONTENT);
         layout.setLayoutParams(params);
	}
	
	@Override
	public void computeScroll() {
		// Runs on each redraw; while the Scroller is active it moves to the next offset and
		// requests another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Returns to the given page with a duration in ms equal to the distance; e.g. width 480, page
	 * 1 and scrollX 600 give delt -120 and a 120 ms scroll back.
	 */
	private void snapToDestination(int whichScreen) {
		int delt = this.getWidth() * whichScreen - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delt, 0, Math.abs(delt));
		invalidate();
	}

	private void snapToScreen(int whichScreen) {
		// Direction is judged against the old mCurScreen, which is only updated after the
		// neighbours are rearranged.
		if (whichScreen > mCurScreen) {// 向右滑动
			
			if (whichScreen - 2 >= 0) {// 将不可见页隐藏
				LinearLayout hidenLlayout = (LinearLayout)this.getChildAt(whichScreen-2);
				hidenLlayout.removeAllViewsInLayout();
			}
	
			if (whichScreen+1<maxPageNum){
				View view = mPageAdapter.getView(whichScreen + 1);
				LinearLayout layout;
				if(whichScreen + 1<this.getChildCount()){
					layout = (LinearLayout) this.getChildAt( whichScreen + 1);
				}else{
					layout =  new LinearLayout(mContext);
					setChildLayout(layout);
			        addView(layout);
				}
				layout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			

		} else {// 向左滑动
			if (whichScreen + 2 < this.getChildCount()) {// 将不可见页隐藏
				LinearLayout hidenLlayout = (LinearLayout)this.getChildAt( whichScreen+2);
				hidenLlayout.removeAllViewsInLayout();
			}
			if(whichScreen-1>=0){
				View view = mPageAdapter.getView(whichScreen - 1);
				LinearLayout layout = (LinearLayout) this.getChildAt( whichScreen - 1);
				layout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}		
		}
		int delt = this.getWidth() * whichScreen - getScrollX();
		// A page change takes twice as long per pixel as snapToDestination.
		mScroller.startScroll(getScrollX(), 0, delt, 0, Math.abs(delt) * 2);
		invalidate();
		mCurScreen = whichScreen;
		if (null != pageListener){
			pageListener.onPageChanged(whichScreen);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			// 如果滚动正在进行 将其结束
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// The finger moving 20 px left gives deltaX 20, raising scrollX by 20 so the content
			// moves with the finger.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;

		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();

			// A positive velocity is a rightward swipe, which goes back a page; e.g. 250 px/s on
			// page 2 snaps to page 1. Slower releases, or swipes past the first or last page,
			// settle back on the current page.
			if ((velocityX > SNAP_VELOCITY) && mCurScreen > 0) {
				// 向右快速滑动
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < maxPageNum - 1) {
				// 向左快速滑动
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination(mCurScreen);
			}

			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}

		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes the gesture from the children only when the detector's onScroll returns true.
		return gd.onTouchEvent(ev);
	}

	private class PageGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			state = 1;
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// A drag is claimed only if it began with onDown and each step is at least as
			// horizontal as vertical. Once a step is mostly vertical, state drops to 0 and no
			// later step is claimed until the next down. mLastMotionX is synced so that
			// onTouchEvent measures its first move from this point.
			boolean mBusy = (state == 1);
			if (mBusy && Math.abs(distanceX) >= Math.abs(distanceY)) {
				state = 1;
				mLastMotionX = e2.getX();
				return true;
			}
			state = 0;
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}

	public interface OnPageChangedListener {
		/**
		 * @param page
		 *            当前可见页的页码 页码从0开始
		 */
		public void onPageChanged(int page);
	}

	public interface PageAdapter {
		/**
		 * 返回第i页视图
		 */
		public View getView(int i);

		/**
		 * 返回页码总数
		 */
		public int getCount();

	}
}
