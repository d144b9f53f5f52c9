package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Horizontal swipe pager of full-width screens (StartActivity's lead pages); the paging is
 * PagesScrollView's.
 */
public class Workspace extends PagesScrollView {

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
