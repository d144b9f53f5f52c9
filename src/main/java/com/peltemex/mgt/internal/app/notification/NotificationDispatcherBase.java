/*
 * Default dispatcher whose dispatch does nothing; NotificationManager overrides it to route each
 * message to a handler.
 */
package com.peltemex.mgt.internal.app.notification;

import com.peltemex.mgt.internal.types.NotifyMessage;

/**
 * 基本的抽象消息通知管理分发基类
 */
public abstract class NotificationDispatcherBase implements
		NotificationDispatcher {

	private static final String TAG = "NotificationDispatcherBase";
	private static final boolean DEBUG = false;

	@Override
	public void dispatch(NotifyMessage noti) {
	}

}
