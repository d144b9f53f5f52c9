package com.peltemex.mgt.internal.app.notification;

import com.peltemex.mgt.internal.types.NotifyMessage;

/**
 * 消息处理类
 */
public interface NotificationContentHandler {

	/**
	 * 处理某种类型消息通知
	 * 
	 * @param notification
	 */
	public void handle(NotifyMessage notification);
}
