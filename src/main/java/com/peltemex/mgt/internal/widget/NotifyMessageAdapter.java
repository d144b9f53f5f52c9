package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Rows of the local notification table: the columns in from are shown in the views in to.
 */
public class NotifyMessageAdapter extends SimpleCursorAdapter {

	public NotifyMessageAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
