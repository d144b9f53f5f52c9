/*
 * A preference row that shows one extra image, taken from an "img" resource attribute in the XML
 * and bound into the layout's img view after the base class has applied its own styling.
 */
package com.peltemex.mgt.internal.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltemex.mgt.internal.R;

public class MaopaoImagePreference extends MaopaoPreference
{
    private Drawable img;

    public MaopaoImagePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Read without a namespace; a missing attribute gives 0, so img stays null. The
        // context-only constructor never sets it, so in both cases binding clears the image view.
        int imgId = attrs.getAttributeResourceValue(null, "img", 0);
        if (imgId > 0)
        {
            img = getContext().getResources().getDrawable(imgId);
        }
    }

    public MaopaoImagePreference(Context context)
    {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        return LayoutInflater.from(getContext()).inflate(R.layout.preference_image, parent, false);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        ImageView iv = (ImageView) view.findViewById(R.id.img);
        iv.setImageDrawable(img);
    }
}
