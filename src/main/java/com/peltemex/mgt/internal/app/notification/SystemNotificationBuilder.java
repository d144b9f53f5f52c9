/*
 * Single-method contract: create returns a finished Android Notification ready to post.
 */
package com.peltemex.mgt.internal.app.notification;

import android.app.Notification;

/**
 * 系统提示消息接口
 */
public interface SystemNotificationBuilder {

	public Notification create();

}
