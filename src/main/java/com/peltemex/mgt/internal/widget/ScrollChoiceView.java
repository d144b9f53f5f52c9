/*
 * Horizontal picker made from a row of option images, with a highlighted image that follows the
 * finger across them. setTextArray builds one ImageView per default drawable, measures each one,
 * and sums their widths into viewW. The touch code uses viewW to map an x coordinate to an option.
 * Until setTextArray has run, touches go straight to the superclass and setChoice must not be
 * called. During a move the selection changes as the finger crosses option boundaries. On release
 * it snaps to the option under the finger and reports that option's index and left offset to the
 * OnChooseListener.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peltemex.mgt.internal.R;

public class ScrollChoiceView extends LinearLayout {

    private ImageView[] ivs;
    private int viewW;
    private Context context;
    private int[] chosenDrawer;
    private LinearLayout scrollLine;
    private LinearLayout ivLine;
    private ImageView scrollIv;
    private int choice = 0; // 记录当前选中

    // 记录滑动的时候选择项;
    private float scrollX = 0;
    /**
     * The x of the previous in-range move, used only to tell rightward motion from leftward
     * motion.
     */
    private float lastX = 0;

    public ScrollChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View v = LayoutInflater.from(context).inflate(R.layout.scroll_choice_view, null);
        scrollLine = (LinearLayout) v.findViewById(R.id.scrollLine);
        ivLine = (LinearLayout) v.findViewById(R.id.ivLine);
        scrollIv = (ImageView) v.findViewById(R.id.scrollIv);
        addView(v);
    }

    public ScrollChoiceView(Context context) {
        this(context, null);
    }

    /**
     * 设置各选项的默认图片和选中图片
     * 
     * @param defaultDrawer 默认图片
     * @param chosenDrawer 选中图片
     * @param gap 未使用
     */
    public void setTextArray(int[] defaultDrawer, int[] chosenDrawer, int gap) {
        this.chosenDrawer = chosenDrawer;
        // Rebuilding clears the old image views and resets viewW, so a second call replaces the
        // options instead of appending to them. chosenDrawer must have at least as many entries as
        // defaultDrawer, since setChoice indexes it by option.
        ivs = new ImageView[defaultDrawer.length];
        ivLine.removeAllViews();
        viewW = 0;// 清空
        for (int i = 0; i < defaultDrawer.length; i++) {
            ivs[i] = new ImageView(context);
            ivs[i].setImageResource(defaultDrawer[i]);
            ivs[i].setPadding(0, 10, 0, 10);
            ivLine.addView(ivs[i]);
            // Each image is measured straight away so its width is known before any layout pass;
            // the touch mapping depends on these measured widths.
            this.measureView(ivs[i]);
            viewW += ivs[i].getMeasuredWidth();
        }
        scrollIv.setPadding(0, 10, 0, 10);
        scrollIv.setImageResource(chosenDrawer[0]);
        this.measureView(scrollIv);
        // The minimum width lets the scrolling line span all options at once.
        scrollLine.setMinimumWidth(viewW);
    }

    public void setChoice(int cho, boolean isScroll) {
        // Out-of-range indices are ignored without changing the highlight or calling the listener.
        if (cho >= ivs.length || cho < 0)
            return;
        // 辅助Text滚动
        if (isScroll) {
            // When scrolling, the line is shifted by the summed widths of the preceding options,
            // so the highlight lands at the chosen option's start. With widths 80 and 120, option
            // 2 gives scrollTo(-200, 0).
            int x = 0;
            if (cho != 0) {
                for (int i = 0; i < cho; i++) {
                    x += ivs[i].getMeasuredWidth();
                }
                scrollLine.scrollTo(-x, 0);
            } else {
                scrollLine.scrollTo(0, 0);
            }
        }
        scrollIv.setImageResource(chosenDrawer[cho]);
        choice = cho;
        this.measureView(scrollIv);
    }

    public int getChoice() {
        return choice;
    }

    private OnChooseListener chooseListener;

    public void setOnChooseListener(OnChooseListener l) {
        this.chooseListener = l;
    }

    /**
     * 测量子view
     * 
     * @param child
     */
    private void measureView(View child) {
        // Measures a child outside a layout pass. A zero parent spec is UNSPECIFIED, so
        // match-parent and wrap-content widths come back at the image's natural size. The height
        // is exact only when the layout params give a positive height.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public interface OnChooseListener {
        /**
         * chooseNODE 选择的结点 ，given 给与的 坐标
         */
        public void onChoose(int chooseNODE, int given);

        public void onClick(int chooseNODE, int given);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x;
        if (this.ivs == null)
            return super.onTouchEvent(event);
        else
            x = (int) event.getX();// x坐标

        // Returning true consumes ACTION_DOWN, so the view keeps receiving the MOVE and UP events
        // of the same gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 移动的时候加偏移量
            if (x > 0 && x < viewW) {
                // Moves at or beyond either edge of 0..viewW are ignored entirely, including the
                // scroll and the lastX update.
                int viewNW = 0;
                int mChoice = 0;

                // 记录已移动的位置
                if (lastX < x) {
                    // 已向右移动
                    for (int i = ivs.length - 1; i >= 0; i--) {
                        viewNW = viewNW + ivs[i].getMeasuredWidth();
                        if (x > viewW - viewNW) {
                            mChoice = i;
                            viewNW = viewW - viewNW + ivs[i].getMeasuredWidth();
                            break;
                        }
                    }
                } else {
                    // 已向左移动
                    for (int i = 0; i < ivs.length; i++) {
                        viewNW = viewNW + ivs[i].getMeasuredWidth();
                        if (x < viewNW) {
                            mChoice = i;
                            break;
                        }
                    }
                }
                // The listener fires only when the index changes. The offset sent, viewNW minus
                // the option's width, is the option's left edge; in the 150 example that is 100.
                if (mChoice != choice) { // 优化速度 -->>当索引发生变化时才最更新
                    this.setChoice(mChoice, false);
                    if (this.choice == ivs.length - 1)
                        viewNW = viewW;

                    if (this.chooseListener != null) {
                        // 索引值、所传参数
                        chooseListener.onChoose(choice, viewNW - ivs[choice].getMeasuredWidth());
                    }
                }

                // 滚动文本
                scrollX = scrollIv.getMeasuredWidth() / 2 - x;
                if (-scrollX < 0) // 小于0
                {
                    scrollX = 0;
                }
                if (-scrollX > viewW - ivs[ivs.length - 1].getMeasuredWidth()) {
                    // 大于已占位置偏移
                    scrollX = ivs[ivs.length - 1].getMeasuredWidth() - viewW;
                }
                scrollLine.scrollTo((int) scrollX, 0);
                lastX = x;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int viewNW = 0;
            int mChoice = 0;
            // On release, the option under the finger is chosen. If x lies past every option,
            // viewNW equals viewW and the last option is used, so the offset is still that
            // option's left edge.
            for (int i = 0; i < ivs.length; i++) {
                viewNW = viewNW + ivs[i].getMeasuredWidth();
                if (x < viewNW) {
                    mChoice = i;
                    break;
                }
            }
            if (x >= viewNW)
                mChoice = ivs.length - 1;

            this.setChoice(mChoice, true);
            if (this.chooseListener != null) {
                chooseListener.onClick(choice, viewNW - ivs[choice].getMeasuredWidth());
                chooseListener.onChoose(choice, viewNW - ivs[choice].getMeasuredWidth());
            }
        }
        return super.onTouchEvent(event);
    }
}
