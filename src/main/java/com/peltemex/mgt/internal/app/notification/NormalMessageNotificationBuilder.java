/*
 * Notification builder for ordinary messages, with or without message text, that shows the app
 * icon and opens NotifyMessageListActivity on tap.
 */
package com.peltemex.mgt.internal.app.notification;

import android.content.Context;
import android.content.Intent;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.NotifyMessageListActivity;

/**
 * 常规消息的消息提示框构造类
 */
public class NormalMessageNotificationBuilder extends
		SystemNotificationBuilderBase {

	private static final String TAG = "NormalMessageNotificationBuilder";
	private static final boolean DEBUG = false;

	public NormalMessageNotificationBuilder(Context context, String message) {
		super(context, message);

	}

	public NormalMessageNotificationBuilder(Context context) {
		super(context);

	}

	@Override
	protected Intent getIntent() {
		Intent ret = new Intent(getContext(), NotifyMessageListActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity.
		ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return ret;
	}

	@Override
	protected int getIcon() {
		return R.drawable.icon;
	}

}
