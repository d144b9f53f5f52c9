/*
 * A ListView that does not intercept a move that is more horizontal than vertical, so child views
 * can handle sideways swipes. Distances are counted from the ACTION_DOWN point: moving 30 px
 * across and 10 px down returns false. Every other case goes to ListView.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 横向滑动时不拦截触摸事件的ListView控件
 */
public class ListWithinHorizonScroll extends ListView {
	private float mLastMotionX;
	private float mLastMotionY;
	
	public ListWithinHorizonScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ListWithinHorizonScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ListWithinHorizonScroll(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
        final float y = ev.getY();

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	mLastMotionX = x;
            mLastMotionY = y;
            break;
            
        case MotionEvent.ACTION_MOVE:
        	// Only the interception decision changes here; onTouchEvent and dispatchTouchEvent
        	// just pass through to ListView.
        	if (Math.abs(x - mLastMotionX) > Math.abs(y - mLastMotionY)) {
        		return false;
        	}
        	break;
        }
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}
}
