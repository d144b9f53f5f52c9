/*
 * Lays out a row of clickable name TextViews, each placed to the right of the one before. The
 * constructor reads the horizontal gap, the vertical padding and the text size from styled
 * attributes, and InitData adds one view per name, built by createItem.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;

public class DiggsUsersView extends RelativeLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "DiggsUsersView";

    private static final String mPix = "DiggsUsersViewName";

    private int mHPadding;
    private int mVPadding;
    private float mTextSize;
    private Context mCtx;
    private String[] mNames = null;
    /**
     * Last name view added; it is kept between InitData calls, so a second call carries on the row
     * after it.
     */
    private TextView mLastView;

    public DiggsUsersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiggsUsersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DiggsUsersView, defStyle, 0);

        // Attributes are read by index: 1 is the horizontal gap, 0 the vertical padding and 2 the
        // text size, each 5 px when absent.
        mHPadding = a.getDimensionPixelSize(1,
                5);
        mVPadding = a.getDimensionPixelSize(0,
                5);
        mTextSize = a.getDimensionPixelSize(2, 5);
        mCtx = context;

        a.recycle();
    }

    public void InitData(String[] names) {
        this.mNames = names;
        for (int i = 0; i < names.length; i++) {
            // Each name goes right of the one before, mHPadding apart. Ids count the children from
            // 1, since a rule can't anchor on id 0.
            TextView item = createItem(mNames[i], getChildCount() + 1);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The first name gets no rule and no margin, so it sits at the layout's top left.
            if (mLastView != null) {
                params.addRule(RIGHT_OF, mLastView.getId());
                params.leftMargin = mHPadding;
            }
            addView(item, params);
            mLastView = item;
        }
    }

    TextView createItem(String userName, int id) {
        TextView tx = new TextView(mCtx);
        tx.setBackgroundResource(R.drawable.checkin_button_transparent_background_selector);

        tx.setText(userName);
        tx.setTextColor(mCtx.getResources().getColor(R.color.blue_end));
        // Raw pixels, since getDimensionPixelSize already returned mTextSize in pixels.
        tx.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        tx.setClickable(true);
        tx.setFocusable(true);
        // The view id is the one given: InitData counts the children from 1.
        tx.setId(id);

        return tx;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring is left entirely to RelativeLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Measures with a fixed 12 px paint, not mTextSize.
     */
    private float getViewWidth(String s) {
        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(12);
        return mTextPaint.measureText(s);
    }

    /**
     * Returns the spec size only in EXACTLY mode; any other mode gives 0, so AT_MOST 300 yields 0.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

}
