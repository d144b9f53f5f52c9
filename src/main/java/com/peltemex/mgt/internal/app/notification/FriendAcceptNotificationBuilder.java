/*
 * Notification builder for friend accepts whose tap opens UserDetailsFriendsActivity; the title
 * and icon come unchanged from the base builder.
 */
package com.peltemex.mgt.internal.app.notification;

import android.content.Context;
import android.content.Intent;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.activity.UserDetailsFriendsActivity;

/**
 * 系统消息中显示好友接受的的提示栏
 */
public class FriendAcceptNotificationBuilder extends
		SystemNotificationBuilderBase {

	private static final String TAG = "FriendAcceptNotificationBuilder";
	private static final boolean DEBUG = false;

	public FriendAcceptNotificationBuilder(Context context, String message) {
		super(context, message);
	}

	@Override
	protected String getContentTitle() {
		return super.getContentTitle();
	}

	@Override
	protected int getIcon() {
		return super.getIcon();

	}

	@Override
	protected Intent getIntent() {
		Intent ret = new Intent(getContext(), UserDetailsFriendsActivity.class);
		// The application context must be a MaopaoApplication or this cast throws; the user ID it
		// supplies is passed under the activity's user-ID extra key.
		MaopaoApplication application = (MaopaoApplication) getContext()
				.getApplicationContext();
		ret.putExtra("com.peltemex.mgt.internal.UserDetailsFriendsActivity.EXTRA_USER_ID",
				application.getUserId_2());
		return ret;
	}

}
