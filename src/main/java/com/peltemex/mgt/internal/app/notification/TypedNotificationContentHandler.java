/*
 * Base for handlers bound to one message. The constructor stores the context and the message, and
 * handle runs the subclass's doHandle on that stored message. Subclasses reach the context and the
 * system notification service through getters.
 */
package com.peltemex.mgt.internal.app.notification;

import android.content.Context;

import com.peltemex.mgt.internal.types.NotifyMessage;

/**
 * 通知消息分发基类
 */
public abstract class TypedNotificationContentHandler implements
		NotificationContentHandler, ContextProvider {

	private static final String TAG = "TypedNotificationContentHandler";
	private static final boolean DEBUG = false;
	private NotifyMessage mNotifyMessage;
	private Context mContext;

	public TypedNotificationContentHandler(Context context,
			NotifyMessage notification) {
		mContext = context;
		mNotifyMessage = notification;
	}

	protected abstract void doHandle(NotifyMessage notification);

	@Override
	public void handle(NotifyMessage notification) {
		// The argument is not passed on; the message given at construction is the one handled.
		doHandle(mNotifyMessage);
	}

	public android.app.NotificationManager getNotificationService() {
		return (android.app.NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public NotifyMessage getNotifyMessage() {
		return mNotifyMessage;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

}
