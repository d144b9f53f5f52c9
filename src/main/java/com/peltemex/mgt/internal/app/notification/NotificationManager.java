package com.peltemex.mgt.internal.app.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.types.NotifyMessage;

/**
 * 消息通知管理
 */
public class NotificationManager implements INotificationManager,
		ContextProvider {
	@SuppressWarnings("unused")
	private static final String TAG = "NotificationManager";
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	private Context mContext;
	@SuppressWarnings("unused")
	private NotificationDispatcher dispatcher;

	@SuppressWarnings("unused")
	private Intent serviceIntent;
	@SuppressWarnings("unused")
	private NotificationServiceConnection serviceConnection;

	/**
	 * Both callbacks run on the main thread when a bound service connects or disconnects.
	 */
	class NotificationServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	}

	@Override
	public void sendNotification(NotifyMessage noti) throws MaopaoException {
	}

	@Override
	public void dispatchNotification(NotifyMessage noti) {
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	
}
