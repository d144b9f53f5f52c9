/*
 * Base for the custom preference rows: it reads optional styling from unnamespaced XML attributes
 * at construction, then applies it on every bind to views found by fixed ids: top margin,
 * background, left image, right widget visibility, title and summary. Subclasses supply the layout
 * and add their own binding after calling super.onBindView. Clicks and state restores call
 * notifyChanged so the row is rebound and its display refreshed. The setters change only fields,
 * so a new look appears on the next bind.
 */
package com.peltemex.mgt.internal.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;

public abstract class MaopaoPreference extends Preference
{
    private static final String TAG                = "MaopaoPreference";

    private Drawable            backgroundImg;

    private boolean             rightWidgetVisible = true;

    private int                 topMargin;

    private Drawable            leftImg;

    public MaopaoPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Yields 0 when absent and only positive ids are loaded, so backgroundImg can stay null;
        // setBackground then clears the row's background.
        int backgroundImgId = attrs.getAttributeResourceValue(null, "backgroundImg", 0);
        if (backgroundImgId > 0)
        {
            backgroundImg = getContext().getResources().getDrawable(backgroundImgId);
        }

        // Only the exact string "false" hides the widget; an absent attribute or any other value,
        // such as "False", keeps it visible.
        String sRightWidgetVisible = attrs.getAttributeValue(null, "rightWidgetVisible");
        if (sRightWidgetVisible != null && sRightWidgetVisible.equals("false"))
        {
            rightWidgetVisible = false;
        }
        else
        {
            rightWidgetVisible = true;
        }

        int leftImgId = attrs.getAttributeResourceValue(null, "leftImg", 0);
        if (leftImgId > 0)
        {
            leftImg = getContext().getResources().getDrawable(leftImgId);
        }

        // Stored in dp with a default of 0; for example, 8 becomes 16 px at display density 2.0
        // when setLayoutParams converts it.
        topMargin = attrs.getAttributeIntValue(null, "topMargin", 0);
    }

    /**
     * Keeps the defaults: no images, a visible right widget and a zero top margin.
     */
    public MaopaoPreference(Context context)
    {
        super(context);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        Log.d(TAG, "key:" + getKey());

        setLayoutParams(view);

        setBackground(view);

        setLeftImg(view);

        setRightWidget(view);

        setTitle(view);

        setSummary(view);
    }

    private void setLayoutParams(View view)
    {
        // Every subclass layout must contain preferencelayout inside a parent that gives it
        // MarginLayoutParams; otherwise this line throws a NullPointerException or a
        // ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.preferencelayout)
                .getLayoutParams();
        lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMargin, getContext()
                .getResources().getDisplayMetrics());
    }

    private void setBackground(View view)
    {
        view.findViewById(R.id.preferencelayout).setBackgroundDrawable(backgroundImg);
    }

    private void setLeftImg(View view)
    {
        ImageView iv = (ImageView) view.findViewById(R.id.leftImg);
        if (iv == null)
        {
            Log.d(TAG, "setLeftImg,     but the leftimg is null");
            return;
        }
        iv.setImageDrawable(leftImg);
    }

    private void setRightWidget(View view)
    {
        View v = view.findViewById(R.id.rightwidget);
        if (v == null)
        {
            Log.d(TAG, "setRightWidget, but the widget is null");
            return;
        }

        if (rightWidgetVisible)
        {
            view.findViewById(R.id.rightwidget).setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the widget's space, so the title and summary do not shift when it is
            // hidden.
            view.findViewById(R.id.rightwidget).setVisibility(View.INVISIBLE);
        }
    }

    private void setTitle(View view)
    {
        TextView tv = (TextView) view.findViewById(R.id.preferencetitle);
        if (tv == null)
        {
            Log.d(TAG, "setTitle,       but the title textview is null");
            return;
        }
        tv.setText(getTitle());
    }

    private void setSummary(View view)
    {
        TextView tv = (TextView) view.findViewById(R.id.preferencesummary);
        if (tv == null)
        {
            Log.d(TAG, "setSummary,     but the summary textview is null");
            return;
        }
        tv.setText(getSummary());
    }

    /**
     * 点击时手动刷新显示
     */
    @Override
    protected void onClick()
    {
        // Does not call super; subclasses that call super.onClick get this refresh before their
        // own handling.
        notifyChanged();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(state);

        // Rebinds after a restore so the views show the restored state.
        notifyChanged();
    }

    public Drawable getLeftImg()
    {
        return leftImg;
    }

    public void setLeftImg(Drawable leftImg)
    {
        this.leftImg = leftImg;
    }

    public Drawable getBackgroundImg()
    {
        return backgroundImg;
    }

    public void setBackgroundImg(Drawable backgroundImg)
    {
        this.backgroundImg = backgroundImg;
    }

    public boolean isRightWidgetVisible()
    {
        return rightWidgetVisible;
    }

    public void setRightWidgetVisible(boolean rightWidgetVisible)
    {
        this.rightWidgetVisible = rightWidgetVisible;
    }
}
