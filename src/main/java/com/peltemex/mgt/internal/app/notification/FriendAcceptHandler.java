/*
 * Turns a friend-accept message into a system notification: it builds one with
 * FriendAcceptNotificationBuilder from the message text and posts it through the system
 * notification service.
 */
package com.peltemex.mgt.internal.app.notification;

import android.app.Notification;
import android.content.Context;

import com.peltemex.mgt.internal.types.NotifyMessage;

/**
 * 好友接受通知消息处理类
 */
public class FriendAcceptHandler extends TypedNotificationContentHandler {

	private static final String TAG = "FriendAcceptHandler";
	private static final boolean DEBUG = false;

	public FriendAcceptHandler(Context context, NotifyMessage notifyMessage) {
		super(context, notifyMessage);
	}

	@Override
	protected void doHandle(NotifyMessage notification) {
		Notification system_notification;
		try {

			system_notification = new FriendAcceptNotificationBuilder(
					getContext(), notification.getMessage()).create();
			// The message type serves as the notification ID, so a new accept notice replaces one
			// of the same type that is still shown.
			getNotificationService().notify(notification.getType(),
					system_notification);
		} catch (Exception e) {
			e.getMessage();
		}
	}

}
