package com.peltemex.mgt.internal.widget;

import android.text.SpannableStringBuilder;

/**
 * A search hit: the matched column's text with the match highlighted, and its type, 0 when the hit
 * is in the nickname and 1 for any other column.
 */
public class HighlightSearchText {

	private SpannableStringBuilder style;
	private int type;

	public CharSequence getStyle() {
		return style;
	}

	public void setStyle(SpannableStringBuilder style) {
		this.style = style;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
