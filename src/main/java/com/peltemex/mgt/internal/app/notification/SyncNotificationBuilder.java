/*
 * Notification builder for sync results: it uses the app icon and a title from the
 * sync_notification_message_title string, and a tap opens SynchroMessageTabActivity.
 */
package com.peltemex.mgt.internal.app.notification;

import android.content.Context;
import android.content.Intent;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.SynchroMessageTabActivity;

/**
 * 同步通知消息
 */
public class SyncNotificationBuilder extends SystemNotificationBuilderBase {

	private static final String TAG = "SyncNotificationBuilder";
	private static final boolean DEBUG = false;

	public static final String INTENT_EXTRA_SYNCHRO_TYPE = "type";

	public SyncNotificationBuilder(Context context) {
		super(context);

	}

	public SyncNotificationBuilder(Context context, String message) {
		super(context, message);

	}

	@Override
	protected Intent getIntent() {
		Intent ret = new Intent(getContext(), SynchroMessageTabActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, if that activity is already in the task, the activities
		// above it are closed rather than another copy being pushed on top.
		ret.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return ret;
	}

	@Override
	protected int getIcon() {
		return R.drawable.icon;
	}

	@Override
	protected String getContentTitle() {
		return getContext().getString(R.string.sync_notification_message_title);
	}

	
}
