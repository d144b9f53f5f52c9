package com.peltemex.mgt.internal.app.notification;

import com.peltemex.mgt.internal.types.NotifyMessage;

/**
 * 消息派发管理类
 */
public interface NotificationDispatcher {

	/**
	 * 将Notification分发到对应的handler
	 * 
	 * @param noti
	 */
	public void dispatch(NotifyMessage noti);
}
