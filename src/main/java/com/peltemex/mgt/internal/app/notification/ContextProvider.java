package com.peltemex.mgt.internal.app.notification;

import android.content.Context;

/**
 * 提供一个上下文对象
 */
public interface ContextProvider {
	/**
	 * 获取一个Context对象
	 */
	public Context getContext();

}
