/*
 * Hosts a list under a header that negative top padding keeps hidden, and turns a downward pull at
 * the top of the list into a refresh request. The GestureDetector's onScroll decides when to
 * intercept the touch stream. onTouchEvent then scrolls the content, flips the header's arrow and
 * labels as the pull crosses the header height, and on release either hides the header or switches
 * it to a progress state and calls OnDragListener. The touch handlers share the state field and
 * mLastMotionY.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;

/**
 * 可上下拉刷新的列表控件
 */
public class ListDragView extends LinearLayout {
	private Context context;
	private GestureDetector gd;
	private ListView defaultLv;		// 默认的ListView
	
	/**
	 * Y of the previous touch event; each move is measured from it, and onScroll resets it when a
	 * pull starts so the first move does not jump.
	 */
	private float mLastMotionY = 0;
	
	private final int state_hide = 0;		// 标题隐藏
	private final int state_loading = 1;	// 正在加载
	private final int state_down = 2;		// 未达到松手加载的值
	private final int state_up = 3;			// 达到松手加载的值
	/**
	 * Starts as state_down rather than state_hide, so the hideHeader call in the constructor
	 * passes its guard and applies the hiding padding.
	 */
	private int state = state_down;
	
	/**
	 * Natural height of the header, measured once in the constructor; it is both the hiding
	 * padding and the pull distance that arms a refresh.
	 */
	private int headerH = 0;
	
	private OnDragListener dragListener;
	
	private int difY;
	
	private LinearLayout lvLay;
	private ListDragViewHeader dragheader;
	
	public ListDragView(Context context) {
		this(context, null);
	}
	
