package com.peltemex.mgt.internal.app.notification;

import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.types.NotifyMessage;

/**
 * 通知消息管理接口
 */
public interface INotificationManager {

	/**
	 * 发送通知消息
	 * 
	 * @param notifyMessage
	 * @throws MaopaoException
	 */
	public abstract void sendNotification(NotifyMessage notifyMessage)
			throws MaopaoException;

	/**
	 * 通知消息
	 * 
	 * @param notifyMessage
	 */
	public abstract void dispatchNotification(NotifyMessage notifyMessage);

}
