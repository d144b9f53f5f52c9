package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Two-segment button bar. Only held as a field (UserContact.headbutton); its segments are whatever
 * the layout puts inside it.
 */
public class SegmentedButton extends LinearLayout {

	public SegmentedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