	public ListDragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.list_drag_view, null);
		this.lvLay = (LinearLayout)view.findViewById(R.id.lvLay);
		addView(view);
		gd = new GestureDetector(new DragGestureListener());
		
		LinearLayout headerLay = (LinearLayout)view.findViewById(R.id.headerLay);
		dragheader = new ListDragViewHeader(context);
		headerLay.addView(dragheader, -1, -2);
		// The header has not been laid out yet, so it is measured by hand to learn its height
		// before hiding it.
		measureView(dragheader);
		headerH = dragheader.getMeasuredHeight();
		hideHeader();
		
		defaultLv = new ListView(context);
		setContentListView(null);
	}
	
	/**
	 * 设置显示内容的ListView控件。默认情况下显示的是一个简单的ListView控件
	 * @param lv	需要显示的ListView控件
	 */
	public void setContentListView(ListView lv) {
		// Drops the previously shown list so only one list is hosted at a time.
		this.lvLay.removeAllViewsInLayout();
		if (null != lv) {
			defaultLv = lv;
		} else {
			lv = defaultLv;
		}
		// An empty layout is added as the list's header view; each call adds one more to the
		// chosen list.
		LinearLayout lay = new LinearLayout(this.context);
		lv.addHeaderView(lay);
		this.lvLay.addView(lv, -1, -2);
	}
	
	public void setOnDragListener(OnDragListener listener) {
		dragListener = listener;
	}
	
	/**
	 * 拉回到初始状态
	 */
	public void hideHeader() {
		// Negative top padding equal to the header height pushes the header above the top edge.
		// This is the only code here that leaves state_loading, so a refresh stays visible until
		// it is called.
		if (state != state_hide) {
			this.setPadding(0, -headerH, 0, 0);
			dragheader.showArrow();
			state = state_hide;
		}
	}
	
	/**
     * 测量
     * @param child
     */
    private void measureView(View child) {
    	ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // With a zero parent spec the width is not bounded; a positive layout height is used
        // exactly, otherwise the height is unspecified so the header reports its natural size.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                                                           0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes over the gesture only when onScroll reports a downward pull at the top of the
		// list; after that the events go to onTouchEvent.
		return gd.onTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Dividing by 1.2 makes the content follow the finger at a reduced rate: a finger
			// moving down 12 px gives difY -10 and scrolls the content 10 px down.
			difY = (int) ((mLastMotionY - ev.getY()) / 1.2f);
			scrollBy(0, difY);
			if (state != state_loading) {
				if (difY < 0) {
					state = state_down;
					// A scroll below -headerH means the pull is longer than the header, so
					// releasing would start loading; the two labels swap by scrolling one of them
					// out of view.
					if (getScrollY() < -headerH) {
						dragheader.infoTvUp.scrollTo(0, 0);
						dragheader.infoTvDown.scrollTo(0, -headerH);
						// isUp makes each flip animation start only when the threshold is crossed,
						// not on every move.
						if (!dragheader.isUp) {
							dragheader.arrowIv.startAnimation(dragheader.toUpRota);
							dragheader.setUp(true);
						}
					} else {
						dragheader.infoTvUp.scrollTo(0, -headerH);
						dragheader.infoTvDown.scrollTo(0, 0);
						if (dragheader.isUp) {
							dragheader.arrowIv.startAnimation(dragheader.toDownRota);
							dragheader.setUp(false);
						}
					}
				} else if (difY > 0) {
					state = state_up;
					// Moving back up resets the arrow only once the pull is back within the header
					// height.
					if (getScrollY() > -headerH) {
						dragheader.infoTvUp.scrollTo(0, -headerH);
						dragheader.infoTvDown.scrollTo(0, 0);
						if (dragheader.isUp) {
							dragheader.arrowIv.startAnimation(dragheader.toDownRota);
							dragheader.setUp(false);
						}
					}
				}
			}
			mLastMotionY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Releasing past the threshold resets the scroll and sets the padding to 0, so the
			// header stays fully shown in the loading state.
			if (getScrollY() < -headerH) {
				scrollTo(0, 0);
				this.setPadding(0, 0, 0, 0);
				state = state_loading;
				dragheader.showProgress();
				if (null != dragListener) {
					// 松手后延迟500毫秒，在后台线程中回调监听器
		            new Thread() {
						public void run() {
							try {
								Thread.sleep(500);
							} catch(Exception e) {
							}
							// This runs on the new thread, not the UI thread, so any view changes
							// the listener makes must be posted to the UI thread.
							dragListener.onDragDownBack();
						};
					}.start();
				}
			} else {
				scrollTo(0, 0);
				// A short pull while already loading keeps the header visible instead of hiding
				// it.
				if (state == state_loading) {
					this.setPadding(0, 0, 0, 0);
				} else {
					hideHeader();
				}
			}
		} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture is handled like a short release.
			scrollTo(0, 0);
			if (state == state_loading) {
				this.setPadding(0, 0, 0, 0);
			} else {
				hideHeader();
			}
		}
		// Always consumes the event, so the rest of an intercepted gesture stays here.
		return true;
	}
	
	/**
	 * Header row with two stacked labels, an arrow and a progress bar; ListDragView reads and
	 * drives its fields directly.
	 */
	private class ListDragViewHeader extends LinearLayout {
		
		private boolean 	isUp = false;
		private TextView 	infoTvUp;		// 向上方向标题描述
		private TextView 	infoTvDown;		// 向下方向标题描述
		private TextView 	loadingTv;		// 正在更新
		private ProgressBar progress;
		private ImageView 	arrowIv;
		
		private RotateAnimation toUpRota;	// 转到向上
		private RotateAnimation toDownRota;	// 转到向下
		
		public ListDragViewHeader(Context context) {
			super(context);
			View view = LayoutInflater.from(context).inflate(R.layout.list_drag_view_header, null);
			
			arrowIv = (ImageView)view.findViewById(R.id.arrowIv);
			arrowIv.setImageResource(R.drawable.drag_down_arrow);
			
			infoTvDown = (TextView) view.findViewById(R.id.infoTvDown);
			infoTvDown.setText("下拉自动更新");
			infoTvUp = (TextView) view.findViewById(R.id.infoTvUp);
			infoTvUp.setText("松手自动更新");
			progress = (ProgressBar) view.findViewById(R.id.progress);
			loadingTv = (TextView) view.findViewById(R.id.loadingTv);
			loadingTv.setText("正在更新...");
			
			addView(view, -1, -2);
			
		    // Rotates about the arrow's centre over 200 ms; fillAfter keeps the final angle, so
		    // the arrow stays flipped until showArrow clears the animation.
		    toUpRota = new RotateAnimation(0f, -180f,
			            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
			            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			toUpRota.setInterpolator(new LinearInterpolator());
			toUpRota.setDuration(200);
			toUpRota.setFillAfter(true);
			
			toDownRota = new RotateAnimation(-180f, 0,
		            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
		            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			toDownRota.setInterpolator(new LinearInterpolator());
			toDownRota.setDuration(200);
			toDownRota.setFillAfter(true);
		}
		
		public void setUp(boolean isUp) {
			this.isUp = isUp;
		}
		
		public void showProgress() {
			arrowIv.clearAnimation();
			arrowIv.setImageDrawable(null);
			infoTvDown.setVisibility(GONE);
			infoTvUp.setVisibility(GONE);
			progress.setVisibility(VISIBLE);
			loadingTv.setVisibility(VISIBLE);
		}
		
		/**
		 * Returns to the idle look and clears isUp, so the next pull starts from the down arrow.
		 */
		public void showArrow() {
			isUp = false;
			arrowIv.clearAnimation();
			arrowIv.setImageResource(R.drawable.drag_down_arrow);
			infoTvDown.setVisibility(VISIBLE);
			infoTvUp.setVisibility(VISIBLE);
			progress.setVisibility(GONE);
			loadingTv.setVisibility(GONE);
		}
	}
	
	private class DragGestureListener implements GestureDetector.OnGestureListener {
		
		public DragGestureListener() {
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			boolean flag = false;
			// distanceY is the previous Y minus the current Y, so a negative value means the
			// finger moves down. The pull is taken only when the first list item is visible and
			// the header is hidden, so no pull starts during loading.
			if (distanceY < 0) {
				if (defaultLv.getFirstVisiblePosition() == 0) {
					if (state == state_hide){
	       				state = state_down;
	       				// Resets the reference point so onTouchEvent measures moves from here.
	       				mLastMotionY = e2.getY();
	       				flag = true;
	       			}
				}
			}
			return flag;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
	}
	
	/**
	 * 拉动监听器
	 */
	public interface OnDragListener {
		/**
		 * 松手回滚过程执行的业务逻辑
		 */
		public void onDragDownBack();
	}
}
