/*
 * A preference row with a checkbox whose checked state is read from persisted storage on every
 * query. A click only proposes the flipped value to the change listener. Nothing in this class
 * calls setChecked, so the stored value changes only when outside code calls it.
 */
package com.peltemex.mgt.internal.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.peltemex.mgt.internal.R;

public class MaopaoCheckBoxPreference extends MaopaoPreference
{
    private static final String TAG   = "CheckBoxPreference";

    private boolean             mChecked;

    private CheckBox            checkb;

    public MaopaoCheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MaopaoCheckBoxPreference(Context context)
    {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        return LayoutInflater.from(getContext()).inflate(R.layout.preference_checkbox, parent, false);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        // The box is cached so setChecked can update it directly; it stays null until the first
        // bind, hence the null check there.
        checkb = (CheckBox) view.findViewById(R.id.rightwidget);
        // Reads storage rather than mChecked, so the box matches the persisted value.
        checkb.setChecked(isChecked());
    }

    @Override
    protected void onClick()
    {
        super.onClick();
        // The listener's return value is ignored; the new state is stored and shown only once
        // setChecked is called, for instance from that listener.
        callChangeListener(!isChecked());// callChangeListener返回失败就不会继续
    }

    public void setChecked(boolean newValue)
    {
        Log.d(TAG, "oldValue:" + this.mChecked);
        Log.d(TAG, "newValue:" + newValue);
        if (mChecked != newValue)
        {
            mChecked = newValue;
            // The write result is only logged. Because isChecked rereads storage, later reads
            // report what was actually stored.
            boolean bSuccess = persistBoolean(newValue);
            Log.d(TAG, "persist success? " + bSuccess);
            notifyChanged();
            if (checkb != null)
            {
                checkb.setChecked(newValue);
            }
        }
    }

    public boolean isChecked()
    {
        // Defaults to false when nothing is stored; refreshing mChecked here keeps setChecked's
        // comparison in step with storage.
        mChecked = getPersistedBoolean(false);
        return mChecked;
    }
}
