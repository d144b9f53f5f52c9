/*
 * Entry point for incoming notify messages: sendNotification and dispatchNotification both pass
 * the message to a dispatcher built in the constructor, which picks a handler from the message
 * type and runs it. The context given to the constructor is shared with every handler the
 * dispatcher creates and is returned by getContext.
 */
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
	private NotificationDispatcher dispatcher;

	@SuppressWarnings("unused")
	private Intent serviceIntent;
	@SuppressWarnings("unused")
	private NotificationServiceConnection serviceConnection;

	class NotificationServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	}

	/**
	 * The dispatcher hands a friend request (type 2) to FriendRequestHandler and a friend accept
	 * (type 3) to FriendAcceptHandler; other types have no handler.
	 */
	public NotificationManager(Context context) {
		mContext = context;
		dispatcher = new NotificationDispatcherBase() {
			@Override
			public void dispatch(NotifyMessage noti) {
				// A new handler is made for each message and stays null for unmatched types, which
				// are dropped without error; a null message fails at getType.
				NotificationContentHandler handler = null;
				if (noti.getType() == 2) {
					handler = new FriendRequestHandler(mContext, noti);
				} else if (noti.getType() == 3) {
					handler = new FriendAcceptHandler(mContext, noti);
				}
				if (handler != null) {
					handler.handle(noti);
				}
			}
		};
	}

	@Override
	public void sendNotification(NotifyMessage noti) throws MaopaoException {
		// Delegates straight to dispatchNotification, so both entry points behave the same.
		dispatchNotification(noti);
	}

	@Override
	public void dispatchNotification(NotifyMessage noti) {
		dispatcher.dispatch(noti);
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	
}
