/*
 * A preference row that shows a caller-supplied string in its own layout. setText stores the value
 * and calls notifyChanged so the row is rebound, and onBindView then copies the stored string into
 * the row's preferencetext TextView.
 */
package com.peltemex.mgt.internal.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;

/**
 * Row with a text value on the right (the version string), set with setText.
 */
public class MaopaoTextPreference extends MaopaoPreference
{
    private String text;

    public MaopaoTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MaopaoTextPreference(Context context)
    {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // Passing false returns the inflated row without attaching it, leaving parent to the list
        // that hosts the row.
        return LayoutInflater.from(getContext()).inflate(R.layout.preference_text, parent, false);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        ((TextView) view.findViewById(R.id.preferencetext)).setText(text);
    }

    public void setText(String text)
    {
        this.text = text;
        notifyChanged();
    }
}
