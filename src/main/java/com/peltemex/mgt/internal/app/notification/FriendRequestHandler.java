/*
 * Turns a friend-request message into a system notification built by
 * FriendRequestNotificationBuilder and posts it through the system notification service.
 */
package com.peltemex.mgt.internal.app.notification;

import android.app.Notification;
import android.content.Context;

import com.peltemex.mgt.internal.types.NotifyMessage;

/**
 * 好友请求消息处理类
 */
public class FriendRequestHandler extends TypedNotificationContentHandler {

	private static final String TAG = "FriendRequestHandler";
	private static final boolean DEBUG = false;

	public FriendRequestHandler(Context context, NotifyMessage notifyMessage) {
		super(context, notifyMessage);

	}

	@Override
	protected void doHandle(NotifyMessage notification) {
		Notification system_notification;
		try {
			system_notification = new FriendRequestNotificationBuilder(
					getContext(), notification.getMessage()).create();
			// Using the message type as the notification ID means a later friend request replaces
			// the earlier notice instead of stacking.
			getNotificationService().notify(notification.getType(),
					system_notification);
		} catch (Exception e) {
			e.getMessage();
		}
	}

}
