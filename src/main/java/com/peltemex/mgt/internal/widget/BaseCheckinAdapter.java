/*
 * Fixes the group adapter's item type to Checkin for the check-in lists; subclasses still supply
 * getView.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;

import com.peltemex.mgt.internal.types.Checkin;

/**
 * Base of the check-in lists.
 */
public abstract class BaseCheckinAdapter extends BaseGroupAdapter<Checkin> {

	public BaseCheckinAdapter(Context context) {
		super(context);
	}
}
