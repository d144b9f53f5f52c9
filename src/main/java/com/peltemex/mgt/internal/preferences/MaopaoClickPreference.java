/*
 * A plain clickable preference row: it only supplies its own layout, while margin, background,
 * images, widget visibility, title, summary and the click refresh all come from MaopaoPreference.
 */
package com.peltemex.mgt.internal.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltemex.mgt.internal.R;

public class MaopaoClickPreference extends MaopaoPreference
{

    public MaopaoClickPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MaopaoClickPreference(Context context)
    {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        return LayoutInflater.from(getContext()).inflate(R.layout.preference_click, parent, false);
    }
}
