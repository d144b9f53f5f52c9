/*
 * Popup that closes itself a fixed delay after being shown, built on CustomPopupWindow's hooks.
 * afterShow posts a dismiss Runnable on a Handler, and onDismiss removes it, so a popup closed
 * earlier leaves no pending callback. Before showing, the window is made touchable, focusable and
 * open to outside touches, and an animation style is picked.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import com.peltemex.mgt.internal.R;

/**
 * 显示后经过一段时间自动关闭的PopupWindow
 */
@SuppressWarnings("deprecation")
public class SimplePopupWindow extends CustomPopupWindow {
    /** 显示后自动关闭的延时 */
    private static final long WINDOW_DISPLAY_Time = 10000L;
    private boolean animateTrack;
    private Animation mTrackAnim;
    private int animStyle;
    /**
     * Created with the constructing thread's Looper, so the delayed dismissal runs on that thread.
     */
    protected Handler mHandler = new Handler();

    public SimplePopupWindow(View anchor, View contentView) {
        super(anchor, contentView);
    }

    protected static final int ANIM_AUTO = 0x04;

    protected Runnable mDismissRunnable = new Runnable() {
        public void run() {
            dismiss();
        }
    };

    protected void beforeShowAt(Rect anchorRect, int screenWidth, int screenHeight, int xPos, int yPos,
            int direction) {
        mPopWindow.setTouchable(true);
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        setAnimationStyle(anchorRect.centerX(), screenWidth, direction);
    }

    private void setAnimationStyle(int xPos, int screenWidth, int direction) {
        // The inherited mOnScreenXCenter takes priority over direction; direction values other
        // than 1 or 2 leave the current animation style in place.
        if (mOnScreenXCenter) {
            mPopWindow.setAnimationStyle(R.style.PopupAnimation);
        } else {
            // 1: 向上弹出, 2: 向下弹出
            switch (direction) {
            case 1:
                mPopWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
                break;
            case 2:
                mPopWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
                break;
            default:
                // do nothing
                break;
            }
        }
    }

    protected void afterShow() {
        super.afterShow();
        // Schedules dismissal 10000 ms after the popup appears.
        mHandler.postDelayed(mDismissRunnable, WINDOW_DISPLAY_Time);
    }

    protected void onDismiss() {
        super.onDismiss();
        mHandler.removeCallbacks(mDismissRunnable);
    }

    protected void onCreate(Context context) {
        super.onCreate(context);
    }

    public void animateTrack(boolean showTrackAnim) {
        animateTrack = showTrackAnim;
    }

}
