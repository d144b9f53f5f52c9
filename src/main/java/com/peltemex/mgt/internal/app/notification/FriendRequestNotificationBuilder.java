/*
 * Notification builder for friend requests: tapping opens FriendRequestsActivity, while the title
 * and icon overrides just return the base builder's values.
 */
package com.peltemex.mgt.internal.app.notification;

import android.content.Context;
import android.content.Intent;

import com.peltemex.mgt.internal.activity.FriendRequestsActivity;

/**
 * 好友请求的提示栏
 */
public class FriendRequestNotificationBuilder extends
		SystemNotificationBuilderBase {

	private static final String TAG = "FriendRequestNotificationBuilder";
	private static final boolean DEBUG = false;

	public FriendRequestNotificationBuilder(Context ctx, String message) {
		super(ctx, message);

	}

	@Override
	protected Intent getIntent() {
		// No extras are added, so the activity opens without any information about the particular
		// request.
		return new Intent(getContext(), FriendRequestsActivity.class);
	}

	@Override
	protected String getContentTitle() {
		return super.getContentTitle();
	}

	@Override
	protected int getIcon() {
		return super.getIcon();

	}

}
